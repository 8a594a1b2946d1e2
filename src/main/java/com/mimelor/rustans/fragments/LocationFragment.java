/*
 * Shows the currently selected location: its title, a header image sized from the screen width,
 * its description, an address row with distance, and one row for each additional-info entry.
 * Content comes from reloadLocation, which onChangeLocation calls; updateContentInBackground
 * refreshes location data through the client data manager. The share, Facebook and Twitter buttons
 * first check sign-in. If the user is not signed in, requestLoginForResult opens the sign-in
 * screen with a request code, and onActivityResult replays the click once sign-in succeeds. Each
 * share callback records a tracking action only on success.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.SClientManager.TrackActionType;
import com.mimelor.SClientManager.TrackObjectType;
import com.mimelor.model.SAddress;
import com.mimelor.model.SLocation;
import com.mimelor.rustans.Constants.Defaults;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.rustans.MimelorHomeActivity;
import com.mimelor.rustans.MimelorViewFactory.InfoView;
import com.mimelor.rustans.asynctasks.TrackingTask;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationFragment extends MimelorFragment implements View.OnClickListener {

	/**
	 * Holds the address and info rows. updateWithLocation empties it and then refills it on every
	 * update.
	 */
	ViewGroup mOutletContainer;

	TextView mDescriptionTextView;
	ImageView mBigImageView;
	ImageView mThumbImageView;
	RelativeLayout mTopImageWrapper;

	/**
	 * Set by reloadLocation and read by follow, formatedContent and the share callbacks; null when
	 * no location is selected.
	 */
	SLocation mLocation;

	ImageButton mShareBtn;
	ImageButton mFacebookBtn;
	ImageButton mFollowBtn;
	ImageButton mTwitterBtn;

	/**
	 * Request codes let onActivityResult tell which button's action to resume after sign-in; each
	 * code maps to one button.
	 */
	static final int FOLLOW_BTN_REQUEST_CODE = 4000;
	static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
	static final int SHARE_BTN_REQUEST_CODE = 4200;
	static final int TWITTER_BTN_REQUEST_CODE = 4300;
	
	
	public LocationFragment() {
		super(R.layout.location_layout);
	}

	/**
	 * Shows the new location's title first, then rebuilds the content; updateWithLocation may
	 * replace that title with the location's own name.
	 */
	@Override
	void onChangeLocation() {

		setTitle(LocationSelectFragment.getCurrentLocationTitle(getActivity()));

		reloadLocation();
	}

	@Override
	void loadView() {

	}

	@Override
	void initializeView() {

		// Any exception while setting the root background is ignored, so the rest of the view
		// setup still runs.
		try {
			getView().getRootView().setBackgroundColor(
					getResources().getColor(R.color.asia_malls_general_bg));
		} catch (Exception e) {
		}

		mBigImageView = (ImageView) getView().findViewById(R.id.merchanImageView);
		mThumbImageView = (ImageView) getView().findViewById(
				R.id.merchantThumbImageView);
		mTopImageWrapper = (RelativeLayout) getView().findViewById(R.id.odPreviewLayout);
		mDescriptionTextView = (TextView) getView().findViewById(
				R.id.detailDescriptionTextView);
		mOutletContainer = (ViewGroup) getView().findViewById(R.id.odOutletsLayout);

		mShareBtn = (ImageButton) getView().findViewById(R.id.shareButton);
		mShareBtn.setOnClickListener(this);

		mFacebookBtn = (ImageButton) getView().findViewById(R.id.facebookButton);
		mFacebookBtn.setOnClickListener(this);

		mTwitterBtn = (ImageButton) getView().findViewById(R.id.twitterButton);
		mTwitterBtn.setOnClickListener(this);

		mFollowBtn = (ImageButton) getView().findViewById(R.id.followButton);
		mFollowBtn.setOnClickListener(this);

		ViewUtils.setBtnShareSize(getActivity(), mShareBtn);
		ViewUtils.setBtnShareSize(getActivity(), mFacebookBtn);
		ViewUtils.setBtnShareSize(getActivity(), mTwitterBtn);
		ViewUtils.setBtnShareSize(getActivity(), mFollowBtn);
		
		
		// The big image takes the full screen width, and its height comes from the configured
		// ratio.
		Point screenSize = Utils.getScreenSize(getActivity());

		float ratio = Defaults.LOCATION_DETAIL_IMAGE_RATION
				.getFloatValue(getActivity());

		// fall back to a default height/width ratio when none is configured
		if (ratio == 0)
			ratio = 0.625f;

		// For example, a 720-pixel-wide screen with the fallback ratio 0.625 gives a height of
		// 450.
		int h = (int) (screenSize.x * ratio);

		mBigImageView.setLayoutParams(new RelativeLayout.LayoutParams(screenSize.x, h));

	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	void loadContentInBackground() {

	}

	@Override
	boolean shouldUpdateContent() {
		return true;
	}

	@Override
	boolean updateContentInBackground() {
		return getClientDataManager().updateLocationsSynchronusly(getActivity());
	}

	@Override
	void refreshView() {

	}

	/**
	 * Hides the whole view when no current location exists; otherwise shows it and fills it from
	 * that location.
	 */
	void reloadLocation() {
		
		mLocation = LocationSelectFragment.getCurrentLocation(getActivity());

		if (mLocation != null) {
			setViewVisible(true);
			updateWithLocation(mLocation);
		} else
			setViewVisible(false);

	}

	void updateWithLocation(SLocation location) {

		if (location != null) {

			// The title is set only when there is a name, an attached activity and an action bar.
			if (location.getName() != null)
				if (getSherlockActivity() != null)
					if (getSherlockActivity().getSupportActionBar() != null)
						setTitle(location.getName());

			// Only the first image is shown; with no images the whole header wrapper is hidden.
			if (location.getImages() != null && location.getImages().length > 0) {
				mTopImageWrapper.setVisibility(View.VISIBLE);
				Point screenSize = Utils.getScreenSize(getActivity());

				float ratio = Defaults.LOCATION_DETAIL_IMAGE_RATION
						.getFloatValue(getActivity());

				if (ratio == 0)
					ratio = 0.625f;

				// The requested size uses the same width and ratio as initializeView, each passed
				// through Utils.convertDpToPixel.
				getImageFetcher()
						.DisplayImage(
								location.getImages()[0],
								mBigImageView,
								Utils.convertDpToPixel(screenSize.x, getActivity()),
								Utils.convertDpToPixel(screenSize.x * ratio,
										getActivity()),0);
			} else {
				mTopImageWrapper.setVisibility(View.GONE);
			}

			if (location.getDescription() != null)
				mDescriptionTextView.setText(location.getDescription());
			else
				mDescriptionTextView.setText(null);

			ArrayList<HashMap<String, String>> array = location
					.getAdditionalInfo();

			// Clearing first keeps rows from piling up when a location is reloaded.
			mOutletContainer.removeAllViews();
			
			// Stays null if the user's position, the location's coordinates or the distance
			// calculation throws, so the distance suffix is then left off.
			Float distanceInMeters = null;
			try {
				Double lat = getClientDataManager().getLatitude();
				Double lon = getClientDataManager().getLongitude();

				distanceInMeters = Utils.distance(lat,
						lon, location
								.getCoordinates().getLatitude(), location
								.getCoordinates().getLongitude());
			} catch (Exception e) {

			}

			// Any exception here, such as missing coordinates, drops the address row and leaves
			// the info rows in place.
			try {
				SAddress addressMap = location.getAddress();

				String address = null;

				address = Utils.getAddressAsString(getActivity(),
						getClientDataManager(), addressMap);

				if (distanceInMeters != null) {

					CharSequence distance = Utils
							.formatedDistanceInKm(distanceInMeters);

					// For example, if the address is "Main St" and the distance formats as "1 km",
					// the text becomes "Main St <small>(1 km)</small>".
					if (distance != null)
						address += " <small>(" + distance + ")</small>";
				}

				// Wraps the address text in a maps link whose destination is the location's
				// latitude and longitude.
				address = String
						.format("<a href=\"http://maps.google.com/maps?daddr=%s,%s&amp;ll=\">%s</a>",
								location.getCoordinates().getLatitude(), location
										.getCoordinates().getLongitude(),
								address);
				
				mOutletContainer.addView(new InfoView(getActivity(),
						"Address", address, true, null));
			} catch (Exception e) {

			}
			
			// Info rows are added after the address row, in list order.
			if (array != null){
				
				for(HashMap<String, String>map:array)
				{
					AddInfoView(map);
				}

			}

	}
}


/**
 * Builds one row from a map's "title" and "description" keys and skips entries missing either one.
 */
private void AddInfoView(HashMap<String, String>map)
{
	String title=map.get("title");
	String description=map.get("description");
	InfoView infoView=null;
	if(title!=null && description!=null){
		// The checks are case-insensitive and tried in order phone, email, website. A title such
		// as "Phone / Email" therefore becomes a tel link.
		if (title.toLowerCase().contains("phone")) {
			description=String.format("<a href=\"tel:%s\">%s</a>",
					description,description);
			infoView=new InfoView(getActivity(),title,description,true,null);
			

		} else {
		
			 if (title.toLowerCase().contains("email")) {
					description=String.format("<a href=\"mailto:%s\">%s</a>",
							description,description);
					infoView=new InfoView(getActivity(), title, description,true,null);
			

			} else {
			
				 if (title.toLowerCase().contains("website")) {

					 description=String.format("<a href=\"%s\">%s</a>",
								description,description);
					infoView=new InfoView(getActivity(), title, description,true,null);
				} else {
					// Titles that match none of the three keywords keep their plain description
					// and pass false instead of true.
					infoView=new InfoView(getActivity(), title, description,false,null);
				}
			}
		}
		
		mOutletContainer.addView(infoView);
	}
	
}
	
	
	/**
	 * Returns the first entry whose title equals strTitle ignoring case, or null when none
	 * matches; array must not be null.
	 */
	private HashMap<String, String> getInfo(String strTitle,
			ArrayList<HashMap<String, String>> array) {

		for (HashMap<String, String> map : array) {
			String title = map.get("title");
			if (title != null && title.equalsIgnoreCase(strTitle)) {
				return map;
			}
		}

		return null;
	}

	/**
	 * Does nothing when the user is already signed in. Otherwise it creates a bundle if none was
	 * passed, adds the close-after-complete and request-result flags, and starts sign-in for a
	 * result under requestCode.
	 */
	private void requestLoginForResult(Bundle b, boolean andClose, int requestCode) {

		if (!getClientDataManager().isSignedIn(getActivity())) {

			if (b == null) {
				b = new Bundle();
			}

			b.putBoolean("CLOSE_AFTER_COMPLETE", andClose);
			b.putBoolean("REQUEST_RESULT", true);

			
			MimelorFragmentActivity.fireFragmentIntentForResult(this, SigninFragment.class, b,
					requestCode);
		}
	}
	
	/**
	 * Only share, Facebook and Twitter go through requestLoginForResult; follow handles sign-in
	 * itself.
	 */
	@Override
	public void onClick(View v) {
		
		if (v == mShareBtn) {

			if (!getClientDataManager().isSignedIn(getActivity()))
				requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
			else
				showShareOptions();

		} else if (v == mFacebookBtn) {

			// The Facebook path runs only when the internet check passes.
			if (Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
				if (!getClientDataManager().isSignedIn(getActivity())) {
					requestLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
				} else {
					shareByFacebook();
				}
			}

		} else if (v == mFollowBtn) {

			follow();

		} else if (v == mTwitterBtn) {
			if (!getClientDataManager().isSignedIn(getActivity())) {
				requestLoginForResult(null, true, TWITTER_BTN_REQUEST_CODE);
			} else {
				shareByTwitter();
			}
		}
	}

	/**
	 * Does nothing without a location. A signed-out user is sent to sign-in without a request
	 * code, so the follow is not resumed afterwards.
	 */
	protected void follow() {
		if (mLocation != null) {

			if (!getClientDataManager().isSignedIn(getActivity())) {
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), SigninFragment.class, null);
			} else {

				Bundle b = new Bundle(2);

				b.putString("FOLLOW_TYPE", "LOCATION_MERCHANT");
				b.putInt("FOLLOW_ID", mLocation.getId());
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), FollowFragment.class, b);
			}
		}
	}

	/**
	 * Returns an empty string when there is no location. Otherwise it fills the key's template
	 * through Utils.getFormatedShareMessage with the location id and null for the other fields.
	 */
	private String formatedContent(Defaults key) {
		
		return mLocation == null ? "" : Utils.getFormatedShareMessage(
				getActivity(),
				null,
				null, Integer.valueOf(
						mLocation
								.getId()), null, null, 
								key
						.getValue(getActivity()));
	}

	/**
	 * No recipients are preset; the subject and body come from the location email templates.
	 */
	@Override
	protected void shareByEmail() {

		if (mLocation != null) {
			super.shareByEmail(new String[] {},
					formatedContent(Defaults.LOCA_EMAIL_SHARE_TITLE),
					formatedContent(Defaults.LOCA_EMAIL_SHARE_MSG));
		}
	}

	@Override
	protected void onEmailShareCallback(boolean success) {
		
		// Records the email share against the location id only when the share succeeded.
		if (success)
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.EMAIL,
					TrackObjectType.LOCATION, mLocation.getId());

		super.onEmailShareCallback(success);
	}

	@Override
	protected void shareBySMS() {
		super.shareBySMS(formatedContent(Defaults.LOCA_SMS_SHARE_MSG));
	}

	@Override
	protected void onSMSShareCallback(boolean success) {

		if (success)
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.SMS,
					TrackObjectType.LOCATION, mLocation.getId());

		super.onSMSShareCallback(success);
	}

	@Override
	protected void shareByTwitter() {
		super.shareByTwitter(formatedContent(Defaults.LOCA_TWITTER_SHARE_MSG));
	}

	@Override
	protected void onTwitterShareCallback(boolean success) {

		if (success)
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.TWITTER,
					TrackObjectType.LOCATION, mLocation.getId());

		super.onTwitterShareCallback(success);
	}

	/**
	 * Only starts the Facebook connection; the post itself is made in onFacebookConnectCallback.
	 */
	protected void shareByFacebook() {
		connectFacebook();
	}

	@Override
	protected void shareByWhatsApp() {
		
		super.shareByWhatsApp(formatedContent(Defaults.LOCA_WHTATSPP_SHARE_MSG));
	}
	
	@Override
	protected void onWhatsAppShareCallback(boolean success) {

		if (success)
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.WHATS_APP,
					TrackObjectType.LOCATION, mLocation.getId());

		super.onWhatsAppShareCallback(success);
	}
	
	/**
	 * Once connected, posts the name, caption, description, link and image, each built from its
	 * own template, before handing the result to the superclass.
	 */
	@Override
	protected void onFacebookConnectCallback(boolean success) {

		if (success) {
			shareByFacebook(
					formatedContent(Defaults.LOCA_FB_SHARE_NAME),
					formatedContent(Defaults.LOCA_FB_SHARE_CAPTION),
					formatedContent(Defaults.LOCA_FB_SHARE_DESC),
					formatedContent(Defaults.LOCA_FB_SHARE_LINK),
					formatedContent(Defaults.LOCA_FB_SHARE_IMAGE)
					);
		}
		super.onFacebookConnectCallback(success);
	}

	@Override
	protected void onFacebookShareCallback(boolean success) {
		if (success)
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.FB,
					TrackObjectType.LOCATION, mLocation.getId());
		super.onFacebookShareCallback(success);
	}
	
	/**
	 * When sign-in returned RESULT_OK and the user is now signed in, the original button action is
	 * replayed. Because onClick checks sign-in again, it now goes straight to sharing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == FOLLOW_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK
					&& getClientDataManager().isSignedIn(getActivity())) {
					// Follow replays by calling onClick directly, while the other buttons use
					// performClick.
					onClick(mFollowBtn);
			}

		} else if (requestCode == FACEBOOK_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK
					&& getClientDataManager().isSignedIn(getActivity())) {
				mFacebookBtn.performClick();
			}

		} else if (requestCode == SHARE_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK
					&& getClientDataManager().isSignedIn(getActivity())) {
				mShareBtn.performClick();
			}

		} else if (requestCode == TWITTER_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK
					&& getClientDataManager().isSignedIn(getActivity())) {
				mTwitterBtn.performClick();
			}
		}
		// The superclass still receives every result, including those handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Any tracker failure is ignored so that starting the fragment is not interrupted.
		try {
			EasyTracker.getTracker().sendView("Store Detail");
		} catch (Exception ex) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Sets a static flag on the home activity each time this fragment pauses.
		MimelorHomeActivity.selectLocationToViewDetail = true;
	}
}
