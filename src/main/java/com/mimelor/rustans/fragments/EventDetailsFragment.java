/*
 * Shows the detail screen for one event campaign and lets the user add it to the device calendar,
 * open its image gallery, follow it or share it. loadContentInBackground reads the event id from
 * the arguments and then loads the organiser and venue objects chosen by their type enums.
 * loadView needs those fields, because it closes the activity when no event was found. It then
 * fills the title, image, description, organiser, venue, dates and repeat label, and records a
 * browse or alert action. Clicks from every button go through one onClick. A user who is not
 * signed in is sent to sign-in for a result, and onActivityResult replays the original click.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.SClientManager.TrackActionType;
import com.mimelor.SClientManager.TrackObjectType;
import com.mimelor.model.SEvent;
import com.mimelor.model.SEvent.EventType;
import com.mimelor.model.SEvent.OrganiserType;
import com.mimelor.model.SEvent.RepeatType;
import com.mimelor.model.SEvent.VenueType;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SVenue;
import com.mimelor.rustans.Constants.Defaults;
import com.mimelor.rustans.GalleryUrlActivity;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.rustans.MimelorViewFactory.DetailView;
import com.mimelor.rustans.asynctasks.TrackingTask;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registers itself as the click listener for all buttons, so onClick tells them apart by comparing
 * the clicked view with each field.
 */
public class EventDetailsFragment extends MimelorFragment implements View.OnClickListener {

	/**
	 * The organiser and venue are held as SObject because their concrete class depends on the
	 * event's organiser or venue type. The name and address getters cast them back using that same
	 * type.
	 */
	SEvent mEvent;
	SObject mOrganiser;
	SObject mVenue;

	protected TextView mTitleTextView;
 
	protected TextView mStartDateTextView;
	protected TextView mEndDateTextView;
	protected TextView mOrganiserTextView;
	protected TextView mVenueTextView;
	protected TextView mVenueAddressTextView;
	protected Button mAddToCalBtn;
	protected ImageButton mOfferImageButton;
	protected ViewGroup mMainView;
 

	protected ViewGroup mDetaisContainer;
	protected ViewGroup mOutletsContainer;
	protected ViewGroup mOrganiserContainer;
	protected ViewGroup mVenueContainer;

	// social sharing
	protected ImageButton mShareBtn, mFacebookBtn, mTwitterBtn, mFollowBtn;

	/**
	 * Each request code is distinct so onActivityResult can tell which button's sign-in has just
	 * finished and replay that button.
	 */
	static final int FOLLOW_BTN_REQUEST_CODE = 4000; // The request code
	static final int MY_COUPON_BTN_REQUEST_CODE = 3000; // The request code
	static final int FACEBOOK_BTN_REQUEST_CODE = 4100; // The request code
	static final int SHARE_BTN_REQUEST_CODE = 4200; // The request code
	static final int TWITTER_BTN_REQUEST_CODE = 4300; // The request code
 
	/**
	 * Serves both as the SharedPreferences file name and as the key prefix, so event 42 is stored
	 * under "EVENT_PREF-42".
	 */
	static final String PREF_NAME = "EVENT_PREF";
	
	protected TextView mRepeatTypeTextView;


	private static final String TAG = "EventDetailsFragment";

	/**
	 * Hands the layout resource to the base fragment, which inflates it.
	 */
	public EventDetailsFragment()
	{

		super( R.layout.event_detail );

	}

