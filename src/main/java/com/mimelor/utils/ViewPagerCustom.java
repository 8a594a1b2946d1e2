/*
 * While paging is disabled, both touch methods return false without calling ViewPager's handlers,
 * so swipes neither start a page change nor get consumed, and children still receive touches.
 */
package com.mimelor.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swipes can be turned off; setCurrentItem still moves it.
 */
public class ViewPagerCustom extends ViewPager
{
	/**
	 * Starts enabled, so the view behaves as a plain ViewPager until setPagingEnabled(false) is
	 * called.
	 */
	private boolean pagingEnabled = true;

	public ViewPagerCustom(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled)
	{
		pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return pagingEnabled && super.onTouchEvent(event);
	}
}
