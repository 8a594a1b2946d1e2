/*
 * Sets up the action bar for the screens built on this activity. It requests the action-bar window
 * feature before setting the content view, then shows the bar with an empty title and an up arrow.
 * On each resume it refreshes the bar background and reports app activation to the Facebook event
 * logger.
 */
package com.mimelor.rustans;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.AppEventsLogger;
import com.mimelor.utils.Utils;

public class MimelorActivity extends SherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Honeycomb and later request the platform bar plus indeterminate progress; older releases
        // get the Sherlock bar with a fixed end-colour background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        }else{
        	requestWindowFeature((long) Window.FEATURE_ACTION_BAR);
        	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_end_color)));
        }
        getSupportActionBar().show();
        setContentView(R.layout.activity_mimelor_fragment);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        // Failures in the background refresh or event logging are printed and swallowed, so
        // super.onResume() is still reached.
        try {
			Utils.updateActionBarBackground(this, getSupportActionBar());
	        AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }


}
