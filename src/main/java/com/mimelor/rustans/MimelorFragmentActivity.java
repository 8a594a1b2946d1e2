/*
 * Hosts a single fragment whose class name comes in the "fclass" intent extra, so other screens
 * open a fragment in its own activity through the two static launch helpers. onCreate copies the
 * extras into the fragment's arguments. When no class is named, it may derive
 * ResetPasswordFragment and a token from a deep-link URI. It then builds a custom action bar whose
 * right-button text and visible left button depend on the fragment class, and adds the fragment
 * under FRAGMENT_TAG. That tag lets onKeyUp offer the back key to the hosted fragment first, and
 * the fragment hooks the right button through setOnClickRightMenu.
 */
package com.mimelor.rustans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.rustans.fragments.DownloadedCouponFragment;
import com.mimelor.rustans.fragments.FollowFragment;
import com.mimelor.rustans.fragments.RedeemCouponFragment;
import com.mimelor.rustans.fragments.ResetPasswordFragment;
import com.mimelor.rustans.fragments.SignUpTermsAndCondsFragment;
import com.mimelor.rustans.fragments.MimelorFragment;
import com.mimelor.utils.Utils;

public class MimelorFragmentActivity extends MimelorActivity {

    String fragName;
    /**
     * Custom action bar view, null until onCreate inflates it, which is why the logo toggle checks
     * it first.
     */
    private RelativeLayout bar;
	/**
	 * Right-hand bar button whose label is set per fragment class; its click action comes from the
	 * hosted fragment.
	 */
	private TextView btnRight;
    
    /**
     * Tag under which the hosted fragment is added and later looked up for back-key handling.
     */
    final String FRAGMENT_TAG = "mimelor_activity_fragment_tag";
    
