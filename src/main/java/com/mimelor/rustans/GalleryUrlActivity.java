/*
 * Shows a swipeable full-screen gallery of remote images. It reads a URL array and an optional
 * title from intent extras and feeds the URLs to a UrlPagerAdapter on a GalleryViewPager. The
 * activity finishes straight away when no URLs arrive. Window features are requested before the
 * layout is set, the action bar is styled, and the home/up button closes the gallery.
 */
package com.mimelor.rustans;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

public class GalleryUrlActivity extends SherlockActivity {

    private GalleryViewPager mViewPager;

    public static final String TITLE_PARAM_KEY = "TITLE_PARAM_KEY";
    public static final String URLS_LIST_PARAM_KEY = "URLS_LIST_PARAM_KEY";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below, or Android throws when
        // the feature request happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            this.requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        } else {
            this.requestWindowFeature((long) Window.FEATURE_ACTION_BAR);
            // Before Honeycomb, the Sherlock action bar gets its solid background colour from a
            // resource here.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_end_color)));
        }

         try {
             // Fall back to the ActionBarSherlock title view when the platform one is absent
             int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
             if (actionBarTitleId == 0) {
                 actionBarTitleId = R.id.abs__action_bar_title;
             }
             // The layout is not set yet at this point, so the view may not be found. The
             // resulting exception is caught, and the title then keeps its default colour.
             TextView acTitleTextView = (TextView) findViewById(actionBarTitleId);
             acTitleTextView.setTextColor(getResources().getColor(R.color.white));
         } catch (Exception e) {
         
         }
        getSupportActionBar().show();
		setContentView(R.layout.activity_gallery);
        // The title stays blank unless a title extra is supplied.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String[] urls = null;
        String title = null;
        
        if(getIntent() != null && getIntent().getExtras() != null){
	        urls = getIntent().getExtras().getStringArray(URLS_LIST_PARAM_KEY);
	        title = getIntent().getExtras().getString(TITLE_PARAM_KEY);
        }

        if( title != null){
        	getSupportActionBar().setTitle(title);
        }
        
        // A null or empty array finishes the activity and returns before any adapter is built, so
        // the pager is never given an empty list.
        if(urls == null || urls.length <=0){
        	finish();
        	return;
        }
        
        List<String> items = new ArrayList<String>();
        Collections.addAll(items, urls);
        
         UrlPagerAdapter adapter = new UrlPagerAdapter(this, items);
         mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
         // Keeps up to three pages on each side of the current one loaded, so nearby images stay
         // ready while swiping.
         mViewPager.setOffscreenPageLimit(3);
         mViewPager.setAdapter(adapter);
    }

	@Override
	protected void onResume() {
		// The action bar background is refreshed on every resume, not only when the activity is
		// created.
		Utils.updateActionBarBackground(this, getSupportActionBar());
		super.onResume();
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		// This is the up affordance enabled in onCreate, and here it simply closes the gallery.
		case android.R.id.home:
			finish();
			return true;

		default: 
			return super.onOptionsItemSelected(item);
		}
    }
}
