// Stand-in for the SlidingMenu library: a small working replacement that holds a content view and a
// left and a right menu view, and shows and hides the menus over the content.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout content, menu, secondaryMenu;
	private int touchModeAbove = TOUCHMODE_MARGIN;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		menu = new FrameLayout(context);
		secondaryMenu = new FrameLayout(context);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(secondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		showContent();
	}

	public void setContent(int layoutResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, content, true);
	}

	public void setMenu(int layoutResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, menu, true);
	}

	public void setSecondaryMenu(int layoutResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, secondaryMenu, true);
	}

	public void setBehindOffsetRes(int resId) {
		int offset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) menu.getLayoutParams()).rightMargin = offset;
		((LayoutParams) secondaryMenu.getLayoutParams()).leftMargin = offset;
	}

	/**
	 * Shadow, fade and mode setters do nothing here, so both menus exist whatever mode is set.
	 */
	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setMode(int mode) {
	}

	/**
	 * Only stored: this stub handles no swipes, so menus open only through the show and toggle
	 * calls.
	 */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	public void showMenu() {
		menu.setVisibility(VISIBLE);
		secondaryMenu.setVisibility(GONE);
	}

	public void showSecondaryMenu() {
		menu.setVisibility(GONE);
		secondaryMenu.setVisibility(VISIBLE);
	}

	public void showContent() {
		menu.setVisibility(GONE);
		secondaryMenu.setVisibility(GONE);
	}

	public void toggle() {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	/**
	 * True only for the left menu, unlike the library, where a showing secondary menu also counts.
	 */
	public boolean isMenuShowing() {
		return menu.getVisibility() == VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return secondaryMenu.getVisibility() == VISIBLE;
	}
}