	@Override
	void initializeView()
	{

		// Any exception from setting the background is ignored so that binding the views below
		// still runs.
		try {
			getView().getRootView().setBackgroundColor(
					getResources().getColor(R.color.asia_malls_general_bg) );
		} catch (Exception e) {
		}

		// Bind views
		mMainView = (ViewGroup) getView().findViewById(R.id.odScrollView);

		mTitleTextView = (TextView) getView().findViewById(R.id.odPreviewTitleTextView);

		mAddToCalBtn = (Button) getView().findViewById(R.id.addToCalanderBtn2);
		mStartDateTextView = (TextView) getView().findViewById(R.id.start_event_date_textview2);
		mStartDateTextView.setGravity(Gravity.TOP|Gravity.LEFT);
 
		mEndDateTextView = (TextView) getView().findViewById(R.id.end_event_date_textview2);
		mEndDateTextView.setGravity(Gravity.TOP|Gravity.LEFT);
		mOfferImageButton = (ImageButton) getView().findViewById(R.id.odOfferImageView);
		
		mDetaisContainer = (ViewGroup) getView().findViewById(R.id.odDetailLayout);
		mOutletsContainer = (ViewGroup) getView().findViewById(R.id.odOutletsLayout);

		mOrganiserTextView = (TextView) getView().findViewById(R.id.eventOrganiserTextView);
		mOrganiserContainer = (ViewGroup) getView().findViewById(R.id.eventOrganiserLayout);
		mVenueContainer = (ViewGroup) getView().findViewById(R.id.eventVenueLayout);

		mVenueTextView = (TextView) getView().findViewById(R.id.eventVenueTextView);
		mVenueAddressTextView = (TextView) getView().findViewById(R.id.eventVenueAddressTextView);
		
		mRepeatTypeTextView = (TextView) getView().findViewById(R.id.event_date_repeats_label);

		// Tapping the address opens a map search for its text, so "1 Main St" becomes
		// "geo:0,0?q=1%20Main%20St". Exceptions such as having no app to handle the intent are
		// swallowed.
		mVenueAddressTextView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String venue = mVenueAddressTextView.getText().toString();
				try {
				Log.v(TAG, "onClick venue = "+venue);
				Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q="+android.net.Uri.encode(venue)));
				getActivity().startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
		
	

		mShareBtn = (ImageButton) getView().findViewById(R.id.shareButton);
		mShareBtn.setOnClickListener(this);
		mFacebookBtn = (ImageButton) getView().findViewById(R.id.facebookButton);
		mFacebookBtn.setOnClickListener(this);
		mTwitterBtn = (ImageButton) getView().findViewById(R.id.twitterButton);
		mTwitterBtn.setOnClickListener(this);
		mFollowBtn = (ImageButton) getView().findViewById(R.id.followButton);
		mFollowBtn.setOnClickListener(this);
		
		// Applies the shared size for share buttons to all four social buttons.
		ViewUtils.setBtnShareSize(getActivity(), mShareBtn);
		ViewUtils.setBtnShareSize(getActivity(), mFacebookBtn);
		ViewUtils.setBtnShareSize(getActivity(), mTwitterBtn);
		ViewUtils.setBtnShareSize(getActivity(), mFollowBtn);

		try {
			Point p = Utils.getScreenSize(getActivity());
			// Sizes the offer image to the full screen width with a height 1.30 times that, so 720
			// px wide gives 936 px tall. loadEvent requests the image at the same size.
			mOfferImageButton.setLayoutParams( new RelativeLayout.LayoutParams(p.x , (int)(p.x*1.30) ) ); 
		} catch (Exception e) {
		}

	}

	@Override
	boolean shouldLoadDatabaseIfRequired()
	{

		return false;
	}

	@Override
	void loadContentInBackground()
	{

		// Load event and all its associated objects
		if (getArguments() != null && getArguments().containsKey("EVENT_ID"))
		{
			// The containsKey check above matters because getInt returns 0 for a missing key,
			// which would look up a non-existent event.
			Integer eventId = getArguments().getInt("EVENT_ID");
			// This may leave mEvent null, and loadView then closes the activity.
			mEvent = getClientDataManager().getEventCampaignById(getActivity(), eventId);
			// Load organiser object based on type and id of the organiser
			if (mEvent != null)
			{
				// The organiser type decides which lookup runs. A null or unlisted type leaves
				// mOrganiser null, and getOrganiserName then falls back to the app name.
				OrganiserType organizerType = mEvent.getOrganiser().getType();
				if (organizerType != null)
				{
					if (organizerType == OrganiserType.ORGANISER) mOrganiser = getClientDataManager().getOrganiserById(
							getActivity(), mEvent.getOrganiser().getId());
					else if (organizerType == OrganiserType.OUTLET) mOrganiser = getClientDataManager().getOutletById(getActivity(),
							mEvent.getOrganiser().getId());
					else if (organizerType == OrganiserType.MERCHANT) mOrganiser = getClientDataManager().getMerchantById(
							getActivity(), mEvent.getOrganiser().getId());
					else if (organizerType == OrganiserType.LOCATION) mOrganiser = getClientDataManager().getLocationById(
							getActivity(), mEvent.getOrganiser().getId());
				}
				// Load venue object based on type and id of the venue
				VenueType venueType = mEvent.getVenue().getType();
				// Venues are resolved the same way, but only the VENUE, OUTLET and LOCATION types
				// are looked up.
				if (venueType != null)
				{
					if (venueType == VenueType.VENUE) mVenue = getClientDataManager().getVenueById(getActivity(),
							mEvent.getVenue().getId());
					else if (venueType == VenueType.OUTLET) mVenue = getClientDataManager().getOutletById(getActivity(),
							mEvent.getVenue().getId());
					else if (venueType == VenueType.LOCATION) mVenue = getClientDataManager().getLocationById(getActivity(),
							mEvent.getVenue().getId());
				}
			}
		}
	}

	@Override
	void loadView()
	{

		// Without an event there is nothing to show, so the host activity is closed before any
		// view is filled.
		if (mEvent == null)
		{
			getActivity().finish();
			return;
		}

		// These listeners are set only once an event exists, so the calendar and gallery handlers
		// can rely on mEvent being present.
		mAddToCalBtn.setOnClickListener(this);
		mOfferImageButton.setOnClickListener(this);

		loadEvent(mEvent);
	}

	@Override
	boolean shouldUpdateContent()
	{

		// The content is loaded once and never refreshed, so the update hooks do nothing.
		return false;
	}

	@Override
	boolean updateContentInBackground()
	{

		return false;
	}

	@Override
	void refreshView()
	{

	}

	/**
	 * Acts only when the user is not signed in. It opens SigninFragment without asking for a
	 * result, so the caller is not called back afterwards.
	 */
	private void requestLogin(Bundle bundle, boolean showError)
	{

		if (!getClientDataManager().isSignedIn(getActivity()))
		{
			if (bundle == null) bundle = new Bundle();
			bundle.putBoolean("CLOSE_AFTER_COMPLETE", showError);
			MimelorFragmentActivity.fireFragmentIntent(this.getActivity(), SigninFragment.class, bundle);
		}
	}

	/**
	 * Only the presence of the key is checked, not its stored value. A null event counts as not
	 * added.
	 */
	boolean isAddedToCalander(SEvent event)
	{
		boolean state = false;
		if (event != null)
		{
			SharedPreferences settings = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

			state = settings.contains(PREF_NAME + "-" + event.getId());
		}

		return state;
	}
	
	/**
	 * pushAppointmentsToCalender returns the new calendar row id, or -1 or 0 on failure. Only a
	 * positive id stores the flag, shows the message, relabels the button and tracks the action.
	 */
	void addToCalander()
	{
		//Add to local preferences
		if ( pushAppointmentsToCalender(mEvent)>0 ) {
			
			SharedPreferences settings = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(PREF_NAME + "-" + mEvent.getId(), true);
			editor.commit();
			
			Toast.makeText(getActivity().getApplicationContext(), Defaults.ADDED_EVENT_TO_CAL_MSG.getValue(getActivity()),
					Toast.LENGTH_SHORT).show();
			mAddToCalBtn.setText(getResources().getString(R.string.added_to_calendar_text));
			
			//TRACK ACTION
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.CALENDAR_ADDED, TrackObjectType.EVENT_CAMPAIGN,
					mEvent.getId());
		} else {
			Toast.makeText(getActivity().getApplicationContext(),"Failed:",
					Toast.LENGTH_SHORT).show();
		}
		
		
	} 
	
