// Stand-in for the SlidingMenu library's SlidingFragmentActivity (on ActionBarSherlock): the
// activity's content and its menus live in one SlidingMenu, set as the window's content with the
// first setContentView.
package com.slidingmenu.lib.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu slidingMenu;
	private boolean attached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResId) {
		slidingMenu.setContent(layoutResId);
		if (!attached) {
			attached = true;
			super.setContentView(slidingMenu);
		}
	}

	public void setBehindContentView(int layoutResId) {
		slidingMenu.setMenu(layoutResId);
	}

	public void toggle() {
		slidingMenu.toggle();
	}

	public void showContent() {
		slidingMenu.showContent();
	}
}
