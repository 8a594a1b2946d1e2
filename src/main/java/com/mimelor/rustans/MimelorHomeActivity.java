/*
 * Runs the home screen: a ViewPager whose SectionsPagerAdapter is rebuilt for the chosen MenuType,
 * with left and right sliding menus that both lead into onClickMenu. On create and on each new
 * intent, loadingFinished reads the MenuType from the intent, falling back to FEATURED, and builds
 * the adapter. It then opens a detail screen when the extras hold a push notification's type and
 * id, or a URL-scheme type and id, whose record SClientManager can find. Right-menu clicks and
 * location selections arrive as local broadcasts handled only between onResume and onPause.
 * Location changes, which re-tint the action bar, are handled between onStart and onStop.
 */
package com.mimelor.rustans;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.slidingmenu.lib.SlidingMenu;
import com.mimelor.SClientManager;
import com.mimelor.model.SCategory;
import com.mimelor.model.SLocation;
import com.mimelor.rustans.Constants.MenuType;
import com.mimelor.rustans.fragments.CouponDetailsFragment;
import com.mimelor.rustans.fragments.EventDetailsFragment;
import com.mimelor.rustans.fragments.LocationFragment;
import com.mimelor.rustans.fragments.MerchantFragment;
import com.mimelor.rustans.fragments.OfferDetailsFragment;
import com.mimelor.rustans.fragments.SigninFragment;
import com.mimelor.utils.Utils;

import java.util.Locale;

public class MimelorHomeActivity extends MimelorHomeBaseActivity implements LeftMenuView.OnClickLeftMenuListner
{

	/**
	 * Replaced, never refreshed in place, whenever initializeAdapter sees a new MenuType or a
	 * forced rebuild; isShowLoginFragment reads its first page.
	 */
	protected SectionsPagerAdapter mAdapter;
	protected ViewPager mViewPager;
	
	public static final String LOCATION_CHANGE_RECEIVER_INTENT_NAME = "LOCATION_CHANGE_RECEIVER";
	/**
	 * Static, so every instance shares it; the location broadcast sets it to false before opening
	 * LocationFragment.
	 */
	public static boolean selectLocationToViewDetail = true;
	
	/**
	 * Handles "OnClickRightMenuListner" broadcasts; it is registered only while the activity is
	 * resumed.
	 */
	private BroadcastReceiver mOnClickRightMenu = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try
			{
				// A right-menu click clears any left-menu selection, the reverse of what
				// onClickLeftMenu does for the right menu.
				if(mLeftMenuFrag != null)
					mLeftMenuFrag.clearSelection();
				
				// The section is read from the intent with detachFrom under "RM". NONE means the
				// broadcast named no section, so the menus are just toggled.
				MenuType menuType = MenuType.detachFrom(intent, "RM");
				if(menuType != MenuType.NONE)
					onClickMenu(menuType, null);
				else
				{
					MimelorHomeActivity.this.toggle();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}};
		