	@Override
	public void onClick(View view)
	{
		if (view == mAddToCalBtn)
		{
			// Once the flag is stored, further taps are ignored, so repeated taps do not insert
			// duplicate calendar entries.
			if (!isAddedToCalander(mEvent))
			{
				addToCalander();
			}
		} else if (view == mShareBtn)
		{
			// After sign-in succeeds, onActivityResult clicks this button again, so sharing
			// resumes without another tap.
			if (!getClientDataManager().isSignedIn(getActivity())) requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
			else
				showShareOptions();
		} else if (view == mFacebookBtn)
		{
			// The sign-in check and the share run only when the connectivity helper returns true.
			if (Utils.showInternetConnectionErrorIfnoInternet(getActivity()))
			{
				if (!getClientDataManager().isSignedIn(getActivity())) requestLoginForResult(null, true,
						FACEBOOK_BTN_REQUEST_CODE);
				else
					shareByFacebook();
			}
		} else if (view == mFollowBtn)
		{
			// follow makes its own sign-in check, so none is needed here.
			follow();
		}
		else if (view == mTwitterBtn)
		{
			if(!getClientDataManager().isSignedIn(getActivity())) requestLoginForResult(null, true, TWITTER_BTN_REQUEST_CODE);
			else shareByTwitter();
		}
		else if (view == mOfferImageButton)
		{
			// OPEN PHOTO GALLERY
			if(mEvent.getImages()==null || mEvent.getImages().length==0) return;
			// Copies the image URLs into a new array and passes it, with the event name as the
			// title, to the gallery activity.
			String ar[] = new String[mEvent.getImages().length];
			for(int i=0;i< mEvent.getImages().length;i++)
				ar[i]= mEvent.getImages()[i];
			
			Intent intent = new Intent(getActivity(), GalleryUrlActivity.class);
			intent.putExtra( "URLS_LIST_PARAM_KEY" ,ar);
			intent.putExtra( "TITLE_PARAM_KEY" ,mEvent.getName());
			
			getActivity().startActivity(intent);
		}
		
		
		
		
	}

