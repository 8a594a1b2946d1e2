/*
 * Shows an alphabetically indexed, searchable list of merchants or outlets, narrowed by a mall
 * spinner and a category spinner. loadContentInBackground loads merchants, categories and
 * locations and builds spinner adapters whose position 0 is an "All" entry, so spinner position
 * minus one indexes mCategories or mMalls. loadView attaches those adapters, or in campaign mode
 * (a CAMPAIGN_ID argument) hides the spinners and lists that campaign's outlets instead. A mall
 * choice rebuilds the category spinner for that mall, and a category choice re-queries merchants
 * or outlets. Every list shown passes through updateAdapter, which sorts it by name and builds a
 * fresh OutletListingAdappter, while the search box filters mMerchants by name or category names.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOutlet;
import com.mimelor.model.STag;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.rustans.MimelorViewFactory;
import com.mimelor.rustans.adapter.CustomSpinnerArrayAdapter;
import com.mimelor.rustans.views.SideBarView;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class StoreDirectoryFragment extends MimelorFragment implements AdapterView.OnItemSelectedListener {

	/**
	 * Categories behind the category spinner; the entry at index i is shown at spinner position i
	 * + 1. updateCategoriesFilter replaces it whenever the mall changes.
	 */
	ArrayList<SCategory> mCategories;
	/**
	 * Locations behind the mall spinner, with the same one-position offset after "All Stores".
	 */
	ArrayList<SLocation> mMalls;
	HashMap<String, ArrayList<SCampaign>> mCampaignsFilter;

	Spinner mSpinnerByMall;
	Spinner mSpinnerByCategory;
	/**
	 * Spinner positions worked out in loadContentInBackground and applied in loadView once the
	 * adapters are attached.
	 */
	protected int mInitialCategoryIndex;
	protected int mInitialLocationIndex;

	/**
	 * Built in loadContentInBackground but only attached to the spinners in loadView.
	 */
	protected ArrayAdapter<String> mCategoryAdapter;
	protected ArrayAdapter<String> mMallAdapter;

	private ImageButton searchBtn;

	ImageButton mStoreLocatorBtn;

	public StoreDirectoryFragment() {
		super(R.layout.store_directory);
	}

	/**
	 * Brings the mall spinner in line with the app's current location. It compares the current
	 * location id with the id at the spinner's selected position and changes the selection only
	 * when they differ. An id of 0, -1 or no location selects "All Stores"; otherwise it selects
	 * the first entry whose text equals the location's name. Example: the spinner is on position 0
	 * and the current id is -1, which becomes 0; lId is also 0, so nothing changes.
	 */
	@Override
	void onChangeLocation() {
		this.setTitle(LocationSelectFragment.getCurrentLocationTitle(getActivity()));

		try {
			int locId = LocationSelectFragment.getCurrentLocationId(getActivity());
			// -1 is folded into 0 so that "no location" equals the lId of 0 that "All Stores"
			// produces.
			if (locId == -1) {
				locId = 0;
			}

			int lId = 0;
			try {
				// At position 0 this calls get(-1), which throws, so lId stays 0; the same happens
				// when mMalls or the spinner is still null.
				lId = mMalls.get(mSpinnerByMall.getSelectedItemPosition() - 1).getId();
			} catch (Exception ee) {			}

			try {
				if (locId != lId) {
					SLocation location = LocationSelectFragment.getCurrentLocation(getActivity());
					if (mSpinnerByMall != null) {

						if (location == null || location.getId() == 0 || location.getId() == -1) {
							mSpinnerByMall.setSelection(0);
						} else {
							if (location != null) {

								SpinnerAdapter adapter = mSpinnerByMall.getAdapter();

								// Matching is by displayed name, and the first equal name wins. If
								// no name matches, the selection is left as it was.
								for (int i = 0; i < adapter.getCount(); i++) {

									String item = (String) adapter.getItem(i);
									if (item.equals(location.getName())) {
										mSpinnerByMall.setSelection(i);
										break;
									}
								}
							}
						}
					}
				}
			} catch (Exception aa) {
			}
		} catch (Exception ee) {
		}
	}

	/**
	 * Looks up the views and wires every listener, so it needs getView() to be non-null. The
	 * listeners read mMalls, mCategories and mFilteredMerchants, which are filled later by
	 * loadContentInBackground; the id lookups therefore catch exceptions and fall back to 0.
	 */
	@Override
	void initializeView() {

		
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		mListView = (ListView) getView().findViewById(R.id.directoryListingListView);
		// When this header exists it takes list position 0, which the item click handler corrects
		// for.
		mListHeader = ViewUtils.addImageToListViewHeader(getActivity(), mListView, ViewUtils.ListHearderType.Brands);
		sbLetterQuick = (SideBarView) getView().findViewById(R.id.sb_letter_quick);
		sbLetterQuick.setListView(mListView);
		mListView.setFastScrollEnabled(true);

		mSpinnerByCategory = (Spinner) getView().findViewById(R.id.byCategorySpinner);
		mSpinnerByMall = (Spinner) getView().findViewById(R.id.byRetailerSpinner);

		mInputSearch = (EditText) getView().findViewById(R.id.inputSearch);

		mStoreLocatorBtn = (ImageButton) getView().findViewById(R.id.storeLocatorBtn);
		mStoreLocatorBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle b = new Bundle();
				int lId = 0;
				try {
					lId = mMalls.get(mSpinnerByMall.getSelectedItemPosition() - 1).getId();
				} catch (Exception ee) {
				}

				// lId is 0 for "All Stores" or when there is no data, and in that case
				// StoreFinderFragment gets no LOCATION_ID.
				if (lId != 0) {
					b.putInt("LOCATION_ID", lId);
				}

				MimelorFragmentActivity.fireFragmentIntent(getActivity(), StoreFinderFragment.class, b);
			}
		});

		searchBtn = (ImageButton) getView().findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Works as a toggle. Hiding the box also clears its text, and that change runs the
				// TextWatcher below, which restores the full list.
				if (mInputSearch.getVisibility() == View.VISIBLE) {
					hideKeyboard();
					mInputSearch.setText("");
					mInputSearch.setVisibility(View.GONE);

					ViewUtils.showListHeader(mListHeader);
				} else {
					mInputSearch.setVisibility(View.VISIBLE);

					ViewUtils.hideListHeader(mListHeader);
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int realItemPosition;
				// The header shifts adapter positions by one. For example, a click at position 3
				// with a header reads mFilteredMerchants index 2.
				if (mListHeader == null) {
					realItemPosition = position;
				} else {
					realItemPosition = position - 1;
				}
				SMerchant m = null;
				SObject obj = mFilteredMerchants.get(realItemPosition);
				// The class must match exactly, so a subclass of SMerchant or SOutlet takes
				// neither branch, and the click does nothing.
				if (obj.getClass() == SMerchant.class) {
					m = (SMerchant) obj;
				} else if (obj.getClass() == SOutlet.class) {
					SOutlet outlet = (SOutlet) obj;
					// A tapped outlet opens its parent merchant's page.
					m = getClientDataManager().getMerchantById(getActivity(), outlet.getMerchantId());
				}
				if (m != null) {
					Bundle b = new Bundle(1);
					b.putInt("MERCHANT_ID", m.getId());
					MimelorFragmentActivity.fireFragmentIntent(getActivity(), MerchantFragment.class, b);
				}
			}
		});

		mInputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// When user changed the Text
				if (cs.toString().equals("")) {
					ViewUtils.showListHeader(mListHeader);
				} else {
					ViewUtils.hideListHeader(mListHeader);
				}

				// The list is cleared first. When nothing matches, or mMerchants is empty,
				// updateAdapter is skipped and the list stays empty.
				mListView.setAdapter(null);
				mAdapter = null;
				// Both sides are lowercased, so matching ignores case, and contains() matches
				// anywhere in the text, not only at the start. For example, "ar" matches "Bargain
				// Mart" by name, or any object whose category names contain "ar".
				String prefix = cs.toString().toLowerCase(Locale.getDefault());
				ArrayList<? extends SObject> values = new ArrayList<SObject>();
				if (prefix == null || prefix.length() == 0) {
					// The list is copied because updateAdapter sorts the list it receives in
					// place, and sorting it here would reorder mMerchants itself.
					ArrayList<? extends SObject> list = new ArrayList<SObject>(mMerchants);
					values = list;
				} else {
					ArrayList<? extends SObject> list = new ArrayList<SObject>(mMerchants);
					final ArrayList<SObject> nlist = new ArrayList<SObject>();
					int count = list.size();

					for (int i = 0; i < count; i++) {
						final SObject pkmn = list.get(i);
						String value = getName(pkmn).toLowerCase(Locale.getDefault());
						if (value.contains(prefix) || getAllCat(pkmn).contains(prefix)) {
							nlist.add(pkmn);
						}
					}
					values = nlist;
				}

				if (values != null && values.size() != 0) {
					// This unchecked cast holds because both branches build lists of SObject.
					updateAdapter((ArrayList<SObject>) values);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		Button spinnerByLocationBtn = (Button) getView().findViewById(R.id.byRetailerSpinnerBtn);
		spinnerByLocationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle b = new Bundle(1);
				b.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
				b.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
				// The result comes back through onActivityResult under
				// LOCATION_SELECT_REQUEST_CODE.
				MimelorFragmentActivity.fireFragmentIntentForResult(StoreDirectoryFragment.this, LocationSelectFragment.class, b,
						LocationSelectFragment.LOCATION_SELECT_REQUEST_CODE);

			}
		});

		Button spinnerByCategoryBtn = (Button) getView().findViewById(R.id.byCategorySpinnerBtn);
		spinnerByCategoryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle b = new Bundle(1);
				b.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
				b.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
				b.putBoolean("INTENT_PARAM_ACTIVE_CATEGORIES", false);

				// cId and lId stay 0 when the "All" entry is selected or the lists are not loaded
				// yet, so CategorySelectFragment always receives both keys.
				int cId = 0;
				try {
					cId = mCategories.get(mSpinnerByCategory.getSelectedItemPosition() - 1).getId();
				} catch (Exception ee) {
				}

				int lId = 0;
				try {
					lId = mMalls.get(mSpinnerByMall.getSelectedItemPosition() - 1).getId();
				} catch (Exception ee) {
				}

				b.putInt("CATEGORY_ID", cId);
				b.putInt("LOCATION_ID", lId);

				MimelorFragmentActivity.fireFragmentIntentForResult(StoreDirectoryFragment.this, CategorySelectFragment.class, b,
						CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE);

			}
		});

	}

	/**
	 * Applies selections returned by the category or location pickers by selecting the spinner
	 * entry whose name matches. Category results use the id from the result intent, while location
	 * results re-read the current location from LocationSelectFragment. Results with other request
	 * codes, or that are not RESULT_OK, go straight to super. Once a spinner moves to a new
	 * position, its item-selected listener reloads the list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			try {
				// A missing extra gives 0, which resets the spinner to "All Categories". A null
				// intent throws here, the exception is caught, and the selection is left
				// unchanged.
				int cId = data.getIntExtra("CATEGORY_ID", 0);

				SCategory category = getClientDataManager().getCategoryById(getActivity(), cId);

				if (mSpinnerByCategory != null) {

					if (category == null || cId == 0 || cId == -1) {
						mSpinnerByCategory.setSelection(0);
					} else {
						if (category != null) {

							SpinnerAdapter adapter = mSpinnerByCategory.getAdapter();

							// The spinner may hold the mall-filtered list built by
							// updateCategoriesFilter. A category that is not in that list matches
							// no entry, and the selection stays as it was.
							for (int i = 0; i < adapter.getCount(); i++) {

								String item = (String) adapter.getItem(i);
								if (item.equals(category.getName())) {
									mSpinnerByCategory.setSelection(i);
									break;
								}
							}
						}
					}
				}
			} catch (Exception ee) {

			}
		} else if (requestCode == LocationSelectFragment.LOCATION_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

			try {
				// The location is read from LocationSelectFragment's stored current location, not
				// from the returned intent.
				SLocation location = LocationSelectFragment.getCurrentLocation(getActivity());
				Utils.broadcastLoginStateChanged(getActivity());
				if (mSpinnerByMall != null) {

					if (location == null || location.getId() == 0 || location.getId() == -1) {
						mSpinnerByMall.setSelection(0);
					} else {
						if (location != null) {

							SpinnerAdapter adapter = mSpinnerByMall.getAdapter();

							for (int i = 0; i < adapter.getCount(); i++) {

								String item = (String) adapter.getItem(i);
								if (item.equals(location.getName())) {
									mSpinnerByMall.setSelection(i);
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * INVISIBLE hides the content but keeps its space in the layout, unlike GONE.
	 */
	@Override
	void setViewVisible(boolean visible) {
		if (getView() != null) {
			if (visible) {
				getView().setVisibility(View.VISIBLE);
			} else {
				getView().setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	/**
	 * Only loads data and builds the adapters; attaching them to the views is left to loadView. An
	 * exception is printed and stops the method, so fields later in the sequence keep their
	 * earlier values.
	 */
	@Override
	void loadContentInBackground() {
		try {
			mFilteredMerchants = null;
			mMerchants = getClientDataManager().getAllMerchants(getActivity());
			if (mMerchants != null) {
				// Starts as the full merchant list, or stays null when no merchant list is
				// returned.
				mFilteredMerchants = new ArrayList<SObject>(mMerchants);
			}

			mCategories = getClientDataManager().getAllCategories(getActivity());
			mMalls = getClientDataManager().getAllLocations(getActivity());

			// categoryId is null, so the check below never matches and the first category
			// selection is always position 0, "All Categories".
			Integer categoryId = null;

			mInitialCategoryIndex = 0;

			ArrayList<String> categoryNames = new ArrayList<String>(mCategories.size() + 1);
			categoryNames.add("All Categories");

			for (int i = 0; i < mCategories.size(); i++) {
				SCategory c = mCategories.get(i);
				categoryNames.add(c.getName());

				if (categoryId != null && c.getId() == categoryId) {
					mInitialCategoryIndex = i + 1;
				}
			}

			mCategoryAdapter = new CustomSpinnerArrayAdapter(getActivity(), R.layout.text_resource_cell_view, categoryNames, getString(R.string.by_Categories));
			mCategoryAdapter.setDropDownViewResource(R.layout.text_resource_cell_view);

			ArrayList<String> mallNames = new ArrayList<String>(mMalls.size() + 1);
			mallNames.add("All Stores");
			Integer locationId = LocationSelectFragment.getCurrentLocationId(getActivity());

			mInitialLocationIndex = 0;

			// Entry i is shown at position i + 1. For example, if the current location id is 7 and
			// mMalls.get(2) has id 7, mInitialLocationIndex becomes 3. With no match, including
			// -1, it stays 0, "All Stores".
			for (int i = 0; i < mMalls.size(); i++) {
				SLocation l = mMalls.get(i);
				mallNames.add(l.getName());

				if (locationId != null && locationId == l.getId()) {
					mInitialLocationIndex = i + 1;
				}
			}
			mMallAdapter = new CustomSpinnerArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, mallNames, getString(R.string.by_Mall));
			mMallAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * In campaign mode it lists the campaign's outlets and hides the filters and the store locator
	 * button. Otherwise it attaches the spinner adapters and listeners and applies the initial
	 * positions.
	 */
	@Override
	void loadView() {

		if (getArguments() != null && getArguments().containsKey("CAMPAIGN_ID")) {
			Integer campaignId = getArguments().getInt("CAMPAIGN_ID");
			// campaignId is the id stored under CAMPAIGN_ID in the fragment's arguments.
			java.util.ArrayList<? extends SObject> outlets = getClientDataManager().getOutletsBy(getActivity(), campaignId);

			getView().findViewById(R.id.spinnerContainer1).setVisibility(View.GONE);
			getView().findViewById(R.id.spinnerContainer2).setVisibility(View.GONE);

			if (mStoreLocatorBtn != null) {
				mStoreLocatorBtn.setVisibility(View.GONE);
			}

			// Switches rows to the outlet layout: the outlet title followed by its location's
			// name.
			shouldAppendLocNameForOutlets = true;
			// A copy is kept in mMerchants so the search box filters the campaign outlets, while
			// the original list is sorted and shown.
			mMerchants = new ArrayList<SObject>(outlets);
			updateAdapter((ArrayList<SObject>) outlets);

		} else {
			mSpinnerByCategory.setAdapter(mCategoryAdapter);
			mSpinnerByMall.setAdapter(mMallAdapter);

			mSpinnerByCategory.setOnItemSelectedListener(this);
			// The mall spinner has its own listener, which rebuilds the category choices instead
			// of reloading the list directly.
			mSpinnerByMall.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					updateCategoriesFilter();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
			mSpinnerByCategory.setSelection(mInitialCategoryIndex);
			mSpinnerByMall.setSelection(mInitialLocationIndex);
		}
	}

	@Override
	boolean shouldUpdateContent() {
		return true;
	}

	@Override
	boolean updateContentInBackground() {
		boolean isUpdated = false;
		// Without a network connection nothing is attempted and the method reports no update.
		if (Utils.isNetworkAvailable(getActivity()) == false) {
			return isUpdated;
		}

		try {
			// With |= all four updates run even if an earlier one returned true. The result is
			// true if any of them updated. An exception gives false even when earlier steps
			// updated.
			isUpdated = getClientDataManager().updateServerConfigrations(getActivity());
			isUpdated |= getClientDataManager().updateCategoriesSynchronusly(getActivity());
			isUpdated |= getClientDataManager().updateLocationsSynchronusly(getActivity());
			isUpdated |= getClientDataManager().updateMerchantsSynchronusly(getActivity());

		} catch (Exception e) {
			isUpdated = false;
		}

		return isUpdated;
	}

	@Override
	void refreshView() {

	}

	/**
	 * Rebuilds the category spinner for the selected mall. Position 0 loads all categories; any
	 * other position loads the categories of that mall's id. Replacing mCategories keeps category
	 * positions indexing the list the spinner now shows. The new adapter resets the category
	 * filter to "All Categories".
	 */
	void updateCategoriesFilter() {

		// Returns only when both lists are null. If only mMalls is null and a mall position other
		// than 0 is selected, the lookup below throws.
		if (mMalls == null && mCategories == null) {
			return;
		}

		int lp = mSpinnerByMall.getSelectedItemPosition();

		Integer locationId;
		if (lp == 0) {
			locationId = null;
		} else {
			locationId = mMalls.get(lp - 1).getId();
		}

		if (locationId == null) {
			mCategories = getClientDataManager().getAllCategories(getActivity());
		} else {
			mCategories = getClientDataManager().getCategories(getActivity(), locationId);
		}

		ArrayList<String> categoriesNames = new ArrayList<String>(mCategories.size() + 1);
		categoriesNames.add("All Categories");
		for (int i = 0; i < mCategories.size(); i++) {
			SCategory c = mCategories.get(i);
			categoriesNames.add(c.getName());
		}

		CustomSpinnerArrayAdapter adapterCategories = new CustomSpinnerArrayAdapter(getActivity(), R.layout.text_resource_cell_view, categoriesNames, getString(R.string.by_Categories));
		adapterCategories.setDropDownViewResource(R.layout.text_resource_cell_view);

		mSpinnerByCategory.setAdapter(adapterCategories);

		// The selection is set only when at least one category exists. Otherwise the adapter holds
		// just "All Categories".
		if (mCategories != null && mCategories.size() > 0) {
			mSpinnerByCategory.setSelection(0);
		}
	}

	/**
	 * Joins the two ids with an underscore. For example, merchant 12 and category 5 give "12_5".
	 */
	String keyFor(SMerchant m, SCategory c) {
		return (new StringBuilder(String.valueOf(m.getId())).append("_").append(c.getId())).toString();
	}

	/**
	 * The filter ids come from the current spinner positions, not from the parameters. With no
	 * mall selected it queries merchants by category; with a mall selected it queries that mall's
	 * outlets by category. Clearing the search text first runs the TextWatcher, which briefly
	 * rebuilds the list from the old mMerchants before this method replaces it.
	 */
	void updateContentsFor(Integer mallIdFilter, Integer categoryIdFilter) {
		hideKeyboard();
		mInputSearch.setText(null);

		int cp = mSpinnerByCategory.getSelectedItemPosition();
		int mp = mSpinnerByMall.getSelectedItemPosition();

		Integer categoryId;
		if (cp == 0) {
			categoryId = null;
		} else {
			categoryId = mCategories.get(cp - 1).getId();
		}

		Integer mallId;
		if (mp == 0) {
			mallId = null;
		} else {
			mallId = mMalls.get(mp - 1).getId();
		}

		// For example, mall position 0 and category position 3 call getMerchantsBy(null, id of
		// mCategories.get(2)).
		if (mallId == null) {
			mMerchants = getClientDataManager().getMerchantsBy(getActivity(), mallId, categoryId);
		} else {
			mMerchants = getClientDataManager().getOutletsBy(getActivity(), mallId, null, categoryId);
		}
		updateAdapter(new ArrayList<SObject>(mMerchants));

		// With a mall selected, the search box stays open, its toggle is hidden and the store
		// locator is shown. "All Stores" restores the toggle and hides the box.
		if (mp != 0) {

			mStoreLocatorBtn.setVisibility(View.VISIBLE);
			searchBtn.setVisibility(View.INVISIBLE);
			mInputSearch.setVisibility(View.VISIBLE);

		} else {

			mStoreLocatorBtn.setVisibility(View.INVISIBLE);
			searchBtn.setVisibility(View.VISIBLE);
			mInputSearch.setVisibility(View.GONE);
		}
	}

	/**
	 * Listener for the category spinner only; the mall spinner uses the anonymous listener set in
	 * loadView.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		updateContentsFor(null, null);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * The class must match exactly. Any other type gives "", which falls into section 0 in the
	 * index and matches a search only through getAllCat.
	 */
	public String getName(SObject object) {
		if (object.getClass() == SMerchant.class) {
			SMerchant merchant = (SMerchant) object;
			return merchant.getName();
		} else if (object.getClass() == SOutlet.class) {
			SOutlet outlet = (SOutlet) object;
			return outlet.getName();
		}

		return "";
	}

	/**
	 * Detaches the previous adapter, sorts the given list in place (the caller's own list) and
	 * shows it through a new indexed adapter. After this call, mFilteredMerchants is that same
	 * list, and item clicks index into it.
	 */
	private void updateAdapter(ArrayList<SObject> objects) {

		if (mAdapter != null) {
			mAdapter.notifyDataSetInvalidated();
		}
		// clear listview
		mListView.setAdapter(null);
		mAdapter = null;

		try {
			mFilteredMerchants = objects;
			// Both sides are cast according to lhs's class. A null name or a cast failure throws,
			// and the catch then shows the list in whatever order the failed sort left it.
			Collections.sort(mFilteredMerchants, new Comparator<SObject>() {
				public int compare(SObject lhs, SObject rhs) {
					if (lhs.getClass() == SMerchant.class) {
						SMerchant m1 = (SMerchant) lhs;
						SMerchant m2 = (SMerchant) rhs;
						return m1.getName().compareToIgnoreCase(m2.getName());
					} else if (lhs.getClass() == SOutlet.class) {
						SOutlet m1 = (SOutlet) lhs;
						SOutlet m2 = (SOutlet) rhs;
						return m1.getName().compareToIgnoreCase(m2.getName());
					}

					// Objects of any other type compare as equal and keep their relative order.
					return 0;
				}
			});
		} catch (Exception e) {
			mFilteredMerchants = objects;
		}

		// This is null only when the caller passed null.
		if (mFilteredMerchants != null) {
			// set the adapter to the listview
			OutletListingAdappter adapter = new OutletListingAdappter(getActivity(), (ArrayList<SObject>) mFilteredMerchants);
			mListView.setAdapter(adapter);

			mAdapter = adapter;

			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		// Detaches the adapter so the list no longer holds it.
		if (mListView != null) {
			mListView.setAdapter(null);
		}

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Any failure to send the analytics screen view is ignored.
			EasyTracker.getTracker().sendView("Stores Screen");
		} catch (Exception ee) {
		}
	}

	/**
	 * Builds a lowercase, comma-separated string of category names for the search filter; an
	 * outlet uses its parent merchant's categories. Any exception, such as a category id with no
	 * matching category, returns "", so that object can then match only by name. The row drawing
	 * in getView, by contrast, skips unknown ids.
	 */
	public String getAllCat(SObject obj) {
		try {
			SMerchant m = null;
			if (obj.getClass() == SMerchant.class) {
				SMerchant merchant = (SMerchant) obj;
				m = merchant;
			} else if (obj.getClass() == SOutlet.class) {
				SOutlet outlet = (SOutlet) obj;
				m = getClientDataManager().getMerchantById(getActivity(), outlet.getMerchantId());
			}

			if (m != null) {
				if (m.getCategoryIds() != null && m.getCategoryIds().length > 0) {
					String strAllCategoryName = "";

					for (int i = 0; i < m.getCategoryIds().length; i++) {
						SCategory c = getClientDataManager().getCategoryById(getActivity(), m.getCategoryIds()[i]);
						strAllCategoryName += c.getName();

						if (i + 1 < m.getCategoryIds().length) {
							strAllCategoryName += ", ";
						}
					}
					return strAllCategoryName.toLowerCase();
				}
				return "";
			}
		} catch (Exception ee) {
		}

		return "";
	}

	/**
	 * Adapter with a SectionIndexer over the letters A to Z and "#". Its constructor works out
	 * every item's section and the first position of each section once, so they match only the
	 * list passed in.
	 */
	public class OutletListingAdappter extends ArrayAdapter<SObject> implements SectionIndexer {

		private final String[] sections = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
				"Y", "Z", "#" };
		HashMap<String, Integer> sectionsMap = new HashMap<String, Integer>();
		ArrayList<String> sectionsList = new ArrayList<String>();

		ArrayList<Integer> sectionForPosition = new ArrayList<Integer>();
		ArrayList<Integer> positionForSection = new ArrayList<Integer>();

		ArrayList<SObject> mData;

		public OutletListingAdappter(Context context, ArrayList<SObject> outlets) {
			super(context, R.layout.store_directory_row, outlets);

			mData = outlets;

			for (int i = 0; i < sections.length; i++) {
				sectionsList.add(sections[i]);
				// sectionsMap.size() before each put numbers the sections 0 to 26 in array order.
				sectionsMap.put(sections[i], sectionsMap.size());
			}

			for (int i = 0; i < mData.size(); i++) {
				String objectString = getName(mData.get(i));
				// The first letter is uppercased and looked up. Letters outside A to Z, and empty
				// names, are put in section 0 ("A"), not in "#".
				if (objectString.length() > 0) {
					String firstLetter = objectString.substring(0, 1).toUpperCase(Locale.getDefault());
					if (sectionsMap.containsKey(firstLetter)) {
						sectionForPosition.add(sectionsMap.get(firstLetter));
					} else {
						sectionForPosition.add(0);
					}
				} else {
					sectionForPosition.add(0);
				}
			}

			// Every section starts at position 0, so a letter with no items maps to the top of the
			// list. For example, "Apple", "Bata", "Zara" give sectionForPosition [0, 1, 25], with
			// position 1 for section 1, position 2 for section 25, and 0 for section 2.
			for (int i = 0; i < sectionsMap.size(); i++) {
				positionForSection.add(0);
			}

			for (int i = 0; i < sectionsMap.size(); i++) {
				for (int j = 0; j < mData.size(); j++) {
					Integer section = sectionForPosition.get(j);
					// Comparing the Integer with the int loop index unboxes it, so values are
					// compared.
					if (section == i) {
						positionForSection.set(i, j);
						break;
					}
				}
			}
		}

		/**
		 * Reuses recycled rows, so clearContent must run before filling a row, or text from an
		 * earlier item would remain. The merchant branch shows category names, the title and tags;
		 * the outlet branch shows the unit number, the title and tags.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MimelorViewFactory.DirectoryListingRow row;
			if (convertView == null) {
				row = new MimelorViewFactory.DirectoryListingRow(getActivity());
			} else {
				row = (MimelorViewFactory.DirectoryListingRow) convertView;
			}

			SMerchant merchant = null;
			SOutlet outlet = null;

			SObject obj = mData.get(position);
			// An outlet is drawn from its parent merchant's data when that merchant is found. Its
			// own unit number and title are shown when no merchant is found, and in campaign mode.
			if (obj.getClass() == SMerchant.class) {
				merchant = (SMerchant) obj;
			} else if (obj.getClass() == SOutlet.class) {
				outlet = (SOutlet) obj;
				merchant = getClientDataManager().getMerchantById(getActivity(), outlet.getMerchantId());
			}

			// Change the Row Color
			if (position % 2 == 1) {
				row.setBackgroundColor(getResources().getColor(R.color.offer_listing_second_bg_color));
			} else {
				row.setBackgroundColor(getResources().getColor(R.color.white));
			}

			row.clearContent();

			try {

				STag[] tags = null;
				// A merchant is used only outside campaign mode; in campaign mode outlets always
				// take the branch below.
				if (merchant != null && !shouldAppendLocNameForOutlets) {

					if (merchant.getCategoryIds() != null && merchant.getCategoryIds().length > 0) {
						String strAllCategoryName = "";

						for (int i = 0; i < merchant.getCategoryIds().length; i++) {
							SCategory c = getClientDataManager().getCategoryById(getActivity(), merchant.getCategoryIds()[i]);
							// Unknown category ids are skipped rather than failing the whole row.
							if (c == null)
								continue;
							strAllCategoryName += c.getName();

							if (i + 1 < merchant.getCategoryIds().length) {
								strAllCategoryName += ", ";
							}
						}

						row.mDescTextView.setText(strAllCategoryName);
					}

					if (merchant.getName() != null) {
						String title = merchant.getName();
						row.mTitleTextView.setText(title.toUpperCase());
					}

					tags = merchant.getTags();

				} else {

					if (outlet != null) {
						if (outlet.getAddress() != null && outlet.getAddress().getUnitNo() != null) {
							row.mDescTextView.setText(outlet.getAddress().getUnitNo());
						}
					}

					if (outlet != null && outlet.getName() != null) {
						String title = outlet.getName();
						if (shouldAppendLocNameForOutlets) {
							if (title == null) {
								title = "";
							}
							SLocation loc = getClientDataManager().getLocationById(getActivity(), outlet.getLocationId());
							if (loc != null && loc.getName() != null) {
								title += " " + loc.getName();
							}
						}

						row.mTitleTextView.setText(title.toUpperCase());
					}

					if (outlet != null) {
						tags = outlet.getTags();
					}
				}

				if (tags != null && tags.length > 0) {
					Date date = new Date();
					for (STag tag : tags) {
						// Only the first tag valid for the current time is shown.
						if (tag.isValidFor(date)) {
							row.setTagName(tag.getName());
							break;
						}
					}
				}

			} catch (Exception ee) {
			}

			// The image comes only from the merchant, so an outlet whose merchant is not found
			// gets no image from this call.
			if (merchant != null && merchant.getImages() != null && merchant.getImages().length > 0) {
				imageLoader.DisplayImage(merchant.getImages()[0], row.mOutletImageView, Utils.convertDpToPixel(90, getActivity()), Utils.convertDpToPixel(90,
						getActivity()));
			}

			return row;
		}

		/**
		 * A section outside the list falls back to position 0 through the catch.
		 */
		public int getPositionForSection(int section) {
			int value = 0;
			try {
				value = positionForSection.get(section);
			} catch (Exception ee) {
			}

			return value;
		}

		/**
		 * A position outside the list falls back to section 0 through the catch.
		 */
		public int getSectionForPosition(int position) {
			int value = 0;
			try {
				value = sectionForPosition.get(position);
			} catch (Exception ee) {
			}

			return value;
		}

		public Object[] getSections() {
			return sectionsList.toArray();
		}

	}

	/**
	 * The list currently shown and sorted; it is the same list the adapter holds.
	 */
	protected ArrayList<? extends SObject> mFilteredMerchants;

	protected EditText mInputSearch;
	protected ListView mListView;
	/**
	 * The unfiltered list that the search box filters; it is replaced by every spinner query and
	 * by campaign mode.
	 */
	protected ArrayList<? extends SObject> mMerchants;

	public ImageLoader imageLoader;
	
	private LinearLayout mListHeader;

	protected ArrayList<SOutlet> mOutlets;

	protected SideBarView sbLetterQuick;

	/**
	 * Replaced on every updateAdapter call, and null while the list is being cleared.
	 */
	OutletListingAdappter mAdapter;

	/**
	 * Set only in campaign mode, where every row is drawn from outlet data with the location name
	 * added.
	 */
	boolean shouldAppendLocNameForOutlets;
}
