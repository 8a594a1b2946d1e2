/*
 * Shows a contact form whose enquiry spinner lists two fixed entries followed by every stored
 * location, sorted by name, and sends the filled form through the client data manager.
 * initializeView builds the spinner and preselects the current location, and onChangeLocation
 * re-applies that selection later using the same offset of 2. Pressing submit validates the fields
 * and then starts a request whose callbacks come back to onStartRequest and onCompleteRequest.
 * mAuthTask holds that request: it blocks a second submit while set and is cleared on completion
 * or cancelled in onDestroy.
 */
package com.mimelor.rustans.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.SRequest;
import com.mimelor.model.SLocation;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorHomeActivity;
import com.mimelor.utils.TypefacePlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactUsFragment extends MimelorFragment implements View.OnClickListener, SRequest.AsyncTaskListner {

	Spinner mEnquirySpinner;
	
	EditText mNameTextView;
	EditText mEmailTextView;
	EditText mMobileTextView;
	EditText mEnquiryTextView;
	EditText mDetailTextView;
	/**
	 * Filled and sorted in initializeView; the location at index i appears at spinner position i +
	 * 2, and both onChangeLocation and submit rely on that mapping.
	 */
	ArrayList<SLocation> mLocations;
	
	Button mSubmitBtn;
	
	String mName;
	String mEmail;
	String mEnquiry;
	String mDetail;
	String mMobile;
	
	/**
	 * Non-null only while a contact request is in flight; submit does nothing until
	 * onCompleteRequest or onDestroy sets it back to null.
	 */
	SRequest.AsyncTask mAuthTask = null;
	
	public ContactUsFragment() {
		super(R.layout.contact_us);
	}

	@Override
	void onChangeLocation() {
		try {
			SLocation currLocation = LocationSelectFragment.getCurrentLocation(getActivity());
			int selected = 0;
			if (currLocation != null) {
				for (int i = 0; i < mLocations.size(); i++) {
					SLocation loc = mLocations.get(i);
	
					if (currLocation != null && loc.getId() == currLocation.getId()) {
						selected = i + 2;
					}
				}
			}
			mEnquirySpinner.setSelection(selected);
		} catch (Exception e) {	}
		super.onChangeLocation();
	}
	
	@Override
	void initializeView() {
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.asia_malls_general_bg));
			setTitle("Contact Us");
		} catch (Exception e) {}
		
		mNameTextView = (EditText)getView().findViewById(R.id.nameEditText);
		mEmailTextView = (EditText)getView().findViewById(R.id.emailEditText);
		mMobileTextView = (EditText)getView().findViewById(R.id.mobileEditText);
		mEnquiryTextView = (EditText)getView().findViewById(R.id.enquiryEditText);
		mDetailTextView = (EditText)getView().findViewById(R.id.detailEditText);
		
		mSubmitBtn = (Button)getView().findViewById(R.id.submitBtn);
		mSubmitBtn.setOnClickListener(this);
		
		mEnquirySpinner = (Spinner)getView().findViewById(R.id.spinnerEnquiry);
		
		ArrayList<String> enquiries = new ArrayList<String>();
        enquiries.add("Select Type");
        enquiries.add("General / App Feedback");
        
        SLocation currLocation = LocationSelectFragment.getCurrentLocation(getActivity());
        mLocations = getClientDataManager().getAllLocations(getActivity());
        // A comparison that throws, such as on a null name, returns 0, so those two locations
        // count as equal instead of aborting the sort.
        Collections.sort(mLocations, new Comparator<SLocation>() {
			@Override
			public int compare(SLocation lhs, SLocation rhs) {
				int result = 0;
				try { result = lhs.getName().compareTo(rhs.getName()); } catch (Exception e) {}
				return result;
			}
		});
        // locations follow the two fixed entries, hence the offset of 2
        int selected = 0;
		for (int i = 0; i < mLocations.size(); i++) {
			SLocation loc = mLocations.get(i);
			enquiries.add(loc.getName());

			// If several locations share the current id, the last one wins; for example, a match
			// at sorted index 3 selects spinner position 5.
			if (currLocation != null && loc.getId() == currLocation.getId()) {
				selected = i + 2;
			}
		}
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, enquiries) {
        	@Override
        	public View getView(int position, View convertView,ViewGroup parent) {
	        	View v = super.getView(position, convertView, parent);
	        	int dip = Utils.convertDpToPixel(10, getActivity());
	        	((TextView)v).setTypeface(TypefacePlus.getTypeface(getActivity(), getResources().getString(R.string.app_font_light)));
	        	((TextView)v).setPadding(dip, dip, dip, dip);
	        	((TextView)v).setTextColor(getResources().getColorStateList(R.color.edittext_field_title_color));
	        	
	        	if (position == 0) {
	        		((TextView)v).setText("");
	        	}
	        	
	        	return v;
	        }

        	@Override
	        public View getDropDownView(int position, View convertView,ViewGroup parent) {
	        	// Inflates through super.getView rather than this class's getView, so the position
	        	// 0 row still reads "Select Type" in the open list; each row is forced to 35dp
	        	// tall with 5dp padding.
	        	View view = super.getView(position, convertView, parent);
	
	        	AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.convertDpToPixel(35, getActivity()));
	        	view.setLayoutParams(params);
	
	        	TextView text = (TextView)view.findViewById(android.R.id.text1);
	        
	        	if (text != null){
	        		int dip = Utils.convertDpToPixel(5, getActivity());
	        		text.setTypeface(TypefacePlus.getTypeface(getActivity(), getResources().getString(R.string.app_font_light)));
	        		text.setPadding(dip, dip, dip, dip);
	        		text.setTextColor(getResources().getColorStateList(R.color.edittext_field_title_color));
	        		text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	        	}
	
	        	return view;
	        }
        };
        mEnquirySpinner.setAdapter(adapter);
        
        mEnquirySpinner.setSelection(selected);
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return true;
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
	public void onClick(View view) {
		if (view == mSubmitBtn) {
			submit();
		}
	}
	
	/**
	 * Does nothing while a request is in flight, which keeps a double tap from sending the form
	 * twice.
	 */
	void submit() {
		// if there is an ongoing request, then do not accept new request
		if (mAuthTask == null) {
			// Reset errors.
			mNameTextView.setError(null);
			mEmailTextView.setError(null);
			mDetailTextView.setError(null);
	
			// Store values at the time of the submit attempt.
			mName = mNameTextView.getText().toString();
			mEmail = mEmailTextView.getText().toString();
			mEnquiry = mEnquirySpinner.getSelectedItem().toString();
			mDetail = mDetailTextView.getText().toString();
			mMobile = mMobileTextView.getText().toString();
			
			// Checks run in the order detail, enquiry, email, and each failure overwrites
			// focusView, so when several fail the email field gets the focus.
			boolean cancel = false;
			View focusView = null;
			
			// Check that details were entered.
			if (TextUtils.isEmpty(mDetail)) {
				mDetailTextView.setError("Required field");
				focusView = mDetailTextView;
				cancel = true;
			}

			// check if user has selected an enquiry
			if (mEnquirySpinner.getSelectedItemPosition() == 0) {
				mEnquiryTextView.setError("Required field");
				focusView = mEnquiryTextView;
				cancel = true;
			}
			
			// Check for a valid email address.
			if (TextUtils.isEmpty(mEmail)) {
				mEmailTextView.setError("Required field");
				focusView = mEmailTextView;
				cancel = true;
			} else if (!mEmail.contains("@") || !mEmail.contains(".")) {
				mEmailTextView.setError("Invalid Email");
				focusView = mEmailTextView;
				cancel = true;
			}
	
			if (cancel) {
				// There was an error; don't submit and focus the first
				// form field with an error.
				focusView.requestFocus();
			} else if (Utils.showAlertIfNoInternet(getActivity())){
				hideKeyboard();
				
				Integer locationId = 0;
				// Turns the spinner position back into a location index; for example, position 5
				// gives 3, while "General / App Feedback" at position 1 gives -1, fails the range
				// check and leaves locationId at 0.
				int locGroupPos = mEnquirySpinner.getSelectedItemPosition() - 2;
				if (mLocations != null && locGroupPos < mLocations.size() && locGroupPos >= 0) {
					locationId = mLocations.get(locGroupPos).getId();
				}
				
				// Kick off a background task to send the contact request.
				mAuthTask = getClientDataManager().requestContactUs(getActivity(), mName, mName, mEmail, mEnquiry, mDetail, mMobile, locationId, this);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if (mAuthTask != null) {
			// Cancels any pending request so that its callbacks do not touch this fragment after
			// it is gone.
			mAuthTask.cancel(true);
		}
		mAuthTask = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			EasyTracker.getTracker().sendView("Contact Us");
		} catch (Exception e) {}
	}
	
	@Override
	public void onStartRequest() {
		showLoadingView();
	}
	
	@Override
	public void onCompleteRequest(SRequest.Response response) {
		hideLoadingView();
		// Cleared before the result is handled so that the user can submit again after an error.
		mAuthTask = null;
		
		if (response != null && response.success) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(Constants.Defaults.CONTACT_US_MSG.getValue(getActivity())).setTitle("Confirmation");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Pressing OK leaves the form and goes to the featured home screen.
					MimelorHomeActivity.fireHomeScreenIntent(getActivity(), Constants.MenuType.FEATURED, null);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			// Every failure, including a null response, is handed to Utils.showAlertDialog.
			Utils.showAlertDialog(getActivity(), response);
		}
	}

}
