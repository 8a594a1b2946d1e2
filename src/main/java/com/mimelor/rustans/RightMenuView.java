/*
 * Hosts the right menu as a two-page pager: page 0 is the menu list from RightMenuFragment and
 * page 1 is LocationSelectFragment. Pages are changed in code when a select-location broadcast
 * arrives. The receiver is registered in onResume and removed in onPause, so broadcasts sent while
 * paused are missed. The adapter keeps the two fragment fields pointing at the instances the pager
 * actually holds, and the lazy getters create a new fragment whenever a field is null.
 */
package com.mimelor.rustans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mimelor.rustans.Constants.MenuType;
import com.mimelor.utils.ViewPagerCustom;

public class RightMenuView extends Fragment 
{
	private ViewPagerCustom mViewPager;
	private RightMenuPageAdapter mPageAdapter;
	/**
	 * Initial instances; instantiateItem may replace them with fragments the manager restored from
	 * saved state.
	 */
	private RightMenuFragment mRightMenuFragment = new RightMenuFragment();
	private LocationSelectFragment mLocationSelectFragment = new LocationSelectFragment();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return  inflater.inflate(R.layout.right_menu, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		init();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns the current field, creating a new fragment only when it is null.
	 */
	private RightMenuFragment mRightMenuFragment() 
	{
		return (mRightMenuFragment == null ? (mRightMenuFragment = new RightMenuFragment()) : mRightMenuFragment);
	}
	
	private LocationSelectFragment mLocationSelectFragment() 
	{
		return (mLocationSelectFragment == null ? (mLocationSelectFragment = new LocationSelectFragment()) : mLocationSelectFragment);
	}

	private void init()
	{
		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.right_menu_pager);
		mViewPager.setPagingEnabled(false);
		// The child fragment manager makes both pages belong to this fragment.
		mPageAdapter = new RightMenuPageAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPageAdapter);
	}
	
	class RightMenuPageAdapter extends FragmentStatePagerAdapter 
    {
        public RightMenuPageAdapter(FragmentManager fm) 
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) 
        {
        	// Only 0 and 1 occur because getCount is 2; any other position yields null.
        	switch(arg0)
        	{
        		case 0:
        		{
        			return mRightMenuFragment();
        		}
        		case 1:
        		{
        			return mLocationSelectFragment();
        		}
        	}
			return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) 
        {
        	// A page the manager restored stands in for the field's own instance.
        	Object page = super.instantiateItem(container, position);
        	// Anything that is not the menu fragment is cast to LocationSelectFragment, which
        	// holds because the pager has only these two pages.
        	if (page instanceof RightMenuFragment)
        		mRightMenuFragment = (RightMenuFragment) page;
        	else
        		mLocationSelectFragment = (LocationSelectFragment) page;
        	return page;
        }

        @Override
        public int getCount() 
        {
            return 2;
        }
    }
	
	public void clearSelection()
	{
		if(mRightMenuFragment != null)
		{
			mRightMenuFragment.clearSelection();
		}
	}
	
	/**
	 * The menu type of the tap that triggered the location prompt; it is set only when a broadcast
	 * carries one and is left unchanged otherwise.
	 */
	private MenuType pendingRequestType = null;
	private BroadcastReceiver mOnSelectLocation = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try 
			{
				if(mViewPager != null)
				{
					// This local variable shadows the field, hence the RightMenuView.this
					// qualifier when it is stored.
					MenuType pendingRequestType = MenuType.detachFrom(intent, "pendingMenuType");
					if(pendingRequestType == null)
					{
						// Both branches refresh the location list, hand it the type currently
						// selected in the menu (null if none) and animate to page 1; they differ
						// only in storing the pending type.
						mLocationSelectFragment.refresh();
						mLocationSelectFragment().menuType = mRightMenuFragment().getSelectedItemType();
						mViewPager.setCurrentItem(1, true);
					}
					else
					{
						RightMenuView.this.pendingRequestType = pendingRequestType;
						mLocationSelectFragment.refresh();
						mLocationSelectFragment().menuType = mRightMenuFragment().getSelectedItemType();
						mViewPager.setCurrentItem(1, true);
					}
					
				}
			} 
			catch (Exception e)
			{
				// Any exception is printed and dropped so that it doesn't escape the receiver
				// callback.
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onResume() 
	{
		IntentFilter intentFilter = new IntentFilter(RightMenuFragment.BroadcastOnSelectLocationAaction);
		// Registered only while resumed; onPause removes it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnSelectLocation, intentFilter);
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnSelectLocation);
		super.onPause();
	}
}
