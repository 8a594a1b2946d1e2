/*
 * Shows one merchant's detail screen with its image, name, description and outlet list, plus
 * buttons for sharing and following. initializeView binds the views and sizes the top image.
 * loadContentInBackground reads the merchant id from the fragment arguments and fetches the
 * merchant. loadView then either fills the views through updateWithMerchant or closes the host
 * activity when no merchant was found. Outlets are ordered by the distance from the stored device
 * coordinates to each outlet's location. Share, Facebook and Twitter need sign-in: without it they
 * open a sign-in screen for a result, and onActivityResult repeats the click once sign-in
 * succeeds.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.SClientManager.TrackActionType;
import com.mimelor.SClientManager.TrackObjectType;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.rustans.Constants.Defaults;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.rustans.MimelorViewFactory;
import com.mimelor.rustans.MimelorViewFactory.OutletView;
import com.mimelor.rustans.asynctasks.TrackingTask;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MerchantFragment extends MimelorFragment implements OnClickListener{
	
	/**
	 * Request codes are spaced 100 apart (4000, 4100, 4200, 4300) so onActivityResult can tell
	 * which button started the sign-in.
	 */
	static final int FOLLOW_BTN_REQUEST_CODE =4000;
	static final int FACEBOOK_BTN_REQUEST_CODE =FOLLOW_BTN_REQUEST_CODE+100;
	static final int SHARE_BTN_REQUEST_CODE =FACEBOOK_BTN_REQUEST_CODE+100;
	static final int TWITTER_BTN_REQUEST_CODE =SHARE_BTN_REQUEST_CODE+100;
	
	
	ImageView mBigImageView;
	TextView mDescriptionTextView;
	TextView tvMerchantName;
	
	RelativeLayout mTopImageWrapper;
	
	ViewGroup mOutletContainer;
	
	SMerchant mMerchant;
	
	ImageButton mShareBtn;
	ImageButton mFacebookBtn;
	ImageButton mFollowBtn;
	ImageButton mTwitterBtn;
	
	/**
	 * Read from the arguments with a default of 0. A non-zero value makes updateWithMerchant list
	 * the outlets of that campaign instead of the merchant's outlets.
	 */
	Integer mCampaignId;
	
	public MerchantFragment() {
		super(R.layout.merchant_layout);
	}
	
	@Override
	void initializeView() {
		try {
			// Failures while colouring the root view are ignored so that view binding below still
			// runs.
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.asia_malls_general_bg));
		} catch (Exception e) {
			// skip
		}
		 
		mBigImageView=(ImageView)getView().findViewById(R.id.merchanImageView);
		mTopImageWrapper=(RelativeLayout)getView().findViewById(R.id.odPreviewLayout);
		mDescriptionTextView=(TextView)getView().findViewById(R.id.detailDescriptionTextView);
		tvMerchantName=(TextView)getView().findViewById(R.id.tvMerchantName);
		
		mOutletContainer=(ViewGroup)getView().findViewById(R.id.odOutletsLayout);
		
		mShareBtn=(ImageButton)getView().findViewById(R.id.shareButton);
		mShareBtn.setOnClickListener(this);
		
		mFacebookBtn=(ImageButton)getView().findViewById(R.id.facebookButton);
		mFacebookBtn.setOnClickListener(this);
		
		mTwitterBtn=(ImageButton)getView().findViewById(R.id.twitterButton);
		mTwitterBtn.setOnClickListener(this);
		
		mFollowBtn=(ImageButton)getView().findViewById(R.id.followButton);
		mFollowBtn.setOnClickListener(this);
		
		ViewUtils.setBtnShareSize(getActivity(), mShareBtn);
		ViewUtils.setBtnShareSize(getActivity(), mFacebookBtn );
		ViewUtils.setBtnShareSize(getActivity(), mTwitterBtn);
		ViewUtils.setBtnShareSize(getActivity(), mFollowBtn);
		
		// The top image spans the full screen width, and its height is width times the configured
		// ratio. With a 1080 px wide screen and the fallback ratio 720/1152 = 0.625, the height is
		// 675 px.
		Point p=Utils.getScreenSize(getActivity());
		float ratio = Defaults.MERCHANT_DETAIL_IMAGE_RATION.getFloatValue(getActivity()); 
		// A ratio of 0 means no usable configured value, so the fallback ratio is used.
		if(ratio==0){
			
			ratio=720f/1152f;
		}
		int hight=(int) ((float)p.x*ratio);
		android.widget.RelativeLayout.LayoutParams params=new LayoutParams(p.x, hight);
		mBigImageView.setLayoutParams(params);
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		
		return true;
	}
	
	@Override
	void loadContentInBackground() {
		// With no arguments the id stays null and is passed to getMerchantById as null.
		// Bundle.getInt returns 0 when the key is absent.
		Integer mMerchantId=null;
		if(getArguments()!=null){
			mMerchantId=getArguments().getInt("MERCHANT_ID");
			
			mCampaignId=getArguments().getInt("CAMPAIGN_ID", 0);
		}
		
		mMerchant=getClientDataManager().getMerchantById(getActivity(), mMerchantId);
		
		
		
	}
	
	@Override
	void loadView() {
		// A missing merchant leaves nothing to show, so the whole host activity is finished rather
		// than showing an empty screen.
		if(mMerchant!=null){
			updateWithMerchant(mMerchant);
		}else{
			getActivity().finish();
		}
	}

	@Override
	boolean shouldUpdateContent() {
		return true;
	}
	
	@Override
	boolean updateContentInBackground() {
		boolean ret=false;
		try {
			// Any exception from the update is swallowed and reported as false.
			ret=getClientDataManager().updateMerchantsSynchronusly(getActivity());
		} catch (Exception e) {
		}
		
		return ret;
	}
	@Override
	void refreshView() {
	}
	
	
	/**
	 * compute outlets distance
	 */
	SparseArray<Float> computeOutletsDistance(ArrayList<SOutlet> outlets){
		SparseArray<Float> outletsDistance=null;
		
		if(outlets==null || outlets.size()==0){
			outletsDistance=new SparseArray<Float>();
		}else{
			Double lat=getClientDataManager().getLatitude();
			Double lng=getClientDataManager().getLongitude();
			SparseArray<Float> locationsDistances=null;
			
			// Null, 0 and -1 coordinates are all treated as having no position, so no distances
			// are computed and the method returns null.
			if(lat!=null && lng!=null && lat!=0 && lng!=0 && lat!=-1 && lng!=-1){
				locationsDistances=new SparseArray<Float>();
				ArrayList<SLocation> locations=getClientDataManager().getAllLocations(getActivity());
				
				for (SLocation l : locations) {
					// A location whose coordinates fail to read or compute is skipped instead of
					// aborting the loop.
					try {
						Float dist=Utils.distance(lat, lng, l.getCoordinates().getLatitude(), l.getCoordinates().getLongitude());
						if(dist!=null){
							locationsDistances.put(l.getId(), dist);
						}
					} catch (Exception e) {
					}
				}
			}
			
			if(locationsDistances!=null && outlets!=null){
				outletsDistance=new SparseArray<Float>();
				
				for (SOutlet o : outlets) {
					Integer locId=o.getLocationId();
					if(locId!=null){
						Float distance=locationsDistances.get(locId);
						if(distance!=null){
							// An exact distance of 0 is stored as -1 rather than 0.
							if(distance==0f)distance=-1f;
							outletsDistance.put(o.getId(), distance);
						}
					}
				}
			}
		}
		return outletsDistance;
		
	}
	/**
	 * Update UI with a merchant
	 */
	void updateWithMerchant(SMerchant m){
		
		if(m!=null){
			if(m.getName()!=null){
				tvMerchantName.setText(m.getName());
				if(getSherlockActivity()!=null && getSherlockActivity().getSupportActionBar()!=null){
					setTitle(m.getName());
				}
			}
			
			// Only the first lifestyle image is shown. Without any images the whole top image
			// wrapper is hidden.
			if(m.getLifestyleImages()!=null && m.getLifestyleImages().length!=0){
				Point p=Utils.getScreenSize(getActivity());
				float ratio = Defaults.MERCHANT_DETAIL_IMAGE_RATION.getFloatValue(getActivity()); 
				if(ratio==0){
					
					ratio=720f/1152f;
				}	
				getImageFetcher().DisplayImage(m.getLifestyleImages()[0], mBigImageView,Utils.convertDpToPixel(p.x, getActivity()),Utils.convertDpToPixel((float)p.x*ratio, getActivity()), 0);
			}else{
				if(mTopImageWrapper!=null)mTopImageWrapper.setVisibility(View.GONE);
			}
			
			// Clearing the text when there is no description stops stale text from staying in the
			// view.
			if(m.getDescription()!=null){
				mDescriptionTextView.setText(m.getDescription());
			}else{
				mDescriptionTextView.setText("");
			}
			
			ArrayList<SOutlet> outlets=null;
			
			// A non-zero campaign id takes priority over the merchant id when choosing which
			// outlets to list.
			if(mCampaignId!=null && mCampaignId!=0){
				outlets = getClientDataManager().getOutletsBy(getActivity(), mCampaignId);
			}else{
				outlets = getClientDataManager().getOutletsBy(getActivity(), null, m.getId());
			}
				
				SparseArray<Float> outletsDistance=null;
				try {
					outletsDistance=computeOutletsDistance(outlets);
					// Sorting happens only when distances exist. A null map, meaning no device
					// position, keeps the order returned by the data manager.
					if(outletsDistance!=null){
						final SparseArray<Float> distances=outletsDistance;
						Collections.sort(outlets, new Comparator<SOutlet>() {
							@Override
							public int compare(SOutlet lhs, SOutlet rhs) {
								// Outlets with no distance come last.
								int comp=1;
								try {
									Float lhsDist=distances.get(lhs.getId());
									Float rhsDist=distances.get(rhs.getId());
									comp=Utils.compareMissingLast(lhsDist, rhsDist);
								} catch (Exception e) {
								}
								return comp;
							}
						});
					}
				} catch (Exception e) {
				}
				// Existing outlet views are removed first, so calling updateWithMerchant again
				// does not duplicate the list.
				mOutletContainer.removeAllViews();
				
				for (SOutlet o : outlets) {
					// An outlet missing from the distance map gets a null distance in its
					// OutletView.
					Float dist=null;
					if(outletsDistance!=null){
						dist=outletsDistance.get(o.getId());
					}
					
					MimelorViewFactory.OutletView oView=new OutletView(getActivity(), o, dist);
					mOutletContainer.addView(oView);
				}
			
		}
	}
	
	/**
	 * Does nothing when the user is already signed in. Otherwise it adds the close and result
	 * flags to the bundle, creating the bundle when null, and opens sign-in for a result under the
	 * given request code.
	 */
	private void requestLoginForResult(Bundle b,boolean showCloseAfter,int requestCode){
		if(!getClientDataManager().isSignedIn(getActivity())){
			if(b==null)b=new Bundle();
			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
			b.putBoolean("REQUEST_RESULT", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, SigninFragment.class, b, requestCode);
		}
	}

	@Override
	public void onClick(View v) {
		// Each button is matched by identity. Facebook first checks for a connection, then
		// sign-in, and follow handles its own sign-in inside follow().
		if (v == mShareBtn) {
			if (!getClientDataManager().isSignedIn(getActivity())) {
				requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
			} else {
				showShareOptions();
			}
		} else if (v == mFacebookBtn) {
			if (Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
				if (!getClientDataManager().isSignedIn(getActivity())) {
					requestLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
				} else {
					shareByFacebook();
				}
			}
		} else if (v == mFollowBtn) {
			follow();
		}else if(v==mTwitterBtn){
			if (!getClientDataManager().isSignedIn(getActivity())) {
				requestLoginForResult(null, true, TWITTER_BTN_REQUEST_CODE);
			} else {
				shareByTwitter();
			}
		}
	}
	

	/**
	 * When the user is not signed in, sign-in is opened as a plain screen, not for a result, so no
	 * follow is resumed afterwards. When signed in, FollowFragment receives the merchant type and
	 * id.
	 */
	protected void follow(){
		if (mMerchant != null) {
			boolean sigendInFlag = getClientDataManager().isSignedIn(getActivity());
			if (!sigendInFlag) {
				MimelorFragmentActivity.fireFragmentIntent(getActivity(),
						SigninFragment.class, null);
			} else {
				Bundle b = new Bundle(2);
				b.putString("FOLLOW_TYPE",
						"FOLLOW_MERCHANT");
				b.putInt("FOLLOW_ID",
						mMerchant.getId());
				MimelorFragmentActivity.fireFragmentIntent(getActivity(),
						FollowFragment.class, b);
			}
		}
	}
	

	/**
	 * Turns a configured template into share text filled with the merchant id and the currently
	 * selected location id. It yields an empty string when no merchant is loaded.
	 */
	private String formatedContent(Defaults key){
		return mMerchant==null?"":Utils.getFormatedShareMessage(getActivity(), null, mMerchant.getId(), LocationSelectFragment.getCurrentLocationId(getActivity()), null, null, key.getValue(getActivity()));
	}
	
	@Override
	protected void shareByEmail() {
		if(mMerchant!=null){
			// The email is built with no recipients, and its subject and body come from separate
			// templates.
			shareByEmail(new String[0], formatedContent(Defaults.MERCH_EMAIL_SHARE_TITLE),formatedContent(Defaults.MERCH_EMAIL_SHARE_MSG));
		}
	}
	
	
	@Override
	protected void onEmailShareCallback(boolean isSuccess) {
		if(isSuccess){
			// Only successful email shares are tracked, under the merchant id, before the base
			// class handles the callback.
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.EMAIL, TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onEmailShareCallback(isSuccess);
	}

	
	@Override
	protected void shareBySMS() {
		shareBySMS(formatedContent(Defaults.MERCH_SMS_SHARE_MSG));
	}
	
	@Override
	protected void onSMSShareCallback(boolean isSuccess) {
		if(isSuccess){
			// Records a successful SMS share for this merchant.
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.SMS, TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onSMSShareCallback(isSuccess);
	}
	
	@Override
	protected void shareByTwitter() {
		shareByTwitter(formatedContent(Defaults.MERCH_TWITTER_SHARE_MSG));
	}
	
	@Override
	protected void onTwitterShareCallback(boolean isSuccess) {
		if(isSuccess){
			// Records a successful Twitter share for this merchant.
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.TWITTER, TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onTwitterShareCallback(isSuccess);
	}
	
	
	protected void shareByFacebook() {
		// Facebook sharing starts with a connect step. The actual post is made in
		// onFacebookConnectCallback once the connection reports success.
		connectFacebook();
	}
	
	@Override
	protected void shareByWhatsApp() {
		shareByWhatsApp(formatedContent(Defaults.MERCH_WHTATSPP_SHARE_MSG));
	}
	
	@Override
	protected void onWhatsAppShareCallback(boolean isSuccess) {
		if(isSuccess){
			// Records a successful WhatsApp share for this merchant.
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.WHATS_APP, TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onWhatsAppShareCallback(isSuccess);
	}
	
	@Override
	protected void onFacebookConnectCallback(boolean isConnect) {
			// After a successful connect, the name, caption, description, link and image each come
			// from their own template and are passed to the Facebook share.
			if(isConnect){
				shareByFacebook(formatedContent(Defaults.MERCH_FB_SHARE_NAME), formatedContent(Defaults.MERCH_FB_SHARE_CAPTION), formatedContent(Defaults.MERCH_FB_SHARE_DESC), formatedContent(Defaults.MERCH_FB_SHARE_LINK), formatedContent(Defaults.MERCH_FB_SHARE_IMAGE));
			}
		super.onFacebookConnectCallback(isConnect);
	}
	
	
	@Override
	protected void onFacebookShareCallback(boolean isSuccess) {
		if(isSuccess){
			// Records a successful Facebook share for this merchant.
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.FB, TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onFacebookShareCallback(isSuccess);
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A click is replayed only when sign-in returned RESULT_OK and the user is now signed in.
		// A cancelled sign-in leaves the screen as it was.
		if (requestCode == FOLLOW_BTN_REQUEST_CODE){
			if (resultCode == Activity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())){
				onClick(mFollowBtn);
			}
		}else if(requestCode==FACEBOOK_BTN_REQUEST_CODE){
			if (resultCode == Activity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())){
				mFacebookBtn.performClick();
			}
		}else if (requestCode == SHARE_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK
					&& getClientDataManager().isSignedIn(getActivity())) {
				mShareBtn.performClick();
			}
		}else if(requestCode==TWITTER_BTN_REQUEST_CODE){
			if ((resultCode == Activity.RESULT_OK) && getClientDataManager().isSignedIn(getActivity())){
				mTwitterBtn.performClick();
			}
		}
		
		// The base class receives every result, including the ones handled above, so its own
		// Facebook or share flows can still react.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Records the screen view in analytics each time the fragment starts. Tracker failures are
		// ignored so they cannot break the screen.
		try {
			EasyTracker.
			getTracker().sendView("Merchant Details");
		} catch (Exception e) {
		}
		
	};
}
