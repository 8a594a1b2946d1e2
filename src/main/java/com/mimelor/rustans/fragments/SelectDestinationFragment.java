/*
 * Collects a start point for directions and returns its coordinates to the calling activity as
 * "latitude" and "longitude" result extras. The start field defaults to "My Location", which
 * resolves to the position held by the client data manager. Any other text is geocoded on a
 * background FindAddressTask. Both paths end in finishWithResult, which sets RESULT_OK and
 * finishes the host activity. The destination field is only prefilled from the "endpoint" argument
 * and is not read when finishing.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;
import com.mimelor.rustans.R;
import com.mimelor.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SelectDestinationFragment extends MimelorFragment implements View.OnClickListener {

	EditText mDestEditText, mStartPointEditText;
	Button mGetDirectionsBtn;
	FindAddressTask mFindAddressTask;

	public SelectDestinationFragment() {
		super(R.layout.select_destination);
	}

	@Override
	void initializeView() {
		try {
			getView().getRootView().setBackgroundColor(
					getResources().getColor(R.color.asia_malls_general_bg));
		} catch (Exception e) {
		}

		mDestEditText = (EditText) getView().findViewById(R.id.destinationEditText);
		mStartPointEditText = (EditText) getView().findViewById(R.id.startPointEditText);
		mGetDirectionsBtn = (Button) getView().findViewById(R.id.getDirectionsBtn);
		mGetDirectionsBtn.setOnClickListener(this);

		if (getArguments() != null && (getArguments().getString("endpoint") != null)) {
			mDestEditText.setText(getArguments().getString("endpoint"));
		}
		mStartPointEditText.setText("My Location");
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	void loadContentInBackground() {

	}

	@Override
	void loadView() {

	}

	@Override
	boolean shouldUpdateContent() {
		return false;
	}

	@Override
	boolean updateContentInBackground() {
		return false;
	}

	@Override
	void refreshView() {

	}

	@Override
	public void onClick(View v) {
		hideKeyboard();
		mStartPointEditText.setError(null);
		if (v == mGetDirectionsBtn) {

			// The match ignores case, so "my location" also uses the stored position.
			if (mStartPointEditText.getText().toString().equalsIgnoreCase("My Location")) {
				Double lat = getClientDataManager().getLatitude();
				Double lng = getClientDataManager().getLongitude();
				// Null, 0 and -1 in either coordinate all count as no known position. This means a
				// real fix with a latitude of exactly 0 is rejected too.
				if (lat == null || lng == null || lat == 0 || lng == 0 || lat == -1 || lng == -1) {
					Utils.showAlertDialog(true, getActivity(), "Error",
							"Unable to locate your position. Make sure gps is enabled ", null);
				} else {
					finishWithResult(new LatLng(lat, lng));
				}

			} else if (mStartPointEditText.getText().toString().length() == 0) {
				mStartPointEditText.setError("Invalid");
			} else if (mFindAddressTask == null) {
				mFindAddressTask = new FindAddressTask();
				mFindAddressTask.execute(mStartPointEditText.getText().toString());
			}

		}

	}

	private void finishWithResult(LatLng result) {
		// The coordinates are added to the intent that started the activity, which is then
		// returned as the result data.
		Intent i = getActivity().getIntent();
		i.putExtra("latitude", result.latitude);
		i.putExtra("longitude", result.longitude);
		getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
	}

	public class FindAddressTask extends AsyncTask<String, Void, LatLng> {

		@Override
		protected void onPreExecute() {
			showLoadingView();
			super.onPreExecute();
		}

		@Override
		protected LatLng doInBackground(String... params) {
			if (isCancelled()) {
				return null;
			}
			String address = params[0];

			if (address != null) {
				try {
					// Asks the geocoder for at most one match and uses its coordinates. No match,
					// a null address or an IOException each return null, which onPostExecute
					// reports as "Unable to locate start point".
					List<Address> addresses = new Geocoder(getActivity(), Locale.getDefault())
							.getFromLocationName(address, 1);

					if (addresses.size() > 0) {
						return (new LatLng(addresses.get(0).getLatitude(), addresses.get(0)
								.getLongitude()));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(LatLng result) {
			hideLoadingView();
			// Cleared before the cancellation check so a new lookup can start afterwards.
			mFindAddressTask = null;
			if (isCancelled()) {
				return;
			}

			if (result == null) {
				Utils.showAlertDialog(true, getActivity(), "Error",
						"Unable to locate start point ", null);
			} else {
				finishWithResult(result);
			}
			super.onPostExecute(result);
		}

	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask skips onPostExecute, so a lookup still running here cannot finish
		// the activity after this fragment is destroyed.
		if (mFindAddressTask != null) {
			mFindAddressTask.cancel(true);
			mFindAddressTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			EasyTracker.getTracker().sendView(
					"Get Directions Screen");
		} catch (Exception e) {
		}
	}
}