	/**
	 * Does nothing when the user is already signed in. Otherwise it sets REQUEST_RESULT and the
	 * request code so that the sign-in result comes back to this fragment's onActivityResult.
	 */
	private void requestLoginForResult(Bundle bundle, boolean showError, int requestCode)
	{
		if (!getClientDataManager().isSignedIn(getActivity()))
		{
			if (bundle == null) bundle = new Bundle();
			bundle.putBoolean("CLOSE_AFTER_COMPLETE", showError);
			bundle.putBoolean("REQUEST_RESULT", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, SigninFragment.class, bundle, requestCode);
		}
	}

	/**
	 * Shows or hides the whole scrolling detail view. It takes a View visibility constant.
	 */
	public void setVisiblity(int visible)
	{
		mMainView.setVisibility(visible);
	}

	private void loadEvent(SEvent event)
	{

		mEvent = event;
		if (event == null)
		{
			if (getView() != null) getView().findViewById(R.id.odScrollView).setVisibility(View.GONE);
		} else
		{
			// Only the first image is fetched for the header, at the size set in initializeView.
			// Fetch errors are ignored and the image view is left as it was.
			if (event.getImages() != null && event.getImages().length > 0)
			{
				try {
					Point p = Utils.getScreenSize(getActivity());
					getImageFetcher().DisplayImage(event.getImages()[0], mOfferImageButton, p.x, (int)(p.x*1.30));
				} catch (Exception e) {
				}
			}

			mTitleTextView.setText(event.getName());
 
			// Adds a new detail block holding the description to the container on each call.
			DetailView dView = new DetailView(this.getActivity(), "DETAILS", event.getDescription(), 5);
			mDetaisContainer.addView(dView);
 
			// getOrganiserName falls back to an app name when the organiser cannot be resolved.
			// The container is therefore hidden only when that fallback itself is null. The title
			// is changed only when an action bar exists.
			String orgainserName = getOrganiserName();
			if (orgainserName != null)
			{
				mOrganiserTextView.setText(orgainserName);
				if (this.getSherlockActivity() != null && this.getSherlockActivity().getSupportActionBar() != null) {
					setTitle( orgainserName);
				}
			} else
				mOrganiserContainer.setVisibility(View.GONE);

			// set the event info
			if (isAddedToCalander(event))
			{
				mAddToCalBtn.setText(getResources().getString(R.string.added_to_calendar_text));
			} else
			{
				mAddToCalBtn.setText(getResources().getString(R.string.add_to_calendar_text));
			}
 
			String venueName = getVenueName();
			String venueLocation = getVenueAddress();
			// The venue block is shown only when both the name and the address resolve. Otherwise
			// the whole container is hidden.
			if (venueName != null && venueLocation != null)
			{
				mVenueTextView.setText(venueName);
				mVenueAddressTextView.setText(venueLocation);
			} else
				mVenueContainer.setVisibility(View.GONE);

			String startDateStr = null;
			String endDateStr = null;

			try {
				Date startDate = event.getStartTime();
				Date endDate = event.getEndTime();

				// Formats as day, short month name, four-digit year and 24-hour time in the device
				// locale. If formatting the end date throws, the start string already set is still
				// shown.
				DateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
				startDateStr = formatter.format(startDate);
				endDateStr = formatter.format(endDate);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (startDateStr != null)
			{
				mStartDateTextView.setVisibility(View.VISIBLE);
				mStartDateTextView.setText(startDateStr);
			} else
			{
				mStartDateTextView.setVisibility(View.INVISIBLE);
			}

			EventType et = event.getType();
			// ONGOING events have no meaningful end, so the end date is hidden even when one
			// exists.
			Boolean isOnGoing = (et == EventType.ONGOING);
			if (!isOnGoing  && endDateStr != null)
			{
				mEndDateTextView.setVisibility(View.VISIBLE);
				mEndDateTextView.setText(endDateStr);
			} else
			{
				mEndDateTextView.setVisibility(View.INVISIBLE);
			}
			
			// TRACK ALERT OR BROWSE ACTION
			if(getArguments()!= null && getArguments().containsKey("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT"))
			{
				TrackingTask.trackActionAsync(getActivity(), TrackActionType.ALERT, TrackObjectType.EVENT_CAMPAIGN,
						mEvent.getId());
			}
			else
			{
				TrackingTask.trackActionAsync(getActivity(), TrackActionType.BROWSE, TrackObjectType.EVENT_CAMPAIGN,
						mEvent.getId());
			}
			
			// WEEKLY_ON_DAY and WEEKLY_ON_FRI_SAT share the same label. pushAppointmentsToCalender
			// later overwrites this text with its own "Repeats ..." wording.
			RepeatType rt = event.getRepeatType();
			if(rt == RepeatType.DAILY)
			{
				mRepeatTypeTextView.setText( "Repeat Daily");
				mRepeatTypeTextView.setVisibility(View.VISIBLE);
			}
			else if (rt ==  RepeatType.WEEKLY_ON_DAY)
			{
				mRepeatTypeTextView.setText( "Repeat Weekly");
				mRepeatTypeTextView.setVisibility(View.VISIBLE);
			}
			else if (rt ==  RepeatType.WEEKLY_ON_FRI_SAT)
			{
				mRepeatTypeTextView.setText( "Repeat Weekly");
				mRepeatTypeTextView.setVisibility(View.VISIBLE);
			}
			else if (rt ==  RepeatType.MONTHLY_ON_DAY)
			{
				mRepeatTypeTextView.setText( "Repeat Monthly");
				mRepeatTypeTextView.setVisibility(View.VISIBLE);
			}
			else if (rt ==  RepeatType.YEARLY_ON_DAY)
			{
				mRepeatTypeTextView.setText( "Repeat Yearly");
				mRepeatTypeTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				mRepeatTypeTextView.setText("");
				mRepeatTypeTextView.setVisibility(View.GONE);
			}
 
		}

	}

	/**
	 * Returns "" when there is no event. When both the type and the object are missing, it returns
	 * the APP_NAME default. Otherwise it casts mOrganiser according to its type. A null object, a
	 * wrong class or an unlisted type leaves the name null, which is then replaced by the app_name
	 * string.
	 */
	private String getOrganiserName()
	{

		String name = "";
		if (mEvent == null) return name;
		OrganiserType organizerType = mEvent.getOrganiser().getType();
		if (organizerType == null && mOrganiser == null)
		{
			name = Defaults.APP_NAME.getValue(getActivity());
		} else
		{
			name = null;
			try {
				if (organizerType == OrganiserType.ORGANISER)
				{

					name = ((SOrganiser) mOrganiser).getName();
				} else if (organizerType == OrganiserType.OUTLET)
				{
					name = ((SOutlet) mOrganiser).getName();
				} else if (organizerType == OrganiserType.MERCHANT)
				{
					name = ((SMerchant) mOrganiser).getName();
				} else if (organizerType == OrganiserType.LOCATION)
				{
					name = ((SLocation) mOrganiser).getName();

				}
			} catch (Exception e) {
			}

			if (name == null)
			{
				name = getResources().getString(com.mimelor.rustans.R.string.app_name);
			}
		}
		return name;
	}

	/**
	 * Returns null unless both the venue type and the venue object exist. A failed cast or a null
	 * name is swallowed and also gives null.
	 */
	private String getVenueName()
	{

		String name = null;
		if (mEvent == null) return name;
		VenueType venueType = mEvent.getVenue().getType();
		if (venueType == null || mVenue == null) return name;
		try {
			if (venueType == VenueType.VENUE)
			{

				name = ((SVenue) mVenue).getName();
			} else if (venueType == VenueType.OUTLET)
			{
				name = ((SOutlet) mVenue).getName();
			} else if (venueType == VenueType.LOCATION)
			{
				name = ((SLocation) mVenue).getName();
			}
		} catch (Exception e) {
		}
		return name;

	}

	/**
	 * Uses the same type-to-class casting as getVenueName, but formats the object's address
	 * through Utils.getAddressAsString. Any failure gives null.
	 */
	private String getVenueAddress()
	{

		String addr = null;
		if (mEvent == null) return addr;
		VenueType venueType = mEvent.getVenue().getType();
		if (venueType == null || mVenue == null) return addr;
		try {
			if (venueType == VenueType.VENUE)
			{

				addr = Utils.getAddressAsString(getActivity(), getClientDataManager(), ((SVenue) mVenue).getAddress());
			} else if (venueType == VenueType.OUTLET)
			{
				addr = Utils.getAddressAsString(getActivity(), getClientDataManager(), ((SOutlet) mVenue).getAddress());
			} else if (venueType == VenueType.LOCATION)
			{
				addr = Utils.getAddressAsString(getActivity(), getClientDataManager(), ((SLocation) mVenue).getAddress());
			}
		} catch (Exception e) {
		}
		return addr;

	}

	/**
	 * When the user is not signed in, this asks for sign-in, and onActivityResult calls
	 * onClick(mFollowBtn) to come back here. When signed in, it opens FollowFragment with the
	 * event type and id.
	 */
	private void follow()
	{
		if (mEvent != null)
		{
			if (!getClientDataManager().isSignedIn(getActivity()))
			{
				// do a signin and look for result
				requestLoginForResult(null, true, FOLLOW_BTN_REQUEST_CODE);
			} else
			{
				// present the follow screen
				Bundle bundle;
				// The capacity of 2 matches the two entries put below.
				bundle = new Bundle(2);
				bundle.putString("FOLLOW_TYPE", "FOLLOW_EVENT");
				bundle.putInt("FOLLOW_ID", mEvent.getId());
				MimelorFragmentActivity.fireFragmentIntent(this.getActivity(), FollowFragment.class, bundle);
			}
		}
	}

	/**
	 * Fills a share template, chosen by msgKey, with the current location id, the event id and the
	 * organiser name. It returns "" when there is no event.
	 */
	private String formatedContent(Defaults msgKey)
	{

		return mEvent == null ? "" : Utils.getFormatedShareMessage(getActivity(),
				null,
				null,
				LocationSelectFragment.getCurrentLocationId(getActivity()),
				mEvent.getId(),
				getOrganiserName(),
				msgKey.getValue(getActivity()) );

	}

	/** SOCIAl METHODS **/

	protected void shareByFacebook()
	{

		// Only starts the connection. The post itself is built in onFacebookConnectCallback once
		// the connection succeeds.
		connectFacebook();	
	}

	@Override
	protected void onFacebookConnectCallback(boolean status) {
		
		if (status)
		{
			try {
				// Each of the five post fields comes from its own template. Errors are swallowed,
				// and the base callback below still runs.
				shareByFacebook(formatedContent(Defaults.EVENT_FB_SHARE_NAME), formatedContent(Defaults.EVENT_FB_SHARE_CAPTION),
						formatedContent(Defaults.EVENT_FB_SHARE_DESC), formatedContent(Defaults.EVENT_FB_SHARE_LINK),
						formatedContent(Defaults.EVENT_FB_SHARE_IMAGE));
			} catch (Exception e) {
			}

		}
		
		super.onFacebookConnectCallback( status);
		
	}
	
	@Override
	protected void onFacebookShareCallback(boolean status) {

		// The share is tracked only on success. The email, SMS, WhatsApp and Twitter callbacks
		// below follow the same pattern before delegating to the base class.
		if (status) TrackingTask.trackActionAsync(getActivity(), TrackActionType.FB, TrackObjectType.EVENT_CAMPAIGN,
				mEvent.getId());
		super.onFacebookShareCallback(status);
	}

	@Override
	protected void shareByEmail()
	{

		try {
			// The first argument is left null, and the subject and body come from the email
			// templates.
			if (mEvent != null) shareByEmail(null, formatedContent(Defaults.EVENT_EMAIL_SHARE_TITLE),
					formatedContent(Defaults.EVENT_EMAIL_SHARE_MSG));
		} catch (Exception e) {
		}

	}

	@Override
	protected void onEmailShareCallback(boolean status)
	{

		if (status) TrackingTask.trackActionAsync(getActivity(), TrackActionType.EMAIL, TrackObjectType.EVENT_CAMPAIGN,
				mEvent.getId());
		super.onEmailShareCallback(status);
	}

	@Override
	protected void shareBySMS()
	{

		shareBySMS(formatedContent(Defaults.EVENT_SMS_SHARE_MSG));

	}
	
	@Override
	protected void onWhatsAppShareCallback(boolean status)
	{

		if (status) TrackingTask.trackActionAsync(getActivity(), TrackActionType.WHATS_APP, TrackObjectType.EVENT_CAMPAIGN,
				mEvent.getId());
		super.onWhatsAppShareCallback(status);
	}
	
	@Override
	protected void shareByWhatsApp()
	{


		shareByWhatsApp(formatedContent(Defaults.EVENT_WHTATSPP_SHARE_MSG));
	}

	@Override
	protected void onSMSShareCallback(boolean status)
	{

		if (status) TrackingTask.trackActionAsync(getActivity(), TrackActionType.SMS, TrackObjectType.EVENT_CAMPAIGN,
				mEvent.getId());
		super.onSMSShareCallback(status);
	}

	@Override
	protected void shareByTwitter()
	{
		shareByTwitter(formatedContent(Defaults.EVENT_TWITTER_SHARE_MSG));
	}
	
	@Override
	protected void onTwitterShareCallback(boolean status) {
		if (status) TrackingTask.trackActionAsync(getActivity(), TrackActionType.TWITTER, TrackObjectType.EVENT_CAMPAIGN,
				mEvent.getId());
		super.onTwitterShareCallback(status);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result)
	{
		// Each branch re-checks the sign-in state before replaying the click. Replaying while
		// still signed out would start another sign-in. performClick and onClick both end up in
		// onClick above.
		if (requestCode == FOLLOW_BTN_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (getClientDataManager().isSignedIn(getActivity())) onClick(mFollowBtn);
			}
		}
		else if (requestCode == FACEBOOK_BTN_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (getClientDataManager().isSignedIn(getActivity())) mFacebookBtn.performClick();
			}
		}
		else if (requestCode == TWITTER_BTN_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (getClientDataManager().isSignedIn(getActivity())) mTwitterBtn.performClick();
			}
		}
		
		else if (requestCode == SHARE_BTN_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (getClientDataManager().isSignedIn(getActivity())) mShareBtn.performClick();
			}
		}

		// The base class always receives the result as well, including codes not handled here.
		super.onActivityResult(requestCode, resultCode, result);
	}
	
	
	
	  /**
	   * Maps "1" to "7" onto the weekday codes MO to SU for an RRULE BYDAY, so "3" gives "WE". Any
	   * other number, or text that does not parse, gives "".
	   */
	  String getWeekDayStr(String daynostr)
	 {
		   String resultStr = "";
		   try {
			   int dayno = Integer.parseInt(daynostr);
			   resultStr = ((dayno==1)?"MO":
				   				(dayno==2)?"TU":
				   					(dayno==3)?"WE":
				   						(dayno==4)?"TH":
				   							(dayno==5)?"FR":
				   								(dayno==6)?"SA":
				   									(dayno==7)?"SU":"");
			   
		} catch (Exception e) { 
		}
		
		return resultStr; 
	 }
	
	/** ALERTIN CALENDER **/
	public long pushAppointmentsToCalender(SEvent eventObj)
	{
			// Returns the id of the inserted calendar event, -1 when the event has no type, and 0
			// when any step throws. A missing start time or a null insert result both end in the
			// catch and give 0.
			long eventID = -1;
		try { 
		 	 
			EventType eventType = eventObj.getType();			
			if (eventObj == null || eventType == null )  return -1;
			
			String eventUriString;		 
			ContentValues eventValues;
			String reminderUriString;
			ContentValues reminderValues;
			
			// The event row is written to the calendar provider using raw column names on this
			// URI.
			eventUriString = "content://com.android.calendar/events";
			
			eventValues = new ContentValues();
			eventValues.put("calendar_id", 1);
			
			// The event location is the resolved venue address and is left out when that is null.
			String location = getVenueAddress();
			if(location!=null) eventValues.put("eventLocation", location);
			
			if(eventObj.getName() != null)
				eventValues.put("title", eventObj.getName());
			
			if(eventObj.getDescription() != null)
				eventValues.put("description", eventObj.getDescription());

			Date start,end,td;
			start=end=td=null;
			// Used only for the UNTIL part of the recurrence rules, which keeps just the date.
			SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());			
			try {
					start = eventObj.getStartTime();
					// end is the campaign end, used to stop the recurrence. td is the end of a
					// single occurrence, used for its duration or dtend.
					end = eventObj.getCampaignEndTime();
					td = eventObj.getEndTime();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			// A missing start time throws here, and the method then returns 0.
			long resultStart = start.getTime();
			// resultEnd comes from the event end time (td). Without one it stays 0.
			long resultEnd = 0;
			if(td!=null)
				resultEnd = td.getTime(); 

			// dtstart is in epoch milliseconds, the same unit as Date.getTime.
			eventValues.put("dtstart", resultStart);
			
			Boolean isOnGoing = (eventType == EventType.ONGOING);
			Date td2;
			if (isOnGoing)
			{
				// Events are repeated until two years from now.
				Date now = new Date();
				// ongoing events repeat until two years from now
				td2 = new Date(now.getTime() + 2 * 365 * DateUtils.DAY_IN_MILLIS);
			} else
			{				
				// Other events stop one day after the campaign end, or after the event end when there
				// is no campaign end, so UNTIL still covers the last day's occurrence even though it
				// keeps only the yyyyMMdd date.
				td2 = new Date((end != null ? end : td).getTime() + DateUtils.DAY_IN_MILLIS);
			}
			
			RepeatType rt = eventObj.getRepeatType();
			// Repeating events get an rrule and a duration instead of dtend. The duration is the
			// seconds from start to td, so 18:00 to 20:30 gives 9000 and "P9000S".
			if(rt == RepeatType.DAILY)
			{
				String dtUntill  = yyyymmdd.format(td2);
				String rrule = "FREQ=DAILY;UNTIL="+dtUntill ; 
				eventValues.put("rrule", rrule); 
				long duration =   (td.getTime() - start.getTime()) / 1000;
				eventValues.put("duration", "P"+duration+"S");
				
				// Replaces the label loadEvent set, using the calendar's "Repeats ..." wording.
				mRepeatTypeTextView.setText("Repeats Daily");
				mRepeatTypeTextView.setVisibility(View.VISIBLE);
			}
			else if (rt ==  RepeatType.WEEKLY_ON_DAY)
			{
				String dtUntill  = yyyymmdd.format(td2);
				// With a repeat day of "5", this yields "FREQ=WEEKLY;UNTIL=<yyyyMMdd>;BYDAY=FR".
				// An unparsable day leaves BYDAY empty.
				String rrule = "FREQ=WEEKLY;UNTIL="+dtUntill +";BYDAY="+(getWeekDayStr(eventObj.getRepeatDay())); 
			 	eventValues.put("rrule", rrule);  
			 	
			 	
			 	long duration =   (td.getTime() - start.getTime()) / 1000;
				eventValues.put("duration", "P"+duration+"S");
			 	mRepeatTypeTextView.setText("Repeats Weekly");
				mRepeatTypeTextView.setVisibility(View.VISIBLE);
			}
			else if (rt ==  RepeatType.WEEKLY_ON_FRI_SAT)
			{
				String dtUntill  = yyyymmdd.format(td2);
				// Always repeats on both Friday and Saturday, whatever the repeat day is.
				String rrule = "FREQ=WEEKLY;BYDAY=FR,SA;UNTIL="+dtUntill;
			 	eventValues.put("rrule", rrule);  
			 	
			 	
			 	long duration =   (td.getTime() - start.getTime()) / 1000;
				eventValues.put("duration", "P"+duration+"S");
			 	mRepeatTypeTextView.setText("Repeats Weekly");
				mRepeatTypeTextView.setVisibility(View.VISIBLE);
			}
			else if (rt ==  RepeatType.MONTHLY_ON_DAY)
			{
				String dtUntill  = yyyymmdd.format(td2);
				// BYMONTHDAY takes the repeat-day string exactly as stored, with no conversion.
				String rrule = "FREQ=MONTHLY;UNTIL="+dtUntill +";BYMONTHDAY="+eventObj.getRepeatDay();
			 	eventValues.put("rrule", rrule);  
			 	
			 	
			 	long duration =   (td.getTime() - start.getTime()) / 1000;
				eventValues.put("duration", "P"+duration+"S");
			 	mRepeatTypeTextView.setText("Repeats Monthly");
				mRepeatTypeTextView.setVisibility(View.VISIBLE);
			}
			else if (rt ==  RepeatType.YEARLY_ON_DAY)
			{
				String dtUntill  = yyyymmdd.format(td2);
				// BYYEARDAY likewise uses the raw repeat-day string, read as a day number within
				// the year.
				String rrule = "FREQ=YEARLY;UNTIL="+dtUntill +";BYYEARDAY="+eventObj.getRepeatDay();
			 	eventValues.put("rrule", rrule);  
			 	
			 	
			 	long duration =   (td.getTime() - start.getTime()) / 1000;
				eventValues.put("duration", "P"+duration+"S");
			 	mRepeatTypeTextView.setText("Repeats Yearly");
				mRepeatTypeTextView.setVisibility(View.VISIBLE);
			} 
			else
			{
				// A one-off event ends at the event end time, which stays 0 when the event has
				// none. The label text is cleared, but its visibility is left unchanged.
				eventValues.put("dtend", resultEnd);
				
				
			 	mRepeatTypeTextView.setText("");
			}			
			
			eventValues.put("eventStatus", 1);
			eventValues.put("hasAlarm", 1);

			// Times are stored in the device's current default time zone.
			eventValues.put("eventTimezone", TimeZone.getDefault().getID());
 
			// The new row id is parsed from the last path segment of the returned URI, so
			// ".../events/57" gives 57.
			eventID = Long.parseLong(getActivity().getApplicationContext().getContentResolver()
					.insert( Uri.parse(eventUriString), eventValues).getLastPathSegment());

			reminderUriString = "content://com.android.calendar/reminders"; 
			reminderValues = new ContentValues();

			// Links a reminder to the new event, firing 5 minutes before it as an alert. The
			// result of this insert is not checked.
			reminderValues.put("event_id", eventID);
			reminderValues.put("minutes", 5); 
			reminderValues.put("method", CalendarContract.Reminders.METHOD_ALERT);
 
			getActivity().getApplicationContext().getContentResolver().insert(
			Uri.parse(reminderUriString), reminderValues);
			}
			catch (Exception e) { eventID =0;
			e.printStackTrace(); 
		}
			
			return eventID;
	}
	
	 
	@Override
	public void onStart() {
		super.onStart();
		//FORGOOGLE ANALYTIC
		try {
			// Reports the screen view each time the fragment starts. Tracking failures are
			// ignored.
			EasyTracker.getTracker().sendView ( "Event Detail Screen");
		} catch (Exception e) {
		}
	}
 

}
