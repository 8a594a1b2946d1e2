/*
 * Shows the current location's events in a searchable list and opens an event's details when a row
 * is tapped. Loading runs through hooks overridden from MimelorFragment: loadContentInBackground
 * fetches and sorts mEvents, then loadView wraps them in a new adapter. The adapter's filter
 * copies matches from mEvents into mFilteredEvents, which both getView and the click listener
 * index, so the full list is kept while the user types. updateContentInBackground pulls server
 * data, and refreshView reloads and reapplies the search.
 */
package com.mimelor.rustans.fragments;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.model.SCategory;
import com.mimelor.model.SEvent;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.rustans.MimelorViewFactory;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class EventListingFragment extends MimelorFragment {
	ArrayList<SMerchant> mMerchants;
	ArrayList<SCategory> mCategories;
	/**
	 * Full sorted event list for the location; every filter pass starts again from this list.
	 */
	protected ArrayList<SEvent> mEvents;
	public ImageLoader imageLoader;
	/**
	 * Rows actually displayed; the adapter constructor points it at the same list as mEvents, and
	 * each filter result replaces it with a new list.
	 */
	protected ArrayList<SEvent> mFilteredEvents;
	protected EditText mInputSearch;
	EventListingAdappter mAdapter;
	protected ListView mListView;
	/**
	 * Set at the end of initializeView; the click listener and search box both depend on whether
	 * it exists.
	 */
	private LinearLayout mListHeader;

	public EventListingFragment()
	{
		super(R.layout.event_listing);
	}

	@Override
	void onChangeLocation() {
		// The title is set before the reload, and any exception from the reload is swallowed, so
		// the title can change while the list stays as it was.
		setTitle(LocationSelectFragment.getCurrentLocationTitle(getActivity()));
		try{
			loadContentInBackground();
			loadView();
		}catch(Exception e)
		{

		}
	}

	@Override
	void initializeView() {
		try{
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.asia_malls_general_bg));
		}catch (Exception e) {

		}
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		mListView = (ListView) getView().findViewById(R.id.offerListingListView);
		mInputSearch = (EditText) getView().findViewById(R.id.inputSearch);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// the list header shifts item positions by one
				if(mListHeader == null) {
				} else {
					index = index - 1;
				}

				// Indexes the filtered list, so a tap during a search opens the event shown in
				// that row, not the one at the same position in mEvents.
				SEvent event = mFilteredEvents.get(index);
				if (event != null) {
					Bundle args = new Bundle();
					args.putInt("EVENT_ID", event.getId());
					MimelorFragmentActivity.fireFragmentIntent(getActivity(), EventDetailsFragment.class, args);
				}

			}
		});

		mInputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// mAdapter stays null until loadView runs, so typing before then only toggles the
				// header.
				if(mAdapter != null)
					mAdapter.getFilter().filter(cs);
				// The header is visible only while the search box is empty.
				if(cs.toString().equals(""))
				{
					ViewUtils.showListHeader(mListHeader);
				}else
				{
					ViewUtils.hideListHeader(mListHeader);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		mListHeader = ViewUtils.addImageToListViewHeader(getActivity(), mListView, ViewUtils.ListHearderType.EventListing);

	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	void loadContentInBackground() {
		// Events are scoped to the location id currently selected.
		mEvents = getClientDataManager().getEventCampaigns(getActivity(),LocationSelectFragment.getCurrentLocationId(getActivity()));
		sortEvents();

	}

	@Override
	void loadView() {

		mAdapter = new EventListingAdappter(
				mEvents);
		mListView.setAdapter(mAdapter);

		if(mEvents == null || mEvents.size() == 0)
		{
			Toast.makeText(getActivity(), Constants.Defaults.NO_EVENT_MSG.getValue(getActivity()), Toast.LENGTH_SHORT).show();
		}

	}

	void sortEvents()

	{
		try{
			// newest start time first, events with no start time last
			Collections.sort(mEvents, new Comparator<SEvent>() {
				public int compare(SEvent t0, SEvent t1) {
					try{
						Date t0Date = t0.getStartTime();
						Date t1Date = t1.getStartTime();
						if (t0Date == null || t1Date == null)
							return (t0Date == null ? 1 : 0) - (t1Date == null ? 1 : 0);
						// Arguments are reversed for descending order: if t0 starts earlier than
						// t1 the result is positive and t1 comes first.
						return t1Date.compareTo(t0Date);
					}catch(Exception e)
					{
						return 1;
					}

				};
			});
		}catch(Exception e)
		{
			// Sorting throws for a null list, in which case all events are loaded instead,
			// unsorted and not limited to the location.
			mEvents = getClientDataManager().getAllEvents(getActivity());
		}

	}

	@Override
	boolean shouldUpdateContent() {
		return true;
	}

	@Override
	boolean updateContentInBackground() {
		boolean isUodated = false;
		if(!Utils.isNetworkAvailable(getActivity())){

		}else{
			try{
				// The non-short-circuit | makes both updates run even when the first already
				// returns true.
				isUodated = getClientDataManager().updateServerConfigrations(getActivity())|getClientDataManager().updateEventCampaignsSynchronusly(getActivity());
			} catch (Exception e) {
			}
		}
		return isUodated;
	}

	@Override
	void refreshView() {
		loadContentInBackground();
		loadView();
		// The new list keeps the search that the box still holds.
		mAdapter.getFilter().filter(mInputSearch.getText());

	}

	public class EventListingAdappter extends BaseAdapter implements Filterable
	{


		public EventListingAdappter(ArrayList<SEvent> events)
		{
			mFilteredEvents = events;
		}

		@Override
		public int getCount() {
			return mFilteredEvents.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup arg2) {
			MimelorViewFactory.OffersListingRow row = null;

			// Only newly created rows hide the distance field; a recycled row is reused as it
			// stands.
			if (v == null) {
				row = new MimelorViewFactory.OffersListingRow(
						getActivity());
				row.mDistanceTextView.setText(null);
				row.mDistanceTextView.setVisibility(View.INVISIBLE);
			} else {
				row = (MimelorViewFactory.OffersListingRow) v;
			}
			SEvent event = mFilteredEvents.get(position);
			row.clearContent();
			// Odd positions (1, 3, 5...) get the second background colour, even positions white,
			// giving striped rows.
			if (position % 2 == 1) {
				row.setBackgroundColor(getResources().getColor(
						R.color.offer_listing_second_bg_color));
			} else {
				row.setBackgroundColor(Color.WHITE);
			}
			if(event != null){
				SEvent.OrganiserType organizerType = event.getOrganiser().getType();
				Integer oid = event.getOrganiser().getId();
				// A null id becomes 0, which matches no lookup branch below, so the organiser
				// title is hidden.
				if(oid == null)
				{
					oid = 0;
				}
				String organizerName = null;
				// When the organiser type is null the title's visibility is left as the row
				// already had it.
				if(organizerType != null){
					row.mTitleTextView.setVisibility(View.VISIBLE);
					if(organizerType == SEvent.OrganiserType.ORGANISER && oid != 0){
						SOrganiser organiser = getClientDataManager().getOrganiserById(getActivity(), event.getOrganiser().getId());
						if(organiser != null){
							organizerName = organiser.getName();
						}
					} else if(organizerType == SEvent.OrganiserType.OUTLET && oid != 0){
						SOutlet organiser = getClientDataManager().getOutletById(getActivity(), event.getOrganiser().getId());
						if(organiser != null){
							organizerName = organiser.getName();
						}
					}else if(organizerType == SEvent.OrganiserType.MERCHANT && oid != 0){
						SMerchant organiser = getClientDataManager().getMerchantById(getActivity(), event.getOrganiser().getId());
						if(organiser != null){
							organizerName = organiser.getName();
						}
					} else if(organizerType == SEvent.OrganiserType.LOCATION && oid != 0){
						SLocation location = getClientDataManager().getLocationById(getActivity(), event.getOrganiser().getId());
						if(location != null){
							organizerName = location.getName();
						}
					}
					if(organizerName == null)
					{
						row.mTitleTextView.setVisibility(View.GONE);
					}else
					{
						row.mTitleTextView.setText(organizerName);
					}
				}

				row.mDescTextView.setText(event.getName());
				if (event.getImages().length > 0) {
					try{
						// Image size follows screen width: for 1080 px the two size arguments are
						// (int)(1080/4.7) = 229 and (int)(1080/3.5) = 308.
						Point size = Utils.getScreenSize(getActivity());
						imageLoader.DisplayImage(event.getImages()[0],
								row.mOfferImageView, (int)(size.x/4.7), (int)(size.x/3.5));
					}catch (Exception e) {
						e.printStackTrace();
						// If the screen size cannot be read, a fixed 130 dp square is requested
						// instead.
						imageLoader.DisplayImage(event.getImages()[0],
								row.mOfferImageView, Utils.convertDpToPixel(130, getActivity()) ,
								Utils.convertDpToPixel(130, getActivity()));

					}

				}
				String startDateStr = null;
				try{
					Date startDate = event.getStartTime();
					// Formats day, short month, year and 24-hour time in the device locale; a null
					// start time throws here, so the date line is hidden.
					DateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
					startDateStr = formatter.format(startDate);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				if(startDateStr !=null)
				{
					row.setDateVisible(true);
					row.mDateTextView.setText(startDateStr);
				} else
				{
					row.setDateVisible(false);
				}
			}

			return row;
		}

		@Override
		public Filter getFilter() {
			// Per Android's Filter contract, performFiltering runs on a worker thread and
			// publishResults on the UI thread.
			return new Filter() {

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {

					// Replaces the displayed list and notifies the adapter currently held in
					// mAdapter, which refreshView may have recreated.
					mFilteredEvents = (ArrayList<SEvent>) results.values;
					mAdapter.notifyDataSetChanged();


				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {

					// Lowercasing both sides makes the match case-insensitive: "jazz" matches
					// "Jazz Night".
					String filterString = constraint.toString().toLowerCase();

					ArrayList<SEvent> values = new ArrayList<SEvent>();
					FilterResults results = new FilterResults();
					try{
						if (filterString == null ||filterString.length() == 0) {
							// An empty search restores a copy of every event; a null mEvents
							// throws here and leaves values as an empty list.
							values = new ArrayList<SEvent>(mEvents);
						}
						else{
							// keep events whose name contains the search text
							final ArrayList<SEvent> list = new ArrayList<SEvent>(mEvents);
							ArrayList<SEvent> nlist = new ArrayList<SEvent>();
							int count = list.size();
							for (int i = 0; i < count; i++) {
								final SEvent pkmn = list.get(i);
								final String value = pkmn.getName().toLowerCase();
								if (value.contains(filterString)) {
									nlist.add(pkmn);
								}
							}
							values = nlist;
						}
					}catch(Exception e)
					{

					}
					// After any exception values is still the empty list, so the list shows no
					// rows rather than stale ones.
					results.values = values;
					return results;
				}
			};
		}

	}

	@Override
	public void onStart()
	{
		super.onStart();
		try{
			// Records the screen view for analytics; any failure is ignored so the screen still
			// starts.
			EasyTracker.getTracker().sendView("Event Listing");
		}catch(Exception e)
		{

		}
	}

}
