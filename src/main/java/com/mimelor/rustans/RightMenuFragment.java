/*
 * Shows the app's right-side menu as a list and turns each tap into a local broadcast instead of
 * acting on it directly. The inner adapter keeps three parallel lists (titles, menu types and icon
 * resources) indexed by row position, plus the selected row used for highlighting. A tap first
 * updates the selection, then closes the sliding menu, shows an alert, or sends a select-location
 * or menu-click broadcast through the static helpers. A receiver for log-in/out messages is
 * registered in init and removed in onDestroy; it redraws the rows so the sign-in title and the
 * sign-out row follow the session.
 */
package com.mimelor.rustans;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimelor.SClientManager;
import com.mimelor.model.SLocation;
import com.mimelor.rustans.Constants.MenuType;
import com.mimelor.utils.TypefacePlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class RightMenuFragment extends Fragment 
{	
	/**
	 * Null until init runs; refresh, getSelectedItemType and clearSelection check for null, so
	 * they can be called before onActivityCreated without failing.
	 */
	private RighMenuListAdapter mAdapter;
	private ListView mListView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return  inflater.inflate(R.layout.right_menu_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		// init needs getView(), which is non-null here because onCreateView has already returned
		// the inflated layout.
		init();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	
	private void init()
	{	
		mListView = (ListView) getView().findViewById(R.id.rightMenuListView);
        mAdapter = new RighMenuListAdapter(getActivity(), R.layout.text_resource_cell_view);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The selection is set before the type is checked, so the highlight moves even
				// when the tap ends in an alert, a toast or the login shortcut; header rows are
				// ignored by setSelectedIndex.
				mAdapter.setSelectedIndex(position);
				MenuType type = mAdapter.getItemType(position);
				if(type != null)
				{
					// While the home activity shows its login fragment, every menu tap only closes
					// the sliding menu to reveal that content.
					if(getActivity() instanceof MimelorHomeActivity && ((MimelorHomeActivity)getActivity()).isShowLoginFragment())
					{
						((MimelorHomeActivity)getActivity()).getSlidingMenu().showContent();
					}
					else if(type == MenuType.STORE_FINDER && !Utils.isNetworkAvailable(getActivity()))
					{
						Utils.showNoInternetAlert(getActivity());
					}
					else if(type == MenuType.SELECT_A_MALL)
					{
						// A null pending type tells RightMenuView to open the location page with
						// no request attached.
						BroadcastOnSelectLocation(getActivity(), null);
					} 
					else if(type == MenuType.SETTINGS_HEADER)
					{
						// Section header rows are not clickable
					}
					else
					{
						// These three entries need a chosen location; when the stored id is null
						// or -1, the user gets a toast, the tapped type goes along as the pending
						// request in the select-location broadcast, and no click broadcast is
						// sent.
						if(type == MenuType.STORE_FINDER || type == MenuType.CONNECT_WITH_US || type == MenuType.CONCIERGE)
						{
							Integer lid = LocationSelectFragment.getCurrentLocationId(getActivity());
							if(lid == null || lid == -1)
							{
								Toast.makeText(getActivity(), Constants.Defaults.SELECT_LOCATION_MSG.getValue(getActivity()), Toast.LENGTH_LONG).show();
								BroadcastOnSelectLocation(getActivity(), type);
								return;
							}
						}
						
						System.gc();
						// objectId is always null for taps from this menu; listeners for this
						// action decide what to show.
						BroadcastOnClickRightMenuListner(getActivity(), type, null);
					}
				}
			}
		});
        
        // Registered on each init call and removed only in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoginOutReceiver, new IntentFilter("LOG_IN_OUT_MESSAGE"));
	}

	/**
	 * Redraws the list on login or logout so getCount and the SIGN_IN title are evaluated again
	 * against the new session state; it does nothing before the adapter exists.
	 */
	private BroadcastReceiver mLoginOutReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();
				
				Utils.callFacebookLogout(getActivity());
			}
		}
	};

	public void refresh()
	{
		if(mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Null when the adapter doesn't exist yet or when no row is selected.
	 */
	public MenuType getSelectedItemType()
	{
		return mAdapter != null ? mAdapter.getSelectedItemType() : null;
	}
	
	/**
	 * Rows come from the parallel lists, not from ArrayAdapter's own item list, which stays empty
	 * because no items are passed to super; position i in each list describes the same row.
	 */
	class RighMenuListAdapter extends ArrayAdapter<String> 
    {	
    	/**
    	 * -1 means no row is selected.
    	 */
    	private int selectedIndex = -1;
    	private int objectsCount, uniqueTypesCount;
    	/**
    	 * Order matters: getCount hides the last entry when signed out, so "Sign out" must stay
    	 * last, and all three lists must keep the same length and order.
    	 */
    	private ArrayList<String> objectTitles = new ArrayList<String>(Arrays.asList(new String[] {"MY RUSTAN'S", "Sign In", "My Bag", "Settings", "Sign out"}));
    	private ArrayList<MenuType> objectTypes = new ArrayList<MenuType>(Arrays.asList(new MenuType[] {MenuType.SETTINGS_HEADER, MenuType.SIGN_IN, MenuType.MY_COUPONS, MenuType.SETTINGS, MenuType.SIGN_OUT}));
    	/**
    	 * -1 marks a row without an icon; getView sets no drawable for it.
    	 */
    	private ArrayList<Integer> objectDrawableRes = new ArrayList<Integer>(Arrays.asList(new Integer[] {-1, R.drawable.icon_sign_in, R.drawable.icon_my_bag, R.drawable.icon_settings, R.drawable.icon_sign_out}));
    	public RighMenuListAdapter(Context context, int textViewResourceId) 
    	{
			super(context, textViewResourceId);
			// Must equal the number of distinct values getItemViewType returns (0, 1 and 2), or
			// recycled views could be handed to the wrong kind of row.
			uniqueTypesCount = 3;
			objectsCount = objectTitles.size();
		}
    	
    	/**
    	 * Header and select-a-mall rows leave the previous selection untouched, while any
    	 * out-of-range index, including -1 from clearSelection, clears it. For example, index 2
    	 * (My Bag) highlights that row, and index 0 (the header) changes nothing.
    	 */
    	public void setSelectedIndex(int index)
    	{
    		if(objectTypes != null && index < objectTypes.size() && index >= 0)
    		{
    			if(objectTypes.get(index) == MenuType.SELECT_A_MALL || objectTypes.get(index) == MenuType.SETTINGS_HEADER)
    				return;
    			
        		selectedIndex = index;
        		notifyDataSetChanged();
    		}
    		else
    		{
    			selectedIndex = -1;
        		notifyDataSetChanged();
    		}
    	}
    	
    	/**
    	 * Returns null past the end of the list; positions from the ListView are never negative.
    	 */
    	public MenuType getItemType(int index)
    	{
    		return objectTypes != null && index < objectTypes.size() ? objectTypes.get(index) : null;
    	}

    	public MenuType getSelectedItemType()
		{
			// The test is > 0, so index 0 yields null as well as -1; index 0 is the header, which
			// setSelectedIndex never stores.
			if(objectTypes != null && selectedIndex < objectTypes.size() && selectedIndex > 0)
			{
				return objectTypes.get(selectedIndex);
			}
			
			return null;
		}
		
		@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		View v = null;
    		// Each branch creates a view only when convertView is null and otherwise reuses it,
    		// relying on getItemViewType so the ListView hands back only a view of the same kind.
    		MenuType type = objectTypes.get(position);
    		if(type == MenuType.SELECT_A_MALL)
    		{
    			if (convertView == null) 
    			{
	    			LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			v = (TextView) vi.inflate(R.layout.text_resource_cell_view, parent, false);
	    			v.setBackgroundColor(getResources().getColor(R.color.asia_malls_general_bg));
					Drawable drawable = getResources().getDrawable(R.drawable.rightarrow);			
					((TextView)v).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    			}
    			else
    			{
    				v = convertView;
    			}
    			
    			// Shows the current location's name in upper case, or the list title when no
    			// location is set.
    			SLocation l = LocationSelectFragment.getCurrentLocation(getActivity());
    			if(l == null)
    			{
    				((TextView)v).setText(objectTitles.get(position));
    			}
    			else
    			{
    				((TextView)v).setText(l.getName().toUpperCase(Locale.getDefault()));
    			}
    		}
    		else if(type == MenuType.SETTINGS_HEADER)
    		{
    			if (convertView == null) 
    			{
	    			// Header rows are built in code rather than inflated, with 15dp side padding,
	    			// 3dp top and bottom padding, text size 15 and the light app font.
	    			v = new TextView(getActivity());
	    			((TextView)v).setTextColor(getResources().getColor(R.color.asia_malls_icon_text));
	    			v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
	    			int padding = Utils.convertDpToPixel(15, getContext());
	    			v.setPadding(padding, Utils.convertDpToPixel(3, getContext()), padding, Utils.convertDpToPixel(3, getContext()));
					((TextView)v).setTextSize(15);
					Typeface tf = TypefacePlus.getTypeface(getActivity(), getResources().getString(R.string.app_font_light));
	    			((TextView)v).setTypeface(tf);
	    			v.setBackgroundColor(getResources().getColor(R.color.left_menu_group_color));
    			}
    			else
    			{
    				v = convertView;
    			}
    			
				((TextView)v).setText(objectTitles.get(position));
    		}
    		else if (getItemViewType(position) == 0)
    		{
    			if (convertView != null) 
    			{
    				v = convertView;
    			}
    			else
    			{
	    			LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			v = (TextView) vi.inflate(R.layout.text_resource_cell_view, parent, false);
	    			v.setBackgroundColor(getResources().getColor(R.color.asia_malls_general_bg));
	    			
					Drawable drawable = getResources().getDrawable(R.drawable.rightarrow);			
					((TextView)v).setCompoundDrawables(null, null, drawable, null);
    			}

    			((TextView)v).setText(objectTitles.get(position));
    		}
    		else
    		{
    			if (convertView == null) 
    			{
	    			LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			v = (TextView) vi.inflate(R.layout.text_resource_cell_view, parent, false);
    			}
    			else 
    			{
    				v = convertView;
    			}
    			
    			// When signed in, the sign-in row shows the user's full name instead of "Sign In".
    			if(type == MenuType.SIGN_IN && SClientManager.getInstance().isSignedIn(getActivity()))
    			{
    				((TextView)v).setText(SClientManager.getInstance().getFullName(getActivity()));
    			}
    			else
    			{
    				((TextView)v).setText(objectTitles.get(position));
    			}
    			
    			// For example, My Bag at position 2 gets icon_my_bag on the left with 10dp
    			// padding.
    			if(objectDrawableRes.get(position) != -1)
    			{
    				((TextView)v).setCompoundDrawablesWithIntrinsicBounds(objectDrawableRes.get(position), 0, 0, 0);
    				((TextView)v).setCompoundDrawablePadding(Utils.convertDpToPixel(10, getActivity()));
    			}
    			
    			// Both colours are set on every call because a recycled view may still carry the
    			// highlight of the row it showed before.
    			if(selectedIndex == position)
    			{
    				((TextView)v).setBackgroundColor(getResources().getColor(R.color.asia_malls_listing_selected_bg));
    			}
    			else
    			{
    				((TextView)v).setBackgroundColor(getResources().getColor(R.color.transparent));
    			}
    		}

    		return v;
    	}

		// The last item (sign out) is only shown while signed in
		@Override
		public int getCount() 
		{
			// With the five entries this gives 5 rows when signed in and 4 otherwise.
			return SClientManager.getInstance().isSignedIn(getActivity()) ? objectsCount : objectsCount - 1;
		}
		
		@Override
		public int getItemViewType(int position) 
		{
			MenuType type = objectTypes.get(position);
			// SELECT_A_MALL maps to 0, the header to 1 and every other type to 2.
			return type == MenuType.SELECT_A_MALL ? 0 : type == MenuType.SETTINGS_HEADER ? 1 : 2;
		}
		
		@Override
		public int getViewTypeCount() 
		{
			return uniqueTypesCount;
		}	
    }
	
	public void clearSelection() 
	{
		if(mAdapter != null)
		{
			// -1 takes setSelectedIndex's out-of-range path, which resets the selection and
			// redraws the list.
			mAdapter.setSelectedIndex(-1);
		}
	}
	
	/**
	 * The action RightMenuView registers for in onResume.
	 */
	public static final String BroadcastOnSelectLocationAaction = "OnSelectLocationListner.onSelectLocation()";
	public static void BroadcastOnSelectLocation(Activity activity, MenuType pendingRequestType)
	{
		Intent intent = new Intent(RightMenuFragment.BroadcastOnSelectLocationAaction);
		if(pendingRequestType != null)
		{
			// Stored under "pendingMenuType", the key RightMenuView's receiver reads with
			// MenuType.detachFrom, so both sides must change together.
			pendingRequestType.attachTo(intent, "pendingMenuType");
		}
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	public static final String BroadcastOnClickRightMenuListner = "OnClickRightMenuListner";
	public static void BroadcastOnClickRightMenuListner(Activity activity, MenuType itemType, Integer objectId)
	{
		Intent intent = new Intent(RightMenuFragment.BroadcastOnClickRightMenuListner);
		if(itemType != null)
		{
			// The menu type goes under "RM" and the optional object id under "objectId".
			itemType.attachTo(intent, "RM");
		}
		if(objectId != null)
		{
			intent.putExtra("objectId", objectId);
		}
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy()
	{
		// Pairs with the registration made in init.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLoginOutReceiver);
		mLoginOutReceiver = null;
		super.onDestroy();
	}
}