    /**
     * Start another activity with arguments
     * 
     * @param parentActivity
     * @param fragClass
     * @param args
     */
    public static void fireFragmentIntent(
            Activity parentActivity,
            Class<?> fragClass,
            Bundle args) {
        System.out.println(fragClass.getPackage().getName() + fragClass.getName());
        Intent intent = new Intent(parentActivity, MimelorFragmentActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        // onCreate passes this full class name to Class.forName, so it must name a Fragment in the
        // app's package with a public no-argument constructor.
        intent.putExtra("fclass", fragClass.getName());
        parentActivity.startActivity(intent);
    }
    
	/**
	 * Start another activity with arguments
	 * 
	 * @param parentFragment
	 * @param fragClass
	 * @param args
	 */
	public static void fireFragmentIntentForResult(Fragment parentFragment,Class<?> fragClass,
			Bundle args, int requestCode) {
		System.out.println(fragClass.getPackage().getName()
				+ fragClass.getName());
		Intent intent = new Intent(parentFragment.getActivity(),
				MimelorFragmentActivity.class);
		if (args != null) {
			intent.putExtras(args);
		}
		intent.putExtra("fclass", fragClass.getName());
		// Started from the fragment rather than its activity, so the result is delivered to that
		// fragment's onActivityResult with this request code.
		parentFragment.startActivityForResult(intent, requestCode);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh bundle is always built so a deep-link token can be added even without extras; it
        // becomes the fragment's arguments, fclass entry included.
        Bundle bundle = new Bundle();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bundle.putAll(extras);
        }

        String className = extras != null ? extras.getString("fclass") : null;

        if (className == null) {
        	// Deep link from the password reset mail carries the token as last path segment
        	Uri uri = getIntent().getData();
        	if(uri != null){
        		// Any exception while reading the URI is ignored and leaves className null, so the
        		// activity then finishes.
        		try {
        			System.out.println(uri);
        			String url = uri.getHost();
        			String scheme = uri.getScheme();
        			// Scheme and host are matched by substring; for example, a path of /reset/abc
        			// with the expected scheme and host gives token "abc" from the last segment.
        			if(url.contains("com.mimelor.rustans.forgotPassword") && scheme.contains("rustans")){
	        			String paramstr = uri.getLastPathSegment();
	        			if(paramstr != null) {
	        				bundle.putString("token", paramstr);
		        			className = ResetPasswordFragment.class.getName();
	        			}
        			}
        		} catch(Exception e) { }
        	}
        }
        
        if (className == null) {
            // With no class to show, the activity closes itself; the layout from the base class
            // was already set.
            finish();
        }else {
        	try{
            	// The custom view replaces the standard title and home icon; any exception in this
            	// setup skips the rest of the bar but still lets the fragment load.
            	getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            	getSupportActionBar().setDisplayShowHomeEnabled(false);
            	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	bar = (RelativeLayout)inflater.inflate(R.layout.actionbar_fragment_activity_view, null);
            	ImageButton btnBack = (ImageButton) bar.findViewById(R.id.actionbar_left_menu_btn);
            	btnBack.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			finish();
            		}
            	});
            	btnRight = (TextView) bar.findViewById(R.id.actionbar_right_menu_btn);
            	// Only the label and which left button is visible depend on the hosted class; the
            	// right button's click handler is supplied later by the fragment.
            	if(className.equals(DownloadedCouponFragment.class.getName())){
            		btnRight.setText("Done");
            	}else if(className.equals(RedeemCouponFragment.class.getName())){
            		btnRight.setText("Redeem");
            	}else if(className.equals(SignUpTermsAndCondsFragment.class.getName())){
            		btnRight.setText("Accept");
            		TextView btnCancel = (TextView) bar.findViewById(R.id.actionbar_left_cancel_btn);
            		btnCancel.setOnClickListener(new View.OnClickListener() {
                		@Override
                		public void onClick(View v) {
                			finish();
                		}
                	});
            		btnCancel.setVisibility(View.VISIBLE);
            		btnBack.setVisibility(View.INVISIBLE);
            	}else if(className.equals(FollowFragment.class.getName())){
            		// The follow screen keeps the back arrow, and both its Done button and Cancel
            		// start hidden.
            		btnRight.setText("Done");
            		btnRight.setVisibility(View.INVISIBLE);
            		TextView btnCancel = (TextView) bar.findViewById(R.id.actionbar_left_cancel_btn);
            		btnCancel.setOnClickListener(new View.OnClickListener() {
                		@Override
                		public void onClick(View v) {
                			finish();
                		}
                	});
            		btnCancel.setVisibility(View.INVISIBLE);
            		btnBack.setVisibility(View.VISIBLE);
            	} else {
            		// Any other fragment gets an empty, hidden right button.
            		btnRight.setText("");
            		btnRight.setVisibility(View.INVISIBLE);
            	}
            	getSupportActionBar().setCustomView(bar);
        	}catch(Exception e){
        	}
        	Class<Fragment> fragClass;
        	try {
    			// The cast is unchecked; the assignability and package-prefix checks below are
    			// what limit the class, and any failure keeps the activity open with no fragment.
    			fragClass = (Class<Fragment>) Class.forName(className);
    			fragName = className;
    			// Only the app's own fragments are shown, whoever names the class.
    			if (fragClass == null || !Fragment.class.isAssignableFrom(fragClass)
    					|| !className.startsWith(getPackageName() + ".")) {
    				return;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			return;
    		}
        	Fragment frag;
        	try {
    			// newInstance needs a public no-argument constructor; if it fails, the method
    			// returns without adding anything.
    			frag = fragClass.newInstance();
    		} catch (InstantiationException e) {
    			e.printStackTrace();
    			return;
    		} catch (IllegalAccessException e) {
    			e.printStackTrace();
    			return;
    		}

            if (bundle != null) {
                frag.setArguments(bundle);
            }

            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            // The fragment goes into main_fragment_container from the layout set in
            // MimelorActivity.onCreate, under the tag onKeyUp looks up.
            ft.add(R.id.main_fragment_container, frag, FRAGMENT_TAG)
                    .commit();
        }

    }

	@Override
	public void onResume() {
		try {
			// Re-applies the action bar background on every resume; errors are printed and do not
			// block super.onResume().
			onChangeLocation();
			AppEventsLogger.activateApp(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hosted fragment sees the back key first, and a false from it stops the key here. A
		// missing fragment or one that is not a MimelorFragment throws, which is ignored, and
		// default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			try {
				MimelorFragment f = (MimelorFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
				if(!f.onKeyUp(keyCode, event)){
					return false;
				}
			}catch(Exception e){}
		}
		return super.onKeyUp(keyCode, event);
	}

	void onChangeLocation() {
		Utils.updateActionBarBackground(this, getSupportActionBar());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// The up arrow closes this activity instead of navigating to a parent screen.
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics records each visible period of this
		// screen.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Switches the custom bar between the logo image and the title text; it does nothing before
	 * the bar is inflated.
	 */
	public void setActionBarRustansLogoVisibility(boolean rustansLogoVisibility) {
		if(bar != null){
			ImageView ivLogo = (ImageView) bar.findViewById(R.id.actionBarTitleImageView);
			TextView tvTitle = (TextView) bar.findViewById(R.id.actionBarTitleTextView);
			if(rustansLogoVisibility){
				ivLogo.setVisibility(View.VISIBLE);
				tvTitle.setVisibility(View.INVISIBLE);
			}else{
				ivLogo.setVisibility(View.INVISIBLE);
				tvTitle.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Ignored when bar setup failed before btnRight was found, since the field then stays null.
	 */
	public void setOnClickRightMenu(View.OnClickListener onClickRightMenu){
		if(btnRight != null){
			btnRight.setOnClickListener(onClickRightMenu);
		}
	}
	
}
