/*
 * A navigation menu fragment with a search field above a fixed list of entries, each reported to a
 * listener set through setMenuClickListner. Pressing Enter in the search field clears the current
 * location and reports OFFERS with the typed query. Tapping a list row highlights it and reports
 * its MenuType and extra info. The list is rebuilt whenever the local broadcast
 * "BroadcastActiveCategoriesOrLocationsUpdated" arrives; init registers that receiver and
 * onDestroy unregisters it. The Enter handler calls the listener without a null check, so the
 * listener has to be set before the user can search.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimelor.rustans.Constants.MenuType;
import com.mimelor.utils.TypefacePlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class LeftMenuView extends Fragment implements AdapterView.OnItemClickListener{

	private ListView mListView;
	private LeftMenuListAdapter mAdapter;
	private AutoCompleteTextView searchTextView;

	private OnClickLeftMenuListner mlistner;


	/**
	 * Rebuilds the list on each update broadcast; any exception thrown by the rebuild is
	 * discarded, so a failed reload leaves the old list in place.
	 */
	private BroadcastReceiver mReloadLeftMenuReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try{
				reloadAdapter();
			} catch (Exception e) {}
		}
	};	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the root's layout_ attributes from left_menu are not
		// applied against the container.
		View rootView = inflater.inflate(R.layout.left_menu, null);
		return rootView;
	}

	/**
	 * Sends the exact action string that init's IntentFilter matches, so every registered
	 * LeftMenuView in this app rebuilds its list; LocalBroadcastManager keeps the broadcast inside
	 * the app.
	 */
	public static void BroadcastActiveCategoriesOrLocationsUpdated(Activity context)
	{
		Intent intent = new Intent("BroadcastActiveCategoriesOrLocationsUpdated");

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		// init runs here rather than in onCreateView because it relies on getView(), which is only
		// set once onCreateView has returned.
		init();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	public void setMenuClickListner (OnClickLeftMenuListner listner){
		mlistner = listner;
	}

	private void init()
	{
		if(getView() != null)
		{
			searchTextView = (AutoCompleteTextView) getView().findViewById(R.id.autoCompleteTextView1);
			searchTextView.setThreshold(1);
			searchTextView.setTypeface(TypefacePlus.getTypeface(getActivity(),getResources().getString(R.string.app_font_light)));

			searchTextView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// Acting only on ACTION_UP makes one Enter press fire once instead of once for
					// key down and again for key up; returning false lets the key continue to
					// default handling.
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
					{
						String query = searchTextView.getText().toString();
						// The text is read first and the field then cleared, so the query survives
						// while the box is emptied for the next search.
						searchTextView.setText(null);

						LocationSelectFragment.setCurrentLocation(getActivity(), null);

						mlistner.onClickLeftMenu(Constants.MenuType.OFFERS, query);
					}


					return false;
				}
			});

			mListView = (ListView)getView().findViewById(R.id.leftMenuListView);

			// Adds 100dp of empty space below the last entry. The footer is itself a list row, at
			// position 11, after the 11 menu entries, so taps on it also reach onItemClick.
			int footerHeight = Utils.convertDpToPixel(100, getActivity()); 

			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight);

			RelativeLayout fotterView = new RelativeLayout(getActivity());
			fotterView.setLayoutParams(layoutParams);

			mListView.addFooterView(fotterView);

			// The adapter is built before the receiver is registered, so a broadcast can never
			// find mListView without an adapter.
			reloadAdapter();

			// Register receiver
			IntentFilter intentFilter = new IntentFilter("BroadcastActiveCategoriesOrLocationsUpdated");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReloadLeftMenuReceiver, intentFilter);
		}
	}



	/**
	 * A fresh adapter starts with selectedIndex -1, so every reload drops the current highlight.
	 * If the list view is missing, mAdapter stays null, which is why clearSelection checks it.
	 */
	private void reloadAdapter()
	{
		mAdapter = null;

		if(mListView != null)
		{
			mAdapter = new LeftMenuListAdapter(getActivity(), R.layout.text_resource_cell_view);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		}

	}


	/**
	 * Four parallel lists indexed by list position describe each entry; all hold 11 items and
	 * getCount uses the title count. For example, position 2 gives "Promos", OFFERS, icon_promos
	 * and OFFERS as extra info. ArrayAdapter's own storage is left empty.
	 */
	class LeftMenuListAdapter extends ArrayAdapter<String>
	{
		private  int selectedIndex = -1;
		public ArrayList<String> objectTitles = new ArrayList( Arrays.asList( new String[] {"LATEST",
				"Featured", "Promos", "Brands", "Events","STORES","View on map",  "Concierge","Connect", "Contact", "FAQs"})); 
		
		
		
				/**
				 * SETTINGS_HEADER at positions 0 and 5 turns "LATEST" and "STORES" into
				 * non-selectable group headings.
				 */
				private ArrayList<MenuType> objectTypes = new ArrayList(Arrays.asList(new MenuType[] {MenuType.SETTINGS_HEADER,
					MenuType.FEATURED ,MenuType.OFFERS, MenuType.STORE_DIRECTORY,MenuType.WHATS_ON,MenuType.SETTINGS_HEADER,MenuType.VIEW_ON_MAP, MenuType.CONCIERGE, MenuType.CONNECT_WITH_US, MenuType.CONTACT_US, MenuType.FAQS}));
		/**
		 * 0 marks the two header positions, which are drawn without an icon.
		 */
		private ArrayList<Integer> objectDrawableRes = new ArrayList( Arrays.asList( new Integer[] {0,
				R.drawable.icon_featured, R.drawable.icon_promos, R.drawable.icon_brands, R.drawable.icon_events,0,R.drawable.icon_view_in_map, R.drawable.icon_concierge, R.drawable.icon_connect_with_us, R.drawable.icon_contact_us, R.drawable.icon_faqs}));
		/**
		 * Values handed to the listener as extraInfo; here they repeat objectTypes entry for
		 * entry.
		 */
		private ArrayList<Object> objectInfos = new ArrayList( Arrays.asList( new MenuType[] {MenuType.SETTINGS_HEADER,
				MenuType.FEATURED ,MenuType.OFFERS, MenuType.STORE_DIRECTORY,MenuType.WHATS_ON,MenuType.SETTINGS_HEADER,MenuType.VIEW_ON_MAP,MenuType.CONCIERGE, MenuType.CONNECT_WITH_US, MenuType.CONTACT_US, MenuType.FAQS}));

		/**
		 * Must equal the number of distinct values getItemViewType returns: 0, 1 and 2.
		 */
		private int uniqueTypesCount = 3;
		private int objectsCount;

		public LeftMenuListAdapter(Context context, int resource) 
		{
			super(context, resource);
			objectsCount = objectTitles.size();
		}

		/**
		 * Out-of-range indices, including -1 and the footer's 11, clear the highlight. Header
		 * indices are ignored, so tapping "STORES" at 5 keeps the previous highlight.
		 */
		public void setSelectedIndex(int index)
		{
			if(objectTypes == null || index >= objectTypes.size() || index < 0){
				selectedIndex = -1;
				notifyDataSetChanged();
			}
			else if((objectTypes.get(index) != MenuType.SELECT_A_MALL) && (objectTypes.get(index) != MenuType.SETTINGS_HEADER))
			{
				selectedIndex = index;
				notifyDataSetChanged();
			}
		}

		/**
		 * Returns null past the end, e.g. for the footer at position 11, which makes onItemClick
		 * do nothing.
		 */
		public MenuType getItemType(int index)
		{
			return (objectTypes == null || index >= objectTypes.size()) ? null : objectTypes.get(index);
		}

		public Object getItemInfo(int index)
		{
			return (objectInfos == null || index >= objectInfos.size()) ? null : objectInfos.get(index);
		}		

		/**
		 * Because getItemViewType separates headers from items, a recycled convertView always
		 * comes from a row of the same type. Header styling is therefore applied only when the
		 * view is first created, and reuse only resets the text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView viewObject;
			if(objectTypes.get(position) == MenuType.SELECT_A_MALL)
			{
				if (convertView == null) 
				{
					LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					viewObject =  (TextView) mLayoutInflater.inflate(R.layout.text_resource_cell_view, parent, false);

					viewObject.setBackgroundColor(getResources().getColor(R.color.asia_malls_general_bg));

					Drawable drawable = getResources().getDrawable(R.drawable.rightarrow);

					viewObject.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				} 
				else 
				{
					viewObject = (TextView) convertView;
				}
				viewObject.setText(objectTitles.get(position));
			}
			else if(objectTypes.get(position) == MenuType.SETTINGS_HEADER)
			{

				if (convertView == null) 
				{
					viewObject = new TextView(getActivity());
					viewObject.setTextColor(getResources().getColor(R.color.asia_malls_icon_text));
					viewObject.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					viewObject.setPadding(Utils.convertDpToPixel(15, getContext()), Utils.convertDpToPixel(3, getContext()), Utils.convertDpToPixel(15, getContext()), Utils.convertDpToPixel(3, getContext()));
					viewObject.setTextSize(15);
					Typeface tf = TypefacePlus.getTypeface(getActivity(),getResources().getString(R.string.app_font_light));
					viewObject.setTypeface(tf);				
					viewObject.setBackgroundColor(getResources().getColor(R.color.left_menu_group_color));
				} 
				else 
				{
					viewObject = (TextView) convertView;
				}
				viewObject.setText(objectTitles.get(position));

			}
			else if(getItemViewType(position) == 0)
			{

				if (convertView == null) 
				{
					LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					viewObject =  (TextView) mLayoutInflater.inflate(R.layout.text_resource_cell_view, parent, false);

					viewObject.setBackgroundColor(getResources().getColor(R.color.left_menu_group_color));

					Drawable drawable = getResources().getDrawable(R.drawable.rightarrow);

					viewObject.setCompoundDrawables(null, null, drawable, null);
				} 
				else 
				{
					viewObject = (TextView) convertView;
				}
				viewObject.setText(objectTitles.get(position));
			}
			else
			{
				if(convertView == null )
				{
					LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					viewObject = (TextView) mLayoutInflater.inflate(R.layout.text_resource_cell_view, parent, false);
				}
				else
				{
					viewObject = (TextView) convertView;
				}

				viewObject.setText(objectTitles.get(position));

				// Every non-header entry holds a real drawable id, so this branch places the icon
				// on the left with a 10dp gap.
				if(objectDrawableRes.get(position) != -1)
				{
					viewObject.setCompoundDrawablesWithIntrinsicBounds(objectDrawableRes.get(position), 0, 0, 0);
					viewObject.setCompoundDrawablePadding(Utils.convertDpToPixel(10, getActivity()));
				}

				// The background is set on every bind, in both cases, because a recycled row may
				// still carry the highlight of the position it last showed.
				if(selectedIndex == position)
				{
					viewObject.setBackgroundColor(getResources().getColor(R.color.asia_malls_listing_selected_bg));
				}
				else
				{
					viewObject.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
			}

			return viewObject;
		}

		@Override
		public int getCount() 
		{
			return objectsCount;
		}

		@Override
		public int getItemViewType(int position) {

			MenuType type = (MenuType) objectTypes.get(position);	    	
			// Position 0 ("LATEST") maps to 1 and position 2 ("Promos") to 2; no entry currently
			// yields 0.
			return (type == MenuType.SELECT_A_MALL) ? 0 : ((type == MenuType.SETTINGS_HEADER) ? 1 : 2);
		}

		@Override
		public int getViewTypeCount() {
			// Count of different layout views
			return uniqueTypesCount;
		}
	};	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Selection is updated before the type lookup. A header tap is dropped by both the
		// selection update and the check below, so the listener never sees a header.
		mAdapter.setSelectedIndex(position);

		MenuType type = mAdapter.getItemType(position);

		if(type != null)
		{

			if(type == MenuType.MY_COUPONS)
			{
				LocationSelectFragment.setCurrentLocation(getActivity(), null);
			}

			if((type != MenuType.SELECT_A_MALL) && (type != MenuType.SETTINGS_HEADER))
			{
				if(mlistner != null){
					System.gc();
					mlistner.onClickLeftMenu(type, mAdapter.getItemInfo(position));
				}
			}
		}
	}


	/**
	 * Passes -1, which setSelectedIndex treats as out of range, removing the highlight without
	 * notifying the listener.
	 */
	public void clearSelection(){
		if(mAdapter != null){
			mAdapter.setSelectedIndex(-1);
		}
	}

	@Override
	public void onDestroy() 
	{
		// Pairs with the registration in init; the field is nulled afterwards so the receiver
		// cannot be reused.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReloadLeftMenuReceiver);
		mReloadLeftMenuReceiver = null;

		super.onDestroy();
	}	

	/**
	 * extraInfo is the row's objectInfos value for list taps and the query String for searches.
	 */
	interface OnClickLeftMenuListner{
		public void onClickLeftMenu(MenuType type, Object extraInfo);

	}
}
