/*
 * Lists stores so the user can pick one, saves the chosen location id as a user default under
 * CURRENT_SELECTED_LOCATION_KEY, and announces the choice with local broadcasts. Static helpers
 * read and write that stored id, so other screens can look up the current location and its title.
 * When the activity is created, the fragment reads intent extras, builds a name-sorted list that
 * may start with an "All Stores" row, and registers a receiver that rebuilds the list on reload
 * broadcasts. A row click maps back to a location, stores it, broadcasts it, and may finish the
 * activity with a result.
 */
package com.mimelor.rustans;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimelor.SClientManager;
import com.mimelor.model.SLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationSelectFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static int LOCATION_SELECT_REQUEST_CODE = 1421;

	public final static String CURRENT_SELECTED_LOCATION_KEY = "CURRENT_SELECTED_LOCATION_KEY";
	private ListView mListView;
	private LocationAdapter mLocationAdapter;
	private ArrayList<SLocation> mLocations;
	/**
	 * Action of the selection broadcast sent by BroadcastOnLocationSelectedListner; it is sent
	 * both on a pick and on cancel.
	 */
	public final static String BroadcastOnLocationSelectedListnerAaction = "OnLocationSelectedListner";
	public Constants.MenuType menuType;
	private boolean isActiveMalls;
	/**
	 * Detail mode, read from the fragment arguments in onAttach. When set, there is no "All
	 * Stores" row, rows map straight to mLocations, and nothing is highlighted.
	 */
	boolean toViewLoactionDetail = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.location_select_fragment, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// init runs before super and relies on getView(), which is already set because
		// onCreateView has returned.
		init();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The return type is Integer, but the result is never null. -1 means nothing is stored or the
	 * stored text is not an integer; the parse failure is swallowed. For example, stored "12"
	 * gives 12 and stored "abc" gives -1.
	 */
	public static Integer getCurrentLocationId(Context c) {
		String currentLocationIdStr = SClientManager.getInstance().getUserDefault(c, CURRENT_SELECTED_LOCATION_KEY);
		if (currentLocationIdStr == null) {
			return -1;
		}
		int currentLocationId = -1;
		try {
			if (currentLocationIdStr != null)
				currentLocationId = Integer.parseInt(currentLocationIdStr);
		} catch (Exception e) {
		}
		if (currentLocationId == -1) {
			return -1;
		} else {
			return currentLocationId;
		}
	}

	public static SLocation getCurrentLocation(Context c) {
		Integer currentLocationId = getCurrentLocationId(c);
		// -1 means no selection, so the method returns null without asking SClientManager for a
		// location.
		if (currentLocationId == null || currentLocationId == -1) {
			return null;
		}
		return SClientManager.getInstance().getLocationById(c, currentLocationId);
	}

	/**
	 * Falls back to the app_name_without_space string when there is no current location or it has
	 * no name.
	 */
	public static String getCurrentLocationTitle(Context c) {
		SLocation current = getCurrentLocation(c);
		if (current == null || current.getName() == null)
			return c.getResources().getString(R.string.app_name_without_space);
		else
			return current.getName();

	}

	/**
	 * A null id writes null under the key, which getCurrentLocationId reads as -1. Any other id is
	 * stored as decimal text.
	 */
	public static void setCurrentLocation(Context c, Integer locationId) {
		
		if(locationId == null){
			SClientManager.getInstance().setUserDefault(c, CURRENT_SELECTED_LOCATION_KEY, null);
		} else {
			SClientManager.getInstance().setUserDefault(c, CURRENT_SELECTED_LOCATION_KEY, locationId.toString());
		}
		
	}
	
	/**
	 * Stores the id the same way as setCurrentLocation, then sends "LOCATION_CHANGE_RECEIVER" with
	 * no extras, so receivers must read the new value back through getCurrentLocation.
	 */
	public static void setCurrentLocationAndBroadcastIt(Context c, Integer locationId) {
		
		if(locationId == null){
			SClientManager.getInstance().setUserDefault(c, CURRENT_SELECTED_LOCATION_KEY, null);
		} else {
			SClientManager.getInstance().setUserDefault(c, CURRENT_SELECTED_LOCATION_KEY, locationId.toString());
		}
		Intent i = new Intent("LOCATION_CHANGE_RECEIVER");
		LocalBroadcastManager.getInstance(c).sendBroadcast(i);
	}

	private void init() {
		// Retitles only when INTENT_PARAM_SHOW_TITLE is present. A ClassCastException when the
		// host is not a MimelorActivity is swallowed.
		try {
			if (getActivity().getIntent().getExtras() != null
					&& getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_SHOW_TITLE")) {
				
					((MimelorActivity) getActivity()).getSupportActionBar().setTitle("Select a Store");
				getActivity().setTitle("Select a Store");
			}
		} catch (Exception ex) {
		}


		// Must be set before reloadAdapter runs below, because it decides between the active-only
		// list and the full list.
		isActiveMalls = false;
		if (getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_ACTIVE_MALLS")) {
			isActiveMalls = true;
		}

		mListView = (ListView) getView().findViewById(R.id.locationsListView);
		Button backBtn = (Button) getView().findViewById(R.id.locationListBackBtn);

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The back button sends a canceled selection that carries no locationId.
				BroadcastOnLocationSelectedListner(getActivity(), null, true);
			}
		});

		reloadAdapter();

		// The receiver rebuilds the rows whenever this broadcast arrives; onDestroy unregisters
		// it.
		IntentFilter intentFilter = new IntentFilter("BroadcastActiveCategoriesOrLocationsUpdated");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReloadLocationsMenuReceiver, intentFilter);

		if(getActivity() instanceof MimelorFragmentActivity){
			((LinearLayout)getView().findViewById(R.id.wrapper)).setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * Rebuilds rows from scratch. Row 0 is "All Stores" unless in detail mode, so the location at
	 * index i appears at row i+1.
	 */
	private void reloadAdapter() {
		mLocationAdapter = null;
		if (mListView != null) {
			ArrayList<String> objects = new ArrayList<String>();
			SLocation currentSelectedLocation = getCurrentLocation(getActivity());
			Integer locationId = -1;
			if (currentSelectedLocation != null) {
				locationId = currentSelectedLocation.getId();
			}

			int selectedIndex = -1;

			if (isActiveMalls) {
				mLocations = SClientManager.getInstance().getAllActiveLocations(getActivity());
			} else {
				mLocations = SClientManager.getInstance().getAllLocations(getActivity());
			}

			if (mLocations != null) {
				// Sorts by name. An exception during the comparison, such as a null name, counts
				// as equal (0).
				Collections.sort(mLocations, new Comparator<SLocation>() {
					@Override
					public int compare(SLocation lhs, SLocation rhs) {
						int i = 0;
						try {
							i = lhs.getName().compareTo(rhs.getName());
						} catch (Exception ex) {
						}

						return i;
					}
				});
			}
			if(!toViewLoactionDetail)
				objects.add("All Stores");
	
			for (int i = 0; mLocations != null && i < mLocations.size(); i++) {
				SLocation l = mLocations.get(i);
				objects.add(l.getName());
				// Example: if the stored id matches the third sorted location (i=2), row 3 is
				// highlighted. If nothing matches, selectedIndex falls back to 0, the "All Stores"
				// row.
				if (l.getId() == locationId.intValue()) {
					selectedIndex = i + 1;
				}
			}

			if (selectedIndex == -1) {
				selectedIndex = 0;
			}
			// Detail mode overrides the computed row with -1, so no row is highlighted.
			if(toViewLoactionDetail) 
				selectedIndex = -1;
			
			mLocationAdapter = new LocationAdapter(getActivity(), R.layout.location_cell_view,
					R.id.locationCellTextView, objects);

			mListView.setAdapter(mLocationAdapter);
			mListView.setOnItemClickListener(this);
			mLocationAdapter.setSelectedIndex(selectedIndex);
		}

	}

	/**
	 * Recomputes the highlight from the stored id. Any exception, such as when the adapter has not
	 * been built, leaves the highlight unchanged.
	 */
	public void refresh() {
		try {
			int sid = mLocationAdapter.computeSelectedIndex();
			mLocationAdapter.setSelectedIndex(sid);
		} catch (Exception e) {

		}
	}

	/**
	 * locationId is added only for a non-null location, so listeners detect "All Stores" or cancel
	 * by its absence. isCanceled is always present.
	 */
	public static void BroadcastOnLocationSelectedListner(Activity activity, SLocation sLocation, boolean isCanceled) {
		Intent i = new Intent(BroadcastOnLocationSelectedListnerAaction);
		i.putExtra("isCanceled", isCanceled);
		if (sLocation != null) {

			i.putExtra("locationId", sLocation.getId());
		}
		LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
	}

	@Override
	public void onClick(View v) {
		BroadcastOnLocationSelectedListner(getActivity(), null, false);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For these three menu types, a click on row 0 only shows a toast; nothing is stored or
		// broadcast, and menuType stays set.
		if(menuType != null && position ==0 && 
				(menuType == Constants.MenuType.CONNECT_WITH_US ||
				menuType == Constants.MenuType.STORE_FINDER ||
				menuType == Constants.MenuType.CONCIERGE))
		{
			Toast.makeText(getActivity(), Constants.Defaults.SELECT_LOCATION_MSG.getValue(getActivity()), Toast.LENGTH_SHORT)
			.show();
		}
		else{
		mLocationAdapter.setSelectedIndex(position);
		SLocation l = null;
		// In detail mode, the row position indexes mLocations directly, and a position outside the
		// checked range stores id 0.
		if(toViewLoactionDetail){
			if (position <= mLocations.size() && position >= 0 ) {
				l = mLocations.get(position);
				setCurrentLocation(getActivity(), l.getId());
			} else {
				setCurrentLocation(getActivity(), 0);
			}
			
		}else{
		
			// Row 0 or an out-of-range row clears the selection. Otherwise the leading row is
			// skipped, so row 3 maps to mLocations.get(2).
			if (position == 0 || position > mLocations.size() || position < 0 ) {
				
				setCurrentLocation(getActivity(), null);
			} else {
				 l = mLocations.get(position - 1);
				setCurrentLocation(getActivity(), l.getId());
			}
	}
			
		// l is null after an "All Stores" click, so the broadcast then carries no locationId.
		BroadcastOnLocationSelectedListner(getActivity(), l, false);
		// When the caller asked to close after a result, the chosen store is stored again and
		// broadcast, then the activity finishes with RESULT_OK and its own intent.
		if (getActivity().getIntent().getExtras() != null
					&& getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")) {
				if (l == null) {
					
					
					setCurrentLocation(getActivity(), null);
				} else {
					
					setCurrentLocationAndBroadcastIt(getActivity(), l.getId());
				}
				Intent i = getActivity().getIntent();
			
				getActivity().setResult(Activity.RESULT_OK, i);

				getActivity().finish();
			}
		// Clearing menuType means the row-0 refusal above applies only until the first accepted
		// click.
		menuType = null;
		}

	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver registered in init, to match that registration.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReloadLocationsMenuReceiver);
		mReloadLocationsMenuReceiver = null;
		super.onDestroy();
	}

	/**
	 * Name-only rows, plus the index of the highlighted row; -1 highlights none.
	 */
	class LocationAdapter extends ArrayAdapter<String> {

		private int selectedIndex = -1;

		public LocationAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);

		}

		/**
		 * Uses the same mapping as reloadAdapter: the match at index i gives row i+1, no match
		 * gives row 0, and detail mode or a missing list gives -1.
		 */
		public int computeSelectedIndex() {
			if (mLocations == null || toViewLoactionDetail) 
				return -1;
			Integer locationId = getCurrentLocationId(getActivity());
			int selectedIndex = -1;
			for (int i = 0; i < mLocations.size(); i++) {
				SLocation l = mLocations.get(i);

				if (l.getId() == locationId.intValue()) {
					selectedIndex = i + 1;
				}
			}

			if (selectedIndex == -1) {
				selectedIndex = 0;
			}
			return selectedIndex;
		}

		/**
		 * notifyDataSetChanged redraws the visible rows so getView repaints the highlight.
		 */
		public void setSelectedIndex(int index) {
			selectedIndex = index;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			// Rows are recycled, so the background is set on every bind; the selected row stands out.
			view.setBackgroundColor(getResources().getColor(position == selectedIndex ? R.color.asia_malls_listing_selected_bg : R.color.transparent));

			if (view instanceof TextView) {

				// Text uses the dark colour on MimelorFragmentActivity hosts, which get a white
				// background in init, or on the selected row; other rows are white.
				if(getActivity() instanceof MimelorFragmentActivity || position == selectedIndex)
					((TextView) view).setTextColor(getActivity().getResources().getColor(R.color.asia_malls_text_color));
				else
					((TextView) view).setTextColor(getActivity().getResources().getColor(R.color.white));

			}

			return view;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			if (getArguments() != null) {
				// Read in onAttach so the flag is known before onActivityCreated builds the list.
				// A failure leaves it false.
				toViewLoactionDetail = getArguments().getBoolean("selectLocationToViewDetail", false);
			}

		} catch (Exception e) {

		}
		if(toViewLoactionDetail && getActivity() instanceof MimelorSlidingBaseActivity){
			((MimelorSlidingBaseActivity)getActivity()).setActionBarRustansLogoVisibility(false, "Select a Store");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Shows the logo again, undoing the change that onAttach makes in detail mode.
		if(getActivity() instanceof MimelorSlidingBaseActivity)
			((MimelorSlidingBaseActivity)getActivity()).setActionBarRustansLogoVisibility(true, "");
	}
	
	private BroadcastReceiver mReloadLocationsMenuReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadAdapter();
		}
	};

}
