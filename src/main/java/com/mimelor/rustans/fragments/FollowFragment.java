/*
 * Shows a screen where a signed-in user follows or unfollows a merchant, an event's organiser, a
 * campaign's merchant and outlets, or a location, chosen by the FOLLOW_TYPE and FOLLOW_ID
 * arguments. loadContentInBackground looks the target record up and stores it with its type and
 * id, then loadView hands them to populateFollows, which builds SFollow records with their stored
 * statuses and binds them to a top checkbox and, for merchants and campaigns, one row per outlet.
 * Every checkbox routes taps to onClick, which flips it and sends a single-entry follow request.
 * When the request completes, populateFollows rebuilds the screen, and mFollowUnFollowTask blocks
 * further taps while a request runs.
 */
package com.mimelor.rustans.fragments;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.SRequest;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFollow;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.utils.TypefacePlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;

public class FollowFragment extends MimelorFragment implements View.OnClickListener{

	CheckedTextView mFollowCheckedTextView;
	CheckedTextView mFollowCheckedTextView2;
	LinearLayout mLinearLayout;
	TextView mTitleTextView;
	/**
	 * Non-null while a follow request is in flight; onClick ignores every tap until the completion
	 * callback clears it.
	 */
	SRequest.AsyncTask mFollowUnFollowTask;
	/**
	 * mFollowType, mFollowId and mFollowTypedObject are filled by loadContentInBackground, and
	 * loadView needs all three to build the screen.
	 */
	String mFollowType;
	Integer mFollowId;
	Object mFollowTypedObject;
	ArrayList<SFollow> mFUpdates;
	/**
	 * Pixel sizes for row padding and row height; initializeView replaces both with real dp
	 * conversions.
	 */
	int _10dp = 10;
	int _40dp = 10;
	
	
	public FollowFragment() {
		super(R.layout.follow);
	}

