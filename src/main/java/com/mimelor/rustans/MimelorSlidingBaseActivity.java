/*
 * Sets up the shared frame for sliding-menu screens. It builds an action bar whose custom view
 * holds left and right menu buttons, and a SlidingMenu with a left menu behind the content and a
 * right secondary menu, each filled with its menu fragment. A tap on either button hides the
 * keyboard, then toggles the left menu or shows and hides the right one; the home item also
 * toggles. Subclasses use mLeftMenuFrag and mRightMenuFrag after onCreate and can swap the bar's
 * logo for a text title.
 */
package com.mimelor.rustans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.mimelor.utils.Utils;

public class MimelorSlidingBaseActivity extends SlidingFragmentActivity implements View.OnClickListener{

	/**
	 * Set by the subclass constructor and applied in onCreate.
	 */
	private int mTitleRes;
	protected LeftMenuView mLeftMenuFrag;
	protected RightMenuView mRightMenuFrag;
	
	public MimelorSlidingBaseActivity(int titleRes) 
    {
        mTitleRes = titleRes;
    }
	
	/** Called when the activity is first created. */
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		
        // Window features are requested here, before any content view is set; subclasses call
        // setContentView only after this returns. From API 11 the platform action bar with overlay
        // is used; older versions get a fixed background color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        	requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
        	getSupportActionBar().hide();
        }
        else
        {
        	requestWindowFeature((long) Window.FEATURE_ACTION_BAR);
        	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_end_color)));
        }
        
        
        setTitle(mTitleRes);
        
		getSupportActionBar().show();
		getSupportActionBar().setDisplayShowTitleEnabled(false); // Title Visibility FALSE
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
    	sm.setShadowWidthRes(R.dimen.shadow_width);
    	sm.setShadowDrawable(R.drawable.shadow);
    	sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
    	sm.setFadeDegree(0.35f);
    	sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    	// LEFT_RIGHT enables both a primary menu and a secondary menu, matching the left and right
    	// frames attached below.
    	sm.setMode(SlidingMenu.LEFT_RIGHT);
    	
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        
    	LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated without a parent and kept in bar so that setActionBarRustansLogoVisibility can
    	// find the title views later.
    	bar = (RelativeLayout) inflator.inflate(R.layout.actionbar_custom_view, null);
		ImageButton btn = (ImageButton)bar.findViewById(R.id.actionbar_left_menu_btn);
		btn.setOnClickListener(this);
		
		btn = (ImageButton)bar.findViewById(R.id.actionbar_right_menu_btn);
		btn.setOnClickListener(this);
		
		getSupportActionBar().setCustomView(bar);
        
        setBehindContentView(R.layout.menu_frame_left); // left menu
        sm.setSecondaryMenu(R.layout.menu_frame_right); // right menu
        // Attach left and right menus
        if (savedInstanceState == null) {
            // On a fresh start the menu fragments are created and placed; commit() is
            // asynchronous, so they attach after this method. After a restore the fragment manager
            // has already re-added them, so only the references are looked up again.
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            
            mLeftMenuFrag = new LeftMenuView();
            t.replace(R.id.menu_frame_left, mLeftMenuFrag); 
            
            mRightMenuFrag = new RightMenuView();
            t.replace(R.id.menu_frame_right, mRightMenuFrag);
            
            t.commit();
        } else {
        	mLeftMenuFrag = (LeftMenuView)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame_left);
        	mRightMenuFrag = (RightMenuView)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame_right);
        }
        
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            // Returning true marks the home item as handled, so it does not reach the superclass.
            toggle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	protected RelativeLayout bar;
	
	@Override
	public void onClick(View v) 
	{
		// A tap on either button hides the soft keyboard before any menu moves.
		Utils.hideKeyboard(this);
		if(v.getId() == R.id.actionbar_left_menu_btn)
		{
			toggle();
		}
		else if(v.getId() == R.id.actionbar_right_menu_btn)
		{
			// The right button opens and closes the secondary menu, while toggle() handles the
			// left one.
			if(getSlidingMenu().isSecondaryMenuShowing())
    			getSlidingMenu().showContent();
    		else
    			getSlidingMenu().showSecondaryMenu();
		}
	}
	
	public void setActionBarRustansLogoVisibility(boolean isLogo)
	{
		// A null title keeps the text already shown when the logo is hidden.
		setActionBarRustansLogoVisibility(isLogo, null);
	}
	
	/**
	 * Does nothing until onCreate has inflated bar. Logo and title are switched with INVISIBLE, so
	 * each keeps its layout space.
	 */
	public void setActionBarRustansLogoVisibility(boolean isLogo, String title)
	{
		if(bar != null)
		{
			ImageView iv = (ImageView)bar.findViewById(R.id.actionBarTitleImageView);
			TextView tvTitle = (TextView)bar.findViewById(R.id.actionBarTitleTextView);
			if(isLogo)
			{
				iv.setVisibility(View.VISIBLE);
				tvTitle.setVisibility(View.INVISIBLE);
			}
			else
			{
				iv.setVisibility(View.INVISIBLE);
				tvTitle.setVisibility(View.VISIBLE);
				if(title != null)
				tvTitle.setText(title);
			}
		}
	}
}
