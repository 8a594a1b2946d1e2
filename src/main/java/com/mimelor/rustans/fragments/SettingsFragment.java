/*
 * Builds a settings screen with four notification preference toggles and a list of the items the
 * user follows, and sends changes to the server through the client data manager. The background
 * load hook fetches follows when the cached list is empty. initializeView binds the views and
 * creates two request listeners, then loadView draws the toggles and follow rows through
 * populateFollowList. One click handler serves the toggles, the unfollow-all button and the
 * generated follow rows. It ignores clicks while either request field is non-null, each listener
 * clears its field when done, and onDestroy cancels whatever is still pending.
 */
package com.mimelor.rustans.fragments;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.SRequest;
import com.mimelor.SRequest.Response;
import com.mimelor.model.SFollow;
import com.mimelor.model.SFollow.Status;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SUser.Preference;
import com.mimelor.model.SUser.PreferenceStatus;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.R;
import com.mimelor.utils.TypefacePlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsFragment extends MimelorFragment implements OnClickListener{
	/**
	 * Parent of the generated follow rows; populateFollowList empties it and rebuilds it on every
	 * call.
	 */
	ViewGroup mFollowContainer;

	/**
	 * Created once in initializeView and reused for every request of their kind, so each
	 * completion runs the same refresh logic.
	 */
	SRequest.AsyncTaskListner mUnFollowTaskListner, mUpdatePreferenceTaskListner;
	
	/**
	 * Non-null only while a request is pending. onClick treats a non-null value as a lock, and the
	 * matching listener sets it back to null on completion.
	 */
	SRequest.AsyncTask mUnFollowTask, mUpdatePreferenceTask;
	
	Button mUnFollowAllBtn;
	
	/**
	 * On/off is tracked with setSelected rather than the checked state, and shown by swapping
	 * between the check drawable and a transparent color as the check mark.
	 */
	CheckedTextView mGeneralCheckBox, mFeatureCheckBox, mCouponExpiryCheckBox, mReceiveMailCheckBox;
	
	public SettingsFragment() {
		super(R.layout.settings);
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return true;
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
	void loadContentInBackground() {
		// Fetches follows only when the cached list is null or empty, so a filled cache is reused.
		// Any exception is swallowed, and the screen then falls into populateFollowList's empty
		// branch.
		try{
			if (getClientDataManager().getFollowList(getActivity()) == null ||
					getClientDataManager().getFollowList(getActivity()).size() == 0)
				getClientDataManager().updateUserFollow(getActivity());
		}catch(Exception e){}
	}

	@Override
	void initializeView() {
		
		// Sets the background on the root view; a failure is ignored so the rest of the view setup
		// still runs.
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.asia_malls_general_bg));
		}catch(Exception e){}
		
		mGeneralCheckBox = (CheckedTextView)getView().findViewById(R.id.checkBoxGeneralAlerts); 
		mFeatureCheckBox = (CheckedTextView)getView().findViewById(R.id.checkBoxFeatureAlerts);
		mCouponExpiryCheckBox = (CheckedTextView)getView().findViewById(R.id.checkBoxCouponExpiryAlerts);
		mReceiveMailCheckBox = (CheckedTextView)getView().findViewById(R.id.checkBoxReceiveMail);
		
		mFollowContainer = (ViewGroup)getView().findViewById(R.id.followContainer);
		
		mUnFollowAllBtn = (Button)getView().findViewById(R.id.unFollowAllBtn);
		// Every clickable view, including rows made later, shares this fragment as its listener;
		// onClick tells them apart by identity or by tag.
		mUnFollowAllBtn.setOnClickListener(this);
		
		mGeneralCheckBox.setOnClickListener(this);
		mFeatureCheckBox.setOnClickListener(this);
		mCouponExpiryCheckBox.setOnClickListener(this);
		mReceiveMailCheckBox.setOnClickListener(this);
		
		mUnFollowTaskListner = new SRequest.AsyncTaskListner() {
			@Override
			public void onStartRequest() {
				showLoadingView();
			}
			
			@Override
			public void onCompleteRequest(Response response) {
				// Clearing the task before anything else lifts the lock in onClick, so the rebuilt
				// rows accept clicks at once.
				mUnFollowTask = null;
				hideLoadingView();
				if (response != null && response.success){
				}
				// Rebuilds the rows whether or not the request succeeded, drawing whatever follow
				// list the data manager holds afterwards.
				populateFollowList();
			}
		};
		
		mUpdatePreferenceTaskListner = new SRequest.AsyncTaskListner() {
			@Override
			public void onStartRequest() {
				showLoadingView();
			}
			
			@Override
			public void onCompleteRequest(Response response) {
				// Clearing the field lifts the click lock for the next preference change.
				mUpdatePreferenceTask = null;
				hideLoadingView();
				// On success all four toggles are redrawn from the stored preferences, replacing
				// the flip made in onClick. On failure the flipped toggle is left as it is and a
				// toast reports the response.
				if (response != null && response.success){
					if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.GENERAL_ALERT)){
						mGeneralCheckBox.setSelected(true);
						mGeneralCheckBox.setCheckMarkDrawable(R.drawable.check);
					} else{
						mGeneralCheckBox.setSelected(false);
						mGeneralCheckBox.setCheckMarkDrawable(R.color.transparent);
					}
					
					if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.FEATURED_ALERT)){
						mFeatureCheckBox.setSelected(true);
						mFeatureCheckBox.setCheckMarkDrawable(R.drawable.check);
					} else{
						mFeatureCheckBox.setSelected(false);
						mFeatureCheckBox.setCheckMarkDrawable(R.color.transparent);
					}
					
					if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.COUPON_EXPIRY)){
						mCouponExpiryCheckBox.setSelected(true);
						mCouponExpiryCheckBox.setCheckMarkDrawable(R.drawable.check);
					} else{
						mCouponExpiryCheckBox.setSelected(false);
						mCouponExpiryCheckBox.setCheckMarkDrawable(R.color.transparent);
					}
					
					if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.CLIENT_NOTIFICATION)){
						mReceiveMailCheckBox.setSelected(true);
						mReceiveMailCheckBox.setCheckMarkDrawable(R.drawable.check);
					} else{
						mReceiveMailCheckBox.setSelected(false);
						mReceiveMailCheckBox.setCheckMarkDrawable(R.color.transparent);
					}
				}  
				else{
					Utils.makeToast(getActivity(), response);
				}
			}
		};
	}

	@Override
	void loadView() {
		populateFollowList();
	}

	@Override
	void refreshView() {
		
	}
	
	/**
	 * Empties the container, syncs the four toggles to the stored preferences, then adds one row
	 * per follow whose name resolves and whose status is non-null. For example, three follows
	 * where one has an id with no matching item give two rows.
	 */
	void populateFollowList(){
		mFollowContainer.removeAllViews();
		
		// Each toggle is set from the data manager's stored preference, so the screen always opens
		// in the server-backed state rather than any earlier local flip.
		if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.GENERAL_ALERT)){
			mGeneralCheckBox.setSelected(true);
			mGeneralCheckBox.setCheckMarkDrawable(R.drawable.check);
		} else{
			mGeneralCheckBox.setSelected(false);
			mGeneralCheckBox.setCheckMarkDrawable(R.color.transparent);
		}
		
		if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.FEATURED_ALERT)){
			mFeatureCheckBox.setSelected(true);
			mFeatureCheckBox.setCheckMarkDrawable(R.drawable.check);
		} else{
			mFeatureCheckBox.setSelected(false);
			mFeatureCheckBox.setCheckMarkDrawable(R.color.transparent);
		}
		
		if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.COUPON_EXPIRY)){
			mCouponExpiryCheckBox.setSelected(true);
			mCouponExpiryCheckBox.setCheckMarkDrawable(R.drawable.check);
		} else{
			mCouponExpiryCheckBox.setSelected(false);
			mCouponExpiryCheckBox.setCheckMarkDrawable(R.color.transparent);
		}
		
		if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.CLIENT_NOTIFICATION)){
			mReceiveMailCheckBox.setSelected(true);
			mReceiveMailCheckBox.setCheckMarkDrawable(R.drawable.check);
		} else{
			mReceiveMailCheckBox.setSelected(false);
			mReceiveMailCheckBox.setCheckMarkDrawable(R.color.transparent);
		}
		
		if (getClientDataManager().getFollowList(getActivity()) != null &&
				getClientDataManager().getFollowList(getActivity()).size() != 0){
			// dp values are converted to pixels once here and reused for every row's height and
			// padding.
			int _10dp, _40dp;
			_10dp = Utils.convertDpToPixel(10f, getActivity());
			_40dp = Utils.convertDpToPixel(40f, getActivity());
			
			int count = getClientDataManager().getFollowList(getActivity()).size();
			if (count <= 0)
				mUnFollowAllBtn.setVisibility(View.GONE);
			else 
				mUnFollowAllBtn.setVisibility(View.VISIBLE);
			for (int i = 0; i < count; i++){
				// The list is fetched again from the data manager on each pass rather than held in
				// a local.
				SFollow follow = getClientDataManager().getFollowList(getActivity()).get(i);
				
				String name = getFollowItemName(follow.getType(), follow.getObjectId());
				
				// A follow whose name lookup yields null gets no row and is skipped silently.
				if (name != null){
					Boolean following = false;
					
					SFollow.Status followStatus = follow.getStatus();
					if (followStatus != null){
						following = (followStatus == Status.FOLLOW); 
					
						// Each row is 40dp tall with a 3dp bottom margin and 10dp left padding,
						// matching the look of the fixed toggles.
						LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, _40dp);
				    	layoutParams.setMargins(0, 0, 0, Utils.convertDpToPixel(3f, getActivity()));
						CheckedTextView ctextView = new CheckedTextView(getActivity());
				    	ctextView.setLayoutParams(layoutParams);
				    	ctextView.setGravity(Gravity.LEFT | Gravity.CENTER);
				    	ctextView.setBackgroundResource(R.drawable.white_rounded_button);
				    	ctextView.setPadding(_10dp, 0, 0, 0);
				    	ctextView.setOnClickListener(this);
				    	ctextView.setTextColor(getResources().getColor(R.color.asia_malls_text_color));
				    	ctextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				    	ctextView.setText(name);
				        ctextView.setTypeface(TypefacePlus.getTypeface(getActivity(), getResources().getString(R.string.app_font_regular)));
				    	// The tag carries the SFollow so onClick can recognise a follow row and
				    	// build its unfollow request.
				    	ctextView.setTag(follow);
				    	// Only the FOLLOW status shows a check; any other non-null status gives an
				    	// unchecked row.
				    	if (following){
				    		ctextView.setCheckMarkDrawable(R.drawable.check);
				    		ctextView.setSelected(true);
				    	}else{
				    		ctextView.setCheckMarkDrawable(R.color.transparent);
				    		ctextView.setSelected(false);
				    	}
				    	mFollowContainer.addView(ctextView);
					}
				}
			} 
		} else{
			// With no follows the button is hidden and the description is replaced by the default
			// not-following message. The description view may be absent from the layout, hence the
			// null check.
			mUnFollowAllBtn.setVisibility(View.GONE);
			TextView tv = (TextView)getView().findViewById(R.id.descTextView);
			if (tv != null)
				tv.setText(Constants.Defaults.NOT_FOLLOWING_MSG.getValue(getActivity()));
		}
	}
	
	/**
	 * Returns the display name, or null when type or id is null, when the type matches no branch,
	 * or when a lookup or getName throws, since the exception is swallowed.
	 */
	String getFollowItemName(SFollow.Type type, Integer objectId){
		String str = null;
		
		if (type == null || objectId == null) return str;
		
		try{
			if (type == SFollow.Type.OUTLET){
				SOutlet outlet = getClientDataManager().getOutletById(getActivity(), objectId);
				str = Utils.getOutletFullName(getActivity(), outlet);
			} else if (type == SFollow.Type.EVENT_CAMPAIGN){
				str = getClientDataManager().getEventCampaignById(getActivity(), objectId).getName();
			} else if (type == SFollow.Type.ORGANISER){
				str = getClientDataManager().getOrganiserById(getActivity(), objectId).getName();
			} else if (type == SFollow.Type.VENUE){
				str = getClientDataManager().getVenueById(getActivity(), objectId).getName();
			} else if (type == SFollow.Type.MERCHANT){
				str = getClientDataManager().getMerchantById(getActivity(), objectId).getName();
			} else if (type == SFollow.Type.LOCATION){
				str = getClientDataManager().getLocationById(getActivity(), objectId).getName();
			}
			
		} catch (Exception e){}
		
		return str;
	}

	@Override
	public void onClick(View v) {
		// Drops any click while either request is pending, so two requests never overlap and no
		// task field is overwritten.
		if (mUnFollowTask != null || mUpdatePreferenceTask != null) return;
		
		if (v == mUnFollowAllBtn){
			ArrayList<SFollow> follows = getClientDataManager().getFollowList(getActivity());
			
			if (follows == null || follows.size() == 0)
				return;
			
			// Builds a new SFollow from each entry and sets UNFOLLOW on the new object rather than
			// on the list entry, then sends them all in one request.
			ArrayList<SFollow> l = new ArrayList<SFollow>(follows.size());
			SFollow unfollow;
			for (SFollow f : follows){
				unfollow = new SFollow(f);
				unfollow.setStatus(Status.UNFOLLOW);
				l.add(unfollow);
			}
			mUnFollowTask = getClientDataManager().requestSetUserFollows(getActivity(), l, mUnFollowTaskListner);
		} else{
			
			// Every view reaching here is a CheckedTextView, either a toggle or a follow row. Its
			// state is flipped first so the request below reads the new value.
			CheckedTextView c = (CheckedTextView)v;
			if (c.isSelected()){
				c.setSelected(false);
				c.setCheckMarkDrawable(R.color.transparent);
			} else{
				c.setSelected(true);
				c.setCheckMarkDrawable(R.drawable.check);
			}
			
			// update preference
			if (v == mGeneralCheckBox){
				HashMap<Preference, PreferenceStatus> pref;
				ArrayList<HashMap<Preference, PreferenceStatus>> prefs;
								
				pref = new HashMap<Preference, PreferenceStatus>();
				// A one-entry map wrapped in a list is the shape requestUpdateUserPreference
				// takes; the three branches below repeat it for their own preference.
				pref.put(Preference.GENERAL_ALERT, c.isSelected() ?PreferenceStatus.ENABLE : PreferenceStatus.DISABLE);
				
				prefs = new ArrayList<HashMap<Preference,PreferenceStatus>>();
				prefs.add(pref);
				
				mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(getActivity(), prefs, mUpdatePreferenceTaskListner);
				
			} else if (v == mFeatureCheckBox){
				HashMap<Preference, PreferenceStatus> pref;
				ArrayList<HashMap<Preference, PreferenceStatus>> prefs;

				pref = new HashMap<Preference, PreferenceStatus>();
				pref.put(Preference.FEATURED_ALERT, c.isSelected() ?PreferenceStatus.ENABLE : PreferenceStatus.DISABLE);
				
				prefs = new ArrayList<HashMap<Preference,PreferenceStatus>>();
				prefs.add(pref);
				
				mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(getActivity(), prefs, mUpdatePreferenceTaskListner);
			} else if (v == mCouponExpiryCheckBox){
				HashMap<Preference, PreferenceStatus> pref;
				ArrayList<HashMap<Preference, PreferenceStatus>> prefs;
								
				pref = new HashMap<Preference, PreferenceStatus>();
				pref.put(Preference.COUPON_EXPIRY, c.isSelected() ?PreferenceStatus.ENABLE : PreferenceStatus.DISABLE);
				
				prefs = new ArrayList<HashMap<Preference,PreferenceStatus>>();
				prefs.add(pref);
				
				mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(getActivity(), prefs, mUpdatePreferenceTaskListner);
			} else if (v == mReceiveMailCheckBox){
				HashMap<Preference, PreferenceStatus> pref;
				ArrayList<HashMap<Preference, PreferenceStatus>> prefs;
								
				pref = new HashMap<Preference, PreferenceStatus>();
				// Turning the mail toggle on sends EMAIL rather than ENABLE; turning it off still
				// sends DISABLE.
				pref.put(Preference.CLIENT_NOTIFICATION, c.isSelected() ? PreferenceStatus.EMAIL : PreferenceStatus.DISABLE);
				
				prefs = new ArrayList<HashMap<Preference,PreferenceStatus>>();
				prefs.add(pref);
				
				mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(getActivity(), prefs, mUpdatePreferenceTaskListner);
			}
			else if (v instanceof CheckedTextView && c.getTag() instanceof SFollow){
				
				// unfollow item
				
				ArrayList<SFollow> l = new ArrayList<SFollow>(1);
				// The row's state was already flipped above, but the request always asks to
				// unfollow this item, and the listener then redraws the list from the data
				// manager.
				SFollow f = new SFollow((SFollow)c.getTag());
				f.setStatus(Status.UNFOLLOW);
				l.add(f);
				
				mUnFollowTask = getClientDataManager().requestSetUserFollows(getActivity(), l, mUnFollowTaskListner);
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		// Cancels any pending request and clears its field before the base class tears down.
		if (mUnFollowTask != null){
			mUnFollowTask.cancel(true);
			mUnFollowTask = null;
		}
		if (mUpdatePreferenceTask != null){
			mUpdatePreferenceTask.cancel(true);
			mUpdatePreferenceTask = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			// Reports a screen view to Google Analytics on each start; failures are ignored so
			// they never stop the screen from showing.
			EasyTracker.getTracker().sendView("Settings screen");
		} catch (Exception e) {
		}
	}
}