		/**
		 * Handles "OnLocationSelectedListner" broadcasts; a missing "locationId" extra reads as 0.
		 */
		private BroadcastReceiver mOnLocationSelected = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try
				{
					Integer locationId = intent.getIntExtra("locationId", 0);
					SClientManager.getInstance().getLocationById(context, locationId);
					// mViewPager is only set once loadingFinished has run; before that the
					// selection is ignored.
					if(mViewPager != null)
					{
						selectLocationToViewDetail = false;
						Bundle bundle = new Bundle();
						MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this, LocationFragment.class, bundle);
					}
				}
				catch(Exception ex)
				{
					
				}
			}};
		
		/**
		 * Registered in onStart for LOCATION_CHANGE_RECEIVER_INTENT_NAME; each broadcast re-tints
		 * the action bar through onChangeLocation.
		 */
		BroadcastReceiver mColorChangeBroadcastReceiver = new BroadcastReceiver() {
			  
			@Override
			  public void onReceive(Context context, Intent intent) {
				onChangeLocation();
			  }
			};
			
		/**
		 * Android creates the activity through this no-argument constructor, which uses the app
		 * name as the title resource.
		 */
		public MimelorHomeActivity() 
		{
			super(R.string.app_name);
		}
		public MimelorHomeActivity(int titleRes) {
			super(titleRes);
		}
		@Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        // super.onCreate sets up the sliding menus and assigns mLeftMenuFrag, which
	        // loadingFinished needs. setContentView must run before loadingFinished so that
	        // findViewById(R.id.pager) finds the pager.
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_mimelor_home);
	        loadingFinished(true);
	        
	        // The backend is started and push registration done only after the first routing pass.
	        loadBackend();
	    }
		
		/**
		 * FLAG_ACTIVITY_CLEAR_TOP drops any activities stacked above an existing home screen. The
		 * menu type and any argu extras both reach loadingFinished through this intent.
		 */
		public static void fireHomeScreenIntent(Activity parentActivity, MenuType menuType, Bundle argu) {
			final Intent intent = new Intent(parentActivity, MimelorHomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			menuType.attachTo(intent, null);
			if(argu != null)
				intent.putExtras(argu);
			parentActivity.startActivity(intent);
		}
		
		/**
		 * Runs from onCreate and again from every onNewIntent; the finished argument is not read.
		 */
		@Override
		protected void loadingFinished(Boolean finished) 
		{
			System.out.println("Loading Finished . . . . . .yes ");
			mViewPager = (ViewPager) findViewById(R.id.pager);
			
			MenuType menuType = MenuType.detachFrom(getIntent(), null);
			// A launch that carries no menu type opens the featured section.
			if(menuType == MenuType.NONE)
			{
				menuType = MenuType.FEATURED;
			}
			
			// The whole extras bundle, including any notification or URL-scheme keys, goes to the
			// adapter.
			if(getIntent()!= null && getIntent().getExtras() != null)
				initializeAdapter(menuType, false, getIntent().getExtras());
			else
				initializeAdapter(menuType, false, null);
			//Attach listner
			mLeftMenuFrag.setMenuClickListner(this);
			if(getIntent()!= null && getIntent().getExtras() != null)
			{
				// A notification carries "type" ("c", "ec" or "coupon") and "id" (DeviceUtility).
				String  pushType 	= getIntent().getExtras().getString("type");
				// "coupon" maps to its own constant and any other value to
				// "PUSH_NOTIFICATION_TYPE_" plus its upper case, e.g. "ec" gives
				// "PUSH_NOTIFICATION_TYPE_EC". Locale.US keeps the upper-casing independent of the
				// device language.
				String  notiType 	= pushType == null ? null : pushType.equals("coupon") ? "INTENT_PARAM_PUSH_NOTIFICATION_TYPE_COUPON" : "PUSH_NOTIFICATION_TYPE_" + pushType.toUpperCase(Locale.US);
				String  notiIdStr 	= getIntent().getExtras().getString("id");
				Integer notiId      = null;
				try
				{
					// A missing or non-numeric id makes parseInt throw, which leaves notiId null,
					// so no notification route is taken.
					notiId = Integer.parseInt(notiIdStr);
				}
				catch(Exception ex)
				{}
				
				// The URL-scheme keys are only consulted when the notification type or id is
				// missing.
				String urlScheemType 	= getIntent().getExtras().getString("INTENT_PARAM_URL_SCHEEM_TYPE");
				String urlScheemIdStr 	= getIntent().getExtras().getString("INTENT_PARAM_URL_SCHEEM_ID");
				Integer urlScheemId      = null;
				try
				{
					urlScheemId = Integer.parseInt(urlScheemIdStr);
				}
				catch(Exception ex)
				{}
				
				
				// A branch opens its detail screen only when SClientManager returns the record; an
				// unknown type or id leaves the home section showing.
				if(notiId != null && notiType != null)
				{
					if(notiType.equals("PUSH_NOTIFICATION_TYPE_EC") && null != SClientManager.getInstance().getEventCampaignById(this, notiId))
					{
						Bundle bundle = new Bundle();
						bundle.putInt("EVENT_ID", notiId);
						bundle.putBoolean("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT", true);
						MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this, EventDetailsFragment.class, bundle);
					}
					else if(notiType.equals("PUSH_NOTIFICATION_TYPE_C") && null != SClientManager.getInstance().getCampaignById(this, notiId))
					{
						Bundle bundle = new Bundle();
						bundle.putInt("CAMPAIGN_ID", notiId);
						bundle.putBoolean("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT", true);
						MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this, OfferDetailsFragment.class, bundle);
					}
					else if(notiType.equals("INTENT_PARAM_PUSH_NOTIFICATION_TYPE_COUPON") && null != SClientManager.getInstance().getCouponById(this, notiId))
					{
						Bundle bundle = new Bundle();
						bundle.putInt("COUPON_ID", notiId);
						bundle.putBoolean("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT", true);
						MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this, CouponDetailsFragment.class, bundle);
					}
				}
				else if (urlScheemType != null && urlScheemId != null)
				{
					// Types are matched exactly and case-sensitively, e.g. "EventID" with id "42"
					// opens EventDetailsFragment with EVENT_ID 42 if that event exists.
					if(urlScheemType.equals("EventID") && null != SClientManager.getInstance().getEventCampaignById(this, urlScheemId))
					{
						Bundle bundle = new Bundle();
						bundle.putInt("EVENT_ID", urlScheemId);
						MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this, EventDetailsFragment.class, bundle);
					}
					else if(urlScheemType.equals("CampaignID") && null != SClientManager.getInstance().getCampaignById(this, urlScheemId))
					{
						Bundle bundle = new Bundle();
						bundle.putInt("CAMPAIGN_ID", urlScheemId);
						MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this, OfferDetailsFragment.class, bundle);
					}
					else if(urlScheemType.equals("MerchantID") && null != SClientManager.getInstance().getMerchantById(this, urlScheemId))
					{
						Bundle bundle = new Bundle();
						bundle.putInt("MERCHANT_ID", urlScheemId);
						MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this, MerchantFragment.class, bundle);
					}
					else if(urlScheemType.equals("LocationID") && null != SClientManager.getInstance().getLocationById(this, urlScheemId))
					{
						Bundle bundle = new Bundle();
						bundle.putInt("LOCATION_ID", urlScheemId);
						MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this, LocationFragment.class, bundle);
					}
				}
			}
			// Runs on every routing pass, including the passes made for new intents.
			Utils.showSignInIfFirstLunch(this);
		}

		/** A notification tapped while this screen runs brings its intent here; it is routed as at a start. */
		@Override
		protected void onNewIntent(Intent intent)
		{
			super.onNewIntent(intent);
			// setIntent makes getIntent return the new intent, so loadingFinished routes its
			// extras and not the launch ones. The adapter is rebuilt only if the menu type
			// differs.
			setIntent(intent);
			loadingFinished(true);
		}
		@Override
		protected void loadingStarted() 
		{
			
		}
		@Override
		public void onResume()
		{
			try
			{
				// The color receiver is unregistered while the activity is stopped, so the
				// background is refreshed here to catch up on changes made in the meantime.
				onChangeLocation();
				AppEventsLogger.activateApp(this);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			//Bind Right menu 
			IntentFilter intentFilter = new IntentFilter("OnClickRightMenuListner");
			// These receivers are paired with the unregistering in onPause, so broadcasts sent
			// while another screen is in front are not handled here.
			LocalBroadcastManager.getInstance(this).registerReceiver(mOnClickRightMenu, intentFilter);
			IntentFilter locationSelectedFilter = new IntentFilter("OnLocationSelectedListner");
			LocalBroadcastManager.getInstance(this).registerReceiver(mOnLocationSelected, locationSelectedFilter);
			
			super.onResume();
		}
		@Override
		public void onPause() 
		{
			//Un-Bind Right menu 
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnClickRightMenu);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnLocationSelected);
			super.onPause();
		}
		
		/**
		 * A left-menu click clears any right-menu selection, the reverse of mOnClickRightMenu.
		 */
		@Override
		public void onClickLeftMenu(MenuType menuType, Object id) 
		{
			if(mRightMenuFrag != null)
				mRightMenuFrag.clearSelection(); //Clear right menu seletion
			onClickMenu(menuType, id);
		}
		
		/**
		 * First passes null to LocationSelectFragment.setCurrentLocation, then builds pages for
		 * the section and slides the menu closed. NONE stops after the location step.
		 */
		public void onClickMenu(MenuType menuType, Object id)
		{
			LocationSelectFragment.setCurrentLocation(MimelorHomeActivity.this, null);
			if(menuType != MenuType.NONE)
			{
				if(menuType == MenuType.CATEGORIES)
				{
					SCategory c = null;
					try
					{
						// id must be an SCategory; a null or other type leaves c null, so the
						// pages stay unchanged but the menu still closes.
						c = (SCategory)id;
					}
					catch(Exception ex)
					{
						
					}
					if(c != null)
					{
						Bundle b = new Bundle(1); 
		        		b.putInt("CATEGORY_ID", c.getId()); 
		        		initializeAdapter(menuType, false, b);
					}
				}
				else if(menuType == MenuType.LOCATION)
				{
					SLocation l = null;
					try
					{
						l = (SLocation)id;
					}
					catch(Exception ex)
					{
						
					}
					
					if(l != null)
					{
						// The chosen id is handed to setCurrentLocationAndBroadcastIt before the
						// pages for that location are built.
						LocationSelectFragment.setCurrentLocationAndBroadcastIt(MimelorHomeActivity.this, l.getId());
						Bundle b = new Bundle(1); 
		        		b.putInt("LOCATION_ID", l.getId()); 
		        		initializeAdapter(menuType, false, b);
					}
				}
				else if(menuType == MenuType.OFFERS)
				{
					Bundle b = null;
					// Only a non-empty String becomes "search-text"; for example "" gives a null
					// bundle, yet the rebuild is still forced.
					if(id != null && id.getClass() == String.class)
					{
						String s = (String)id;
						if(s.length() > 0)
						{
							b = new Bundle(); 
			        		b.putString("search-text", s); 
						}
					}
					// A search rebuilds the list even while the offers section shows.
					initializeAdapter(menuType, id != null, b);
				}
				else
				{
					initializeAdapter(menuType, false, null);
				}
				getSlidingMenu().showContent();
			}
		}
		
		/**
		 * Builds a new adapter only when none exists, the section changes, or forced is true.
		 * Otherwise extras are dropped: picking another category while CATEGORIES is showing keeps
		 * the old pages.
		 */
		public void initializeAdapter(MenuType menuType, boolean forced, Bundle extras)
		{
					
			SlidingMenu sm = getSlidingMenu();
			if(sm != null)
			{
				// On the map and store-finder sections, dragging on the content never opens a
				// menu; on other sections a drag from the screen edge does.
				if(menuType == MenuType.VIEW_ON_MAP || menuType == MenuType.STORE_FINDER)
				{
					sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
				}
				else
				{
					sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				}
			}
			
			if (mAdapter != null)
			{
				if (mAdapter.getMenuType() != menuType || forced)
				{
					mAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), menuType, extras);
					// Needs mViewPager, which loadingFinished assigns before its first call here.
					mViewPager.setAdapter(mAdapter);
				}
			}
			else
			{
				mAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), menuType, extras);
				mViewPager.setAdapter(mAdapter);
			}
		}
		
		void onChangeLocation()
		{
			try
			{
				// Failures while re-tinting are ignored, so the lifecycle callbacks that call this
				// keep running.
				Utils.updateActionBarBackground(this, getSupportActionBar());
			}
			catch(Exception ex)
			{}
		}
		
		@Override
		public void onStart()
		{
		  super.onStart();
		  // Listen for location changes
		  LocalBroadcastManager.getInstance(this).registerReceiver(mColorChangeBroadcastReceiver,
		      new IntentFilter(LOCATION_CHANGE_RECEIVER_INTENT_NAME));
		  // Analytics start and stop are paired with onStart and onStop.
		  EasyTracker.getInstance().activityStart(this);
		}
		
		@Override
		public void onStop() 
		{
		  super.onStop();
		  // Stop listening for location changes
		  LocalBroadcastManager.getInstance(this).unregisterReceiver(mColorChangeBroadcastReceiver);
		  EasyTracker.getInstance().activityStop(this);
		}
		
		public boolean isShowLoginFragment()
		{
			// False before any adapter exists; otherwise tests the adapter's first page.
			return mAdapter != null && mAdapter.getItem(0) instanceof SigninFragment;
		}
}
