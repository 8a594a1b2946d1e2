/*
 * Lists categories to pick from, reading its options from the host activity's intent: an optional
 * title, an active-only flag, a location filter and a preselected category id. init runs in
 * onActivityCreated once the view exists; reloadAdapter fetches categories from SClientManager,
 * sorts them by name, puts "All Categories" at row 0 and highlights the preselected row. A tap
 * highlights that row and, when the intent asks to close after a result, returns the chosen id in
 * CATEGORY_ID, with 0 meaning all categories, as RESULT_OK and finishes the activity.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.model.SCategory;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CategorySelectFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Public, static and not final, so any code can reassign this value.
	 */
	public static int CATEGORY_SELECT_REQUEST_CODE = 1422;

	class CategoryAdapter extends ArrayAdapter<String> {

		/**
		 * -1 means no row is highlighted; reloadAdapter always replaces it with 0 or more.
		 */
		private int selectedIndex = -1;

		public CategoryAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public void setSelectedIndex(int _selectedIndex) {
			selectedIndex = _selectedIndex;
			// Redrawing the list is what moves the highlight off the previously selected row.
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			// Rows are recycled, so the background is set in both cases; otherwise a reused row
			// would keep the selected colour.
			view.setBackgroundColor(getResources().getColor(position == selectedIndex ? R.color.asia_malls_listing_selected_bg : R.color.transparent));

			if (view instanceof TextView) {
				((TextView) view).setTextColor(getActivity().getResources().getColor(R.color.asia_malls_text_color));
			}

			return view;
		}

	}

	private ListView mListView;
	private ArrayList<SCategory> mCategories;
	private CategoryAdapter mAdapter;

	private Integer locationId;
	private Integer selectedCategoryId;
	private boolean isActiveCategories;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.location_select_fragment, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		init();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void init() {

		// Any failure while setting the title is ignored, so a host that is not a MimelorActivity
		// still gets the list.
		try {
			// If Intent contains flag INTENT_PARAM_SHOW_TITLE, then show title for the Fragment View
			if (getActivity().getIntent().getExtras() != null
					&& getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_SHOW_TITLE")) {
				MimelorActivity mimelorActivity = (MimelorActivity)getActivity();
				mimelorActivity.getSupportActionBar().setTitle("Select a Category");
				getActivity().setTitle("Select a Category");

			}
		} catch (Exception e) {

		}

		isActiveCategories = false;
		if (getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_ACTIVE_CATEGORIES")) {
			// The key is known to exist here, so the default of true only applies when its value
			// is not a boolean.
			isActiveCategories = getActivity().getIntent().getBooleanExtra("INTENT_PARAM_ACTIVE_CATEGORIES", true);
		}

		// 0 means no location filter, which reloadAdapter treats the same as null.
		locationId = 0;
		if (getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().containsKey("LOCATION_ID")) {
			locationId = getActivity().getIntent().getIntExtra("LOCATION_ID", 0);
		}

		selectedCategoryId = 0;
		if (getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().containsKey("CATEGORY_ID")) {
			selectedCategoryId = getActivity().getIntent().getIntExtra("CATEGORY_ID", 0);
		}

		// getView() is set because onCreateView has already returned the inflated layout by the
		// time onActivityCreated runs.
		mListView = (ListView) getView().findViewById(R.id.locationsListView);

		((LinearLayout) getView().findViewById(R.id.wrapper)).setBackgroundColor(Color.WHITE);

		reloadAdapter();
	}

	private void reloadAdapter() {

		if (mAdapter != null) {
			mAdapter = null;
		}

		if (mListView != null) {
			ArrayList<String> categoryNames = new ArrayList<String>();

			// Four cases: without a location, all categories or only active ones are fetched; with
			// a location, the same two queries are filtered by it.
			if (locationId == null || locationId == 0) {
				if (isActiveCategories) {
					mCategories = SClientManager.getInstance().getAllActiveCategories(getActivity());
				} else {
					mCategories = SClientManager.getInstance().getCategories(getActivity(), null);
				}
			} else {
				if (isActiveCategories) {
					mCategories = SClientManager.getInstance().getAllActiveCategories(getActivity(), locationId);
				} else {
					mCategories = SClientManager.getInstance().getCategories(getActivity(), locationId);
				}
			}

			if (mCategories != null) {
				// If a name is null the exception is swallowed and the pair compares as equal, so
				// the sort keeps going.
				Collections.sort(mCategories, new Comparator<SCategory>() {

					@Override
					public int compare(SCategory lhs, SCategory rhs) {
						int ret = 0;
						try {
							ret = lhs.getName().compareTo(rhs.getName());
						} catch (Exception e) {

						}
						return ret;
					}
				});
			}

			categoryNames.add("All Categories");
			int selectedIndex = -1;
			// Category i is shown at row i + 1 because row 0 is "All Categories"; e.g. a matching
			// category at sorted index 2 gives selectedIndex 3. If several match, the last one
			// wins.
			for (int i = 0; mCategories != null && i < mCategories.size(); i++) {
				SCategory cat = mCategories.get(i);
				categoryNames.add(cat.getName());
				if (cat.getId() == selectedCategoryId) {
					selectedIndex = i + 1;
				}
			}
			// No match, including a selected id of 0, falls back to highlighting "All Categories".
			if (selectedIndex == -1)
				selectedIndex = 0;

			mAdapter = new CategoryAdapter(getActivity(), R.layout.location_cell_view, R.id.locationCellTextView, categoryNames);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);

			mAdapter.setSelectedIndex(selectedIndex);

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

		mAdapter.setSelectedIndex(index);

		if (getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")) {

			int categoryId = 0;
			// Row 0 keeps categoryId 0; any other row maps back to mCategories at index - 1, e.g.
			// row 3 gives index 2.
			if (index != 0 && index <= mCategories.size() && index >= 0) {
				SCategory summarizedCategory = mCategories.get(index - 1);
				categoryId = summarizedCategory.getId();
			}

			// The activity's own intent is reused as the result, so its incoming extras go back
			// along with CATEGORY_ID.
			Intent intent = getActivity().getIntent();
			intent.putExtra("CATEGORY_ID", categoryId);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}
}