	@Override
	void initializeView(){
		// Converted here, before any row is built, because initTopItem and populateFollowList size
		// views with these values.
		_10dp = Utils.convertDpToPixel(10, getActivity());
		_40dp = Utils.convertDpToPixel(40, getActivity());
		// Failures in this cosmetic setup are swallowed so the view lookups below still run.
		try{
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.asia_malls_general_bg));
			LocationSelectFragment.getCurrentLocation(getActivity());
			setTitle("");
		}catch(Exception e){
		}
		
		mTitleTextView = (TextView) getView().findViewById(R.id.followTitle);
		mFollowCheckedTextView = (CheckedTextView) getView().findViewById(R.id.checkBoxfollow);
		mFollowCheckedTextView2 = (CheckedTextView) getView().findViewById(R.id.checkBoxfollow2);
		// Both top checkboxes share onClick with the generated outlet rows; the SFollow in each
		// view's tag tells them apart.
		mFollowCheckedTextView.setOnClickListener(this);
		mFollowCheckedTextView2.setOnClickListener(this);
		
		mLinearLayout = (LinearLayout) getView().findViewById(R.id.followContainer);
		
		// The right menu button closes the screen, but only when the host activity offers that
		// menu.
		if(getActivity() instanceof MimelorFragmentActivity){
			((MimelorFragmentActivity)getActivity()).setOnClickRightMenu(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		}
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	void loadContentInBackground() {
		// Following needs an account, so a signed-out user just sees the screen close.
		if(!getClientDataManager().isSignedIn(getActivity())){
			getActivity().finish();
		}else{
			String followType;
			Integer followId;
			try{
				// Missing arguments throw here and the method returns with the fields unset, which
				// makes loadView finish the activity.
				followType = getArguments().getString("FOLLOW_TYPE");
				followId = getArguments().getInt("FOLLOW_ID");
				if(followId == null && followType == null){
					return;
				}
			}catch(Exception e){
				return;
			}
			
			// An unrecognised type matches no branch and leaves obj null, so the screen closes.
			SObject obj = null;
			if(followType.equals("FOLLOW_MERCHANT")){
				obj = getClientDataManager().getMerchantById(getActivity(), followId);
			}
			else
				if(followType.equals("FOLLOW_EVENT")){
					obj = getClientDataManager().getEventCampaignById(getActivity(), followId);
				}
				else
					if(followType.equals("FOLLOW_CAMPAIGN")){
						obj = getClientDataManager().getCampaignById(getActivity(), followId);
					}
					else
						if(followType.equals("LOCATION_MERCHANT")){
							obj = getClientDataManager().getLocationById(getActivity(), followId);
						}
			
			if(obj == null) {
				getActivity().finish();
			}
			// loadView checks these fields again, so a null obj also closes the screen there.
			mFollowTypedObject = obj;
			mFollowId = followId;
			mFollowType = followType;
		}
	}

	@Override
	void loadView() {
		// All three are set only when the arguments were read and the lookup found a record.
		if(mFollowId != null && mFollowType != null && mFollowTypedObject != null){
			populateFollows();
		}else{
			getActivity().finish();
		}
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

	/**
	 * Rebuilds the whole screen from stored follow statuses; it runs on first load and again after
	 * every request, so it must stay safe to repeat.
	 */
	void populateFollows(){
		
		try{
			// A location gets only the top checkbox, with no outlet list.
			if(mFollowType.equals("LOCATION_MERCHANT")){
				mTitleTextView.setVisibility(View.GONE);
				mFollowCheckedTextView.setVisibility(View.VISIBLE);
				mFollowCheckedTextView2.setVisibility(View.GONE);
				SLocation location = (SLocation)mFollowTypedObject;
				SFollow mfu = new SFollow();
				mfu.setObjectId(location.getId());
				mfu.setType(SFollow.Type.LOCATION);
				mfu.setStatus(getClientDataManager().getFollowStatus(getActivity(), SFollow.Type.LOCATION, location.getId()));
				mFollowCheckedTextView.setText(location.getName());
				initTopItem();
				updateCheckBox(mFollowCheckedTextView, mfu);
				mFollowCheckedTextView.setTag(mfu);
			}
			else
				if(mFollowType.equals("FOLLOW_MERCHANT")){
					mTitleTextView.setVisibility(View.GONE);
					mFollowCheckedTextView.setVisibility(View.VISIBLE);
					mFollowCheckedTextView2.setVisibility(View.VISIBLE);
					mFollowCheckedTextView2.setVisibility(View.GONE);
					SMerchant merchant = (SMerchant)mFollowTypedObject;
					ArrayList<SOutlet> outlets = getClientDataManager().getOutletsBy(getActivity(), null, merchant.getId());
					if(outlets != null && outlets.size() > 0){
						ArrayList<SFollow> fupdates = new ArrayList<SFollow>();
						for(int i=0;i<outlets.size();i++){
							SOutlet outlet = outlets.get(i);
							// Null entries in the outlet list are skipped, so they get no row.
							if(outlet != null){
								SFollow ofu = new SFollow();
								ofu.setObjectId(outlet.getId());
								ofu.setType(SFollow.Type.OUTLET);
								ofu.setStatus(getClientDataManager().getFollowStatus(getActivity(), SFollow.Type.OUTLET, outlet.getId()));
								fupdates.add(ofu);
							}
						}
						populateFollowList(fupdates);
					}
	
					SFollow mfu = new SFollow();
					mfu.setObjectId(merchant.getId());
					mfu.setType(SFollow.Type.MERCHANT);
					mfu.setStatus(getClientDataManager().getFollowStatus(getActivity(), SFollow.Type.MERCHANT, merchant.getId()));
					// For a merchant named North this reads "All North Outlets".
					mFollowCheckedTextView.setText("All " + merchant.getName() + " Outlets");
					initTopItem();
					updateCheckBox(mFollowCheckedTextView, mfu);
					mFollowCheckedTextView.setTag(mfu);
				}else
					if(mFollowType.equals("FOLLOW_EVENT")){
						mTitleTextView.setVisibility(View.GONE);
						mFollowCheckedTextView.setVisibility(View.VISIBLE);
						mFollowCheckedTextView2.setVisibility(View.INVISIBLE);
						SEvent event = (SEvent)mFollowTypedObject;
						SFollow fu = new SFollow();
	
						String orgainserName = null;
						SEvent.OrganiserType organizerType = event.getOrganiser().getType();
						Integer oid = event.getOrganiser().getId();
						// A null organiser id becomes 0, so every branch below skips its lookup.
						if(oid == null){
							oid = 0;
						}
						// With no organiser type the top checkbox keeps its layout text and no
						// tag, so tapping it sends nothing.
						if (organizerType != null) {
							// Each branch sets the type and name only when the id is non-zero and
							// the record exists; otherwise fu keeps whatever type SFollow starts
							// with.
							if (organizerType == SEvent.OrganiserType.ORGANISER && oid != 0) {
								SOrganiser organiser = getClientDataManager().getOrganiserById(getActivity(), event.getOrganiser().getId());
								if (organiser != null){
									fu.setType(SFollow.Type.ORGANISER);
									orgainserName = organiser.getName();
								}
							} else if (organizerType == SEvent.OrganiserType.OUTLET && oid != 0) {
								SOutlet organiser = getClientDataManager().getOutletById(getActivity(), event.getOrganiser().getId());
								if (organiser != null){
									fu.setType(SFollow.Type.OUTLET);
									orgainserName = organiser.getName();
								}
							} else if (organizerType == SEvent.OrganiserType.MERCHANT && oid != 0) {
								SMerchant organiser = getClientDataManager().getMerchantById(getActivity(), event.getOrganiser().getId());
								if (organiser != null){
									fu.setType(SFollow.Type.MERCHANT);
									orgainserName = organiser.getName();
								}
							} else if (organizerType == SEvent.OrganiserType.LOCATION && oid != 0) {
								SLocation organiser = getClientDataManager().getLocationById(getActivity(), event.getOrganiser().getId());
								if (organiser != null){
									fu.setType(SFollow.Type.LOCATION);
									orgainserName = organiser.getName();
								}
							}
							// The raw organiser id is stored even when no record was found;
							// onClick later refuses to send a null or zero id.
							fu.setObjectId(event.getOrganiser().getId());
							fu.setStatus(getClientDataManager().getFollowStatus(getActivity(), fu.getType(), fu.getObjectId()));
	
							mFollowCheckedTextView.setText("All "+orgainserName+" Outlets");
							initTopItem();
							updateCheckBox(mFollowCheckedTextView, fu);
							mFollowCheckedTextView.setTag(fu);
						}
					}
					else
						if(mFollowType.equals("FOLLOW_CAMPAIGN")){
							mTitleTextView.setVisibility(View.GONE);
							mFollowCheckedTextView.setVisibility(View.VISIBLE);
							mFollowCheckedTextView2.setVisibility(View.VISIBLE);
							SCampaign campaign = (SCampaign)mFollowTypedObject;
							Integer[] outletIdsList = campaign.getOutletIds();
							mFollowCheckedTextView2.setVisibility(View.GONE);
							SOutlet outlet;
							
							if(outletIdsList != null && outletIdsList.length > 0){
								ArrayList<SFollow> fupdates = new ArrayList<SFollow>();
								for(int i=0;i<outletIdsList.length;i++){
									outlet = getClientDataManager().getOutletById(getActivity(), outletIdsList[i]);
									// Outlet ids with no local record are dropped from the list.
									if(outlet != null){
										SFollow ofu = new SFollow();
										ofu.setObjectId(outlet.getId());
										ofu.setType(SFollow.Type.OUTLET);
										ofu.setStatus(getClientDataManager().getFollowStatus(getActivity(), SFollow.Type.OUTLET, outlet.getId()));
										fupdates.add(ofu);
									}
								}
								populateFollowList(fupdates);
							}
							
							// The merchant for the top checkbox comes from outletIdsList[0] alone,
							// even if the campaign's outlets belong to several merchants.
							outlet = getClientDataManager().getOutletById(getActivity(), outletIdsList[0]);
							SMerchant m = getClientDataManager().getMerchantById(getActivity(), outlet.getMerchantId());
							SFollow mfu = new SFollow();
							mfu.setObjectId(m.getId());
							mfu.setType(SFollow.Type.MERCHANT);
							mfu.setStatus(getClientDataManager().getFollowStatus(getActivity(), SFollow.Type.MERCHANT, m.getId()));
							mFollowCheckedTextView.setText("All " + m.getName() + " Outlets");
							initTopItem();
							updateCheckBox(mFollowCheckedTextView, mfu);
							mFollowCheckedTextView.setTag(mfu);
						}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Gives the top checkbox the same height, background, text color, size and font as the list
	 * rows, but without their 10dp left padding.
	 */
	private void initTopItem(){
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _40dp);
		layoutParams.setMargins(0, 0, 0, 1);
		mFollowCheckedTextView.setLayoutParams(layoutParams);
		mFollowCheckedTextView.setGravity(Gravity.CENTER);
		mFollowCheckedTextView.setBackgroundResource(R.drawable.white_rounded_button);
		mFollowCheckedTextView.setTextColor(getResources().getColor(R.color.asia_malls_text_color));
		mFollowCheckedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mFollowCheckedTextView.setTypeface(TypefacePlus.getTypeface(getActivity(),getResources().getString(R.string.app_font_light)));
	}
	
	/**
	 * Fills the container with one checkbox row per follow record, skipping records whose name
	 * cannot be resolved or whose status is null.
	 */
	void populateFollowList(ArrayList<SFollow> fupdates) {
		
		// Clearing first stops rows from doubling when populateFollows runs again after a request.
		mLinearLayout.removeAllViews();
		mFUpdates = fupdates;
		
		LinearLayout.LayoutParams layoutParams;
		LinearLayout.LayoutParams params;
		int count = fupdates.size();
	
		for (int i = 0; i < count; i++) {
			SFollow map = fupdates.get(i);
			
			String name = getFollowItemName(map.getType(), map.getObjectId());
			
			// A null name means the type is unsupported or the lookup failed.
			if (name == null){
				continue;
			}
			
			Boolean following = false;
			
			SFollow.Status followStatus = map.getStatus();

			if (followStatus != null) {
				// Any status other than FOLLOW shows the row unchecked.
				following = followStatus == SFollow.Status.FOLLOW;
				
			} else {
				// items without a follow status are not listed
				continue;
			}
			
			
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _40dp);
			params = (LinearLayout.LayoutParams) layoutParams;
			// The 1-pixel bottom margin leaves a thin divider between rows.
			params.setMargins(0, 0, 0, 1);

			CheckedTextView ctextView = new CheckedTextView(getActivity());
			ctextView.setLayoutParams(layoutParams);
			ctextView.setGravity(Gravity.CENTER);
			ctextView.setBackgroundResource(R.drawable.white_rounded_button);
			ctextView.setPadding(_10dp , 0, 0, 0);
			
			ctextView.setOnClickListener(this);

			ctextView.setTextColor(getResources().getColor(R.color.asia_malls_text_color));
			ctextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			ctextView.setText(name);
			ctextView.setTypeface(TypefacePlus.getTypeface(getActivity(),getResources().getString(R.string.app_font_light)));
			// onClick reads this tag to build the request for the row.
			ctextView.setTag(map);
			
			// The selected flag, not the CheckedTextView checked state, holds the on/off value;
			// onClick and updateCheckBox read and write the same flag.
			if (following) {
				ctextView.setCheckMarkDrawable(R.drawable.ic_check);
				ctextView.setSelected(true);
			} else {
				ctextView.setCheckMarkDrawable(R.drawable.ic_uncheck);
				ctextView.setSelected(false);
			}
			
			

			

			mLinearLayout.addView(ctextView);
		}
	}
	
	/**
	 * Returns null for a null type or id, for types with no branch, and when a lookup returns
	 * null, because calling getName on null throws and the catch swallows it.
	 */
	String getFollowItemName(SFollow.Type type, Integer followId){
		String s = null;
		
		if(type != null && followId != null){
			try{
				if(type == SFollow.Type.OUTLET){
					SOutlet o = getClientDataManager().getOutletById(getActivity(), followId);
					s = Utils.getOutletFullName(getActivity(), o);
				}else if(type ==  SFollow.Type.EVENT_CAMPAIGN){
					s = getClientDataManager().getEventCampaignById(getActivity(), followId).getName();
				}else if(type ==  SFollow.Type.ORGANISER){
					s = getClientDataManager().getOrganiserById(getActivity(), followId).getName();
				}else if(type ==  SFollow.Type.VENUE){
					s = getClientDataManager().getVenueById(getActivity(), followId).getName();
				}else if(type ==  SFollow.Type.MERCHANT){
					s = getClientDataManager().getMerchantById(getActivity(), followId).getName();
				}else if(type ==  SFollow.Type.LOCATION){
					s = getClientDataManager().getLocationById(getActivity(), followId).getName();
				}
			}catch(Exception e){
				
			}
		}
		
		return s;
		
	}
	
	@Override
	public void onClick(View v) {
		
		// While a request runs, taps do nothing, not even the visual toggle.
		if (mFollowUnFollowTask == null) {
			
			CheckedTextView c = null;
			try {
				// A click from a view that is not a CheckedTextView fails the cast and leaves c
				// null, so it is ignored.
				c = (CheckedTextView)v;
			}
			catch(Exception e){
			}
			
			if(c != null){
				// The checkbox flips before the request, and the request then sends the new state.
				if (c.isSelected()) {
					c.setSelected(false);
					c.setCheckMarkDrawable(R.drawable.ic_uncheck);
				} else {
					c.setSelected(true);
					c.setCheckMarkDrawable(R.drawable.ic_check);
				}
				
				if(c.getTag() instanceof SFollow){
					
					ArrayList<SFollow> l = new ArrayList<SFollow>();
					// The status goes on a new SFollow built from the tagged one, not on the tag
					// itself.
					SFollow f = new SFollow((SFollow)c.getTag());
					if (c.isSelected()) {
						f.setStatus(SFollow.Status.FOLLOW);
					} else {
						f.setStatus(SFollow.Status.UNFOLLOW);
					}
					l.add(f);
					
					// An incomplete target, with a null type or a null or zero id, only flips
					// visually and sends no request.
					if (f.getType() != null && f.getObjectId() != null && f.getObjectId() != 0) {
								mFollowUnFollowTask = getClientDataManager().requestSetUserFollows(getActivity(), l, new SRequest.AsyncTaskListner() {
		
								@Override
								public void onStartRequest() {
									showLoadingView();
								}
		
								@Override
								public void onCompleteRequest(SRequest.Response response) {
									// Cleared before the rebuild so the next tap is accepted;
									// populateFollows then reads the stored statuses again, so the
									// checkboxes match stored data whether the request worked or
									// not.
									mFollowUnFollowTask = null;
									hideLoadingView();
									if(response == null || !response.success) {
										Utils.makeToast(getActivity(), response);
									}
									populateFollows();
								}
							});
						}
					}
				}
			}
		
		
	}
	
	/**
	 * A null status, like UNFOLLOW, shows the checkbox unchecked.
	 */
	void updateCheckBox(CheckedTextView c, SFollow f) {
		if (f.getStatus() == SFollow.Status.FOLLOW) {
			c.setSelected(true);
			c.setCheckMarkDrawable(R.drawable.ic_check);
		} else {
			c.setSelected(false);
			c.setCheckMarkDrawable(R.drawable.ic_uncheck);
		}
	}
	
	@Override
	public void onStart() {
		// Reports a screen view to Google Analytics; any tracker failure is ignored.
		super.onStart();
		try{
			EasyTracker easyTracker = EasyTracker.getTracker();
			easyTracker.sendView("Follow Screen");
		}catch(Exception e){}
	}
}
