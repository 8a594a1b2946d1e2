/*
 * Shows a searchable list of current offers (campaigns) and opens an offer's details when a row is
 * tapped. Background loading uses the device's latitude and longitude to find the distance to each
 * location, then each campaign's nearest location distance; these order the rows and label them.
 * loadView does one of two things: it lists one outlet's campaigns given in the arguments, or it
 * fills a location spinner and a category spinner and loads the campaigns that match their
 * selection. Picking a location rebuilds the category list, and picking a category reloads the
 * campaigns; both listeners share changeCount, so the set-up selection callbacks are ignored. The
 * adapter keeps the visible rows in the shared mFilteredCampaigns, and its Filter narrows
 * mCampaigns by the text typed in the search field.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.rustans.MimelorViewFactory;
import com.mimelor.rustans.adapter.CustomSpinnerArrayAdapter;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registers itself as the TextWatcher of its own search field, so each edit reruns the current
 * adapter's filter.
 */
public class OffersListingFragment extends MimelorFragment implements TextWatcher {

    protected ListView mListView;
    TextView mNoOfferTextView;

    /**
     * Set to null while a new campaign list is built, so text changes made in between do not
     * filter the old rows.
     */
    OffersListingAdappter mAdapter;

    Spinner mSpinnerByCategory;
    Spinner mSpinnerByLocation;

    protected EditText mInputSearch;
    public ImageLoader imageLoader;
    /**
     * Read from the INTENT_PARAM_NEAR_BY_MODE argument; when true and distances exist,
     * getActiveCampaigns orders by distance rather than by id.
     */
    boolean isNearByMode;

    /**
     * Rows currently shown, in display order. The adapter's constructor and its filter replace
     * this list, and the row click handler and getView index into it.
     */
    protected ArrayList<SCampaign> mFilteredCampaigns;
    /**
     * Unexpired campaigns for the current selection, before any text filter. The filter copies
     * from it, and the adapter checks its size to decide whether to show the no-offers text.
     */
    protected ArrayList<SCampaign> mCampaigns;
    HashMap<String, ArrayList<SCampaign>> mCampaignsFilter;
    ArrayList<SCategory> mCategories;
    ArrayList<SLocation> mLocations;
    /**
     * Counts selection callbacks from both spinners together; while it is at most 2, they return
     * without doing anything.
     */
    int changeCount;

    private LinearLayout mListHeader;
    /**
     * Location id mapped to its distance from the device, filled only when valid coordinates were
     * available.
     */
    SparseArray<Float> mLocationsDistances;
    /**
     * Campaign id mapped to the distance of its nearest location, or -1 when none of its locations
     * has a usable distance; null when no location distances exist.
     */
    SparseArray<Float> mCampaignsDistances;

    public OffersListingFragment() {
        super(R.layout.offers_listing);
    }

    /**
     * Brings the location spinner in line with the location stored by LocationSelectFragment, but
     * only when the two ids differ. Any exception is swallowed, and the spinner then keeps its
     * selection.
     */
    @Override
    void onChangeLocation() {
        setTitle(LocationSelectFragment.getCurrentLocationTitle(getActivity()));
        try {
            int locId = LocationSelectFragment.getCurrentLocationId(getActivity());
            // -1 means no stored location; it is mapped to 0 so it compares equal to the id used
            // below for the "All Stores" entry.
            if(locId == -1) {
                locId = 0;
            }
            int lId = 0;
            // When "All Stores" at position 0 is selected, get(-1) throws and lId stays 0. So with
            // no stored location (0) and "All Stores" shown, nothing is changed.
            try {
                lId = mLocations.get(mSpinnerByLocation.getSelectedItemPosition() - 1).getId();
            }
            catch(Exception e) {

            }
            if(locId != lId) {

                SLocation location = LocationSelectFragment.getCurrentLocation(getActivity());
                Utils.broadcastLoginStateChanged(getActivity());
                // Change spinners selection.
                if (mSpinnerByLocation != null) {
                    // No location, or an id of 0 or -1, selects the "All Stores" entry.
                    if ((location == null) || location.getId() == 0 || location.getId() == -1) {
                        mSpinnerByLocation.setSelection(0);
                    } else {
                        // Set by Location Id
                        if (location != null) {
                            SpinnerAdapter adapter = mSpinnerByLocation.getAdapter();
                            // Entries are matched by display name, and the first entry with that
                            // name wins. If no name matches, the selection stays as it was. A
                            // changed selection reaches updateCategoriesFilter through the
                            // spinner's listener.
                            for (int i = 0; i < adapter.getCount(); i++) {
                                String item = (String) adapter.getItem(i);
                                if (item.equals(location.getName())) {
                                    mSpinnerByLocation.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {

        }
    }

    @Override
    void initializeView() {
        // Without the argument the flag keeps its current value, which is false for a new
        // fragment.
        if(getArguments() != null && getArguments().containsKey("INTENT_PARAM_NEAR_BY_MODE")) {
            isNearByMode = getArguments().getBoolean("INTENT_PARAM_NEAR_BY_MODE", false);
        }
        changeCount = 0;
        // Uses the application context, so the loader does not hold on to the activity.
        imageLoader = new ImageLoader(getActivity().getApplicationContext());
        mListView  = (ListView )getView().findViewById(R.id.offerListingListView);

        mSpinnerByLocation  = (Spinner )getView().findViewById(R.id.byCategorySpinner);
        mSpinnerByCategory = (Spinner )getView().findViewById(R.id.byRetailerSpinner);
        mNoOfferTextView = (TextView) getView().findViewById(R.id.noOffersTextView);
        mInputSearch = (EditText) getView().findViewById(R.id.inputSearch);
        ImageButton searchBtn  = (ImageButton) getView().findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the search field. Hiding it also hides the keyboard and restores the
                // list header; showing it hides the header.
                if(mInputSearch.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                    // An empty constraint makes the filter copy all of mCampaigns back into the
                    // rows, but the typed text stays in the field.
                    mAdapter.getFilter().filter("");
                    mInputSearch.setVisibility(View.GONE);
                    ViewUtils.showListHeader(mListHeader);
                }
                else {
                    mInputSearch.setVisibility(View.VISIBLE);
                    ViewUtils.hideListHeader(mListHeader);
                }
            }
        });
        // A new location selection rebuilds the category choices for that location.
        mSpinnerByLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                updateCategoriesFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // A new category selection reloads the campaign list for both spinners' current choices.
        mSpinnerByCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                updateContentsForCurrentSelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list header takes position 0, so with a header a tap at position 1 opens
                // mFilteredCampaigns.get(0).
                int i = position;
                if(mListHeader != null)
                    i--;
                SCampaign campaign = mFilteredCampaigns.get(i);
                if(campaign != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("CAMPAIGN_ID", campaign.getId());
                    MimelorFragmentActivity.fireFragmentIntent(getActivity(), OfferDetailsFragment.class, bundle);
                }
            }
        });
        // Opens LocationSelectFragment for a result limited to active malls; the choice is applied
        // in onActivityResult.
        Button spinnerByLocationBtn = (Button) getView().findViewById(R.id.byCategorySpinnerBtn);
        spinnerByLocationBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle(1);
                b.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
                b.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
                b.putBoolean("INTENT_PARAM_ACTIVE_MALLS", true);
                MimelorFragmentActivity.fireFragmentIntentForResult(OffersListingFragment.this,
                        LocationSelectFragment.class, b, LocationSelectFragment.LOCATION_SELECT_REQUEST_CODE);
            }
        });
        Button spinnerByCategoryBtn = (Button) getView().findViewById(R.id.byRetailerSpinnerBtn);
        spinnerByCategoryBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle(1);
                b.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
                b.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
                b.putBoolean("INTENT_PARAM_ACTIVE_CATEGORIES", true);
                // As with lId below, the "All" entry at position 0 makes get(-1) throw, which
                // leaves the id at 0.
                int cId = 0;
                try{
                    cId = mCategories.get(mSpinnerByCategory.getSelectedItemPosition() - 1).getId();
                }
                catch(Exception e) {

                }
                int lId = 0;
                try {
                    lId = mLocations.get(mSpinnerByLocation.getSelectedItemPosition() - 1).getId();
                }
                catch(Exception e) {

                }
                // Passes the current category and location to CategorySelectFragment, with 0
                // standing for "all" in either one.
                b.putInt("CATEGORY_ID", cId);
                b.putInt("LOCATION_ID", lId);
                MimelorFragmentActivity.fireFragmentIntentForResult(OffersListingFragment.this,
                        CategorySelectFragment.class, b, CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE);
            }
        });
        // Created last; the click handler and the search toggle read mListHeader only when they
        // later run.
        mListHeader = ViewUtils.addImageToListViewHeader(getActivity(), mListView, ViewUtils.ListHearderType.OffersListing);
    }

    /**
     * Applies a choice returned by CategorySelectFragment or LocationSelectFragment by selecting
     * the matching spinner entry. Changing the selection fires that spinner's listener, which
     * reloads the categories or the campaigns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                // A missing extra gives 0, which selects "All Categories".
                int cId = data.getIntExtra("CATEGORY_ID", 0);
                SCategory category = getClientDataManager().getCategoryById(getActivity(), cId);
                // Change spinners selection.
                if (mSpinnerByCategory != null) {
                    if ((category == null) || cId == 0 || cId == -1) {
                        mSpinnerByCategory.setSelection(0);
                    } else {
                        // Set by Category Id
                        if (category != null) {
                            SpinnerAdapter adapter = mSpinnerByCategory.getAdapter();
                            for (int i = 0; i < adapter.getCount(); i++) {
                                // The category is found by display name, so the first entry whose
                                // text equals the category's name is selected.
                                String item = (String) adapter.getItem(i);
                                if (item.equals(category.getName())) {
                                    mSpinnerByCategory.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        } else if (requestCode == LocationSelectFragment.LOCATION_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            try {
                // The chosen location is read back from LocationSelectFragment's stored current
                // location, not from the result Intent.
                SLocation location = LocationSelectFragment.getCurrentLocation(getActivity());
                Utils.broadcastLoginStateChanged(getActivity());
                // Change spinners selection.
                if (mSpinnerByLocation != null) {
                    if ((location == null) || location.getId() == 0 || location.getId() == -1) {
                        mSpinnerByLocation.setSelection(0);
                    } else {
                        // Set by Location Id
                        if (location != null) {
                            SpinnerAdapter adapter = mSpinnerByLocation.getAdapter();
                            for (int i = 0; i < adapter.getCount(); i++) {
                                String item = (String) adapter.getItem(i);
                                if (item.equals(location.getName())) {
                                    mSpinnerByLocation.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Called for every request code, after any spinner change above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    boolean shouldLoadDatabaseIfRequired() {
        return true;
    }

    /**
     * Runs before the view is loaded, so distances are ready when the adapter sorts and labels
     * rows.
     */
    @Override
    void loadContentInBackground() {
        Double lat = getClientDataManager().getLatitude();
        Double lng = getClientDataManager().getLongitude();

        // Coordinates of 0 or -1 count as unknown; in that case no new location distance map is
        // built.
        if (lat != null && lng != null && (lat != 0) && (lng != 0) && (lat != -1) && (lng != -1)) {
            mLocationsDistances = new SparseArray<Float>();
            ArrayList<SLocation> locations = getClientDataManager().getAllLocations(getActivity());
            for(SLocation l: locations) {
                // A location whose coordinates throw, or whose distance is null, gets no entry and
                // is skipped by the nearest-distance search.
                try {
                    Float dist = Utils.distance(lat, lng,l.getCoordinates().getLatitude(), l.getCoordinates().getLongitude());
                    if(dist != null) {
                        mLocationsDistances.put(l.getId(), dist);
                    }
                }
                catch(Exception e) {

                }
            }
        }
        // mLocationsDistances is not cleared here, so a map built by an earlier call is still used
        // when the coordinates are now unknown.
        if(mLocationsDistances != null) {
            computeCampaignsNearestDistance(getClientDataManager().getAllActiveCampaigns(getActivity()));
        }
    }


    /**
     * Finds, for each campaign, the smallest positive distance among its locations. For example,
     * with location distances {3: 2.5, 7: 0.8}, a campaign at locations [3, 7, 9] gets 0.8, and
     * one at [9] alone gets -1.
     */
    void computeCampaignsNearestDistance(ArrayList<SCampaign> campaigns)
    {
        // Reset first, so a missing map or list leaves no distances from an earlier call.
        mCampaignsDistances = null;
        if(mLocationsDistances == null || campaigns == null) {
            return;
        }
        mCampaignsDistances = new SparseArray<Float>();
        for(SCampaign c : campaigns) {
            Integer[] locIds = c.getLocationIds();
            // A campaign with no location ids gets no entry at all, unlike a campaign whose
            // locations lack distances, which gets -1.
            if(locIds == null) {
                continue;
            }
            float nearestDistance = Float.MAX_VALUE;
            for(Integer lid : locIds) {
                Float locDistance = mLocationsDistances.get(lid);
                if(locDistance != null) {
                    // Distances of 0 and -1 are not counted, so only a real positive distance can
                    // become the nearest one.
                    if(locDistance != -1 && locDistance != 0 && locDistance < nearestDistance) {
                        nearestDistance = locDistance;
                    }
                }
            }
            if(nearestDistance == Float.MAX_VALUE) {
                nearestDistance = -1;
            }
            mCampaignsDistances.put(c.getId(), nearestDistance);
        }

    }
    /**
     * Keeps the campaigns that are not expired, in a new list. In near-by mode with distances,
     * they are sorted by distance; otherwise by id, highest first. Null input returns null, which
     * the adapter turns into an empty list.
     */
    ArrayList<SCampaign> getActiveCampaigns(ArrayList<SCampaign> camps) {
        if(camps != null) {
            ArrayList<SCampaign> result = new ArrayList<SCampaign>();
            for(int i = 0; i< camps.size(); i++) {
                SCampaign c = camps.get(i);
                if(!c.isExpired()) {
                    result.add(c);
                }
            }
            try {
                if(isNearByMode) {
                    if(mCampaignsDistances != null) {
                        Collections.sort(result, new Comparator<SCampaign>() {
                            @Override
                            public int compare(SCampaign lhs, SCampaign rhs) {
                                // A campaign without a distance entry comes last.
                                try {
                                    Float lhsDist = mCampaignsDistances.get(lhs.getId());
                                    Float rhsDist = mCampaignsDistances.get(rhs.getId());
                                    return Utils.compareMissingLast(lhsDist, rhsDist);
                                }
                                catch(Exception e) {

                                }
                                return 1;
                            }

                        });
                    }
                }
                else {
                    // Ids 3, 9 and 5 come out as 9, 5, 3.
                    Collections.sort(result, new Comparator<SCampaign>() {
                        @Override
                        public int compare(SCampaign lhs, SCampaign rhs) {
                                try {
                                    Integer lid = lhs.getId();
                                    Integer rid = rhs.getId();
                                    return rid.compareTo(lid);
                                }
                                catch(Exception e) {

                                }
                            return 1;
                        }

                    });
                }
            }
            catch (Exception e) {

            }
            // Exceptions from sorting are swallowed, and the unexpired list is still returned.
            return result;
        }
        return null;
    }

    /**
     * Runs for every edit, including the setText calls in loadView and in the updateContents
     * methods. While mAdapter is null nothing is filtered.
     */
    @Override
    public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
        // When user changed the Text
        if(mAdapter != null) {
            mAdapter.getFilter().filter(cs);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    /**
     * Builds the list for the current arguments. OUTLET_ID wins over everything else; otherwise
     * CATEGORY_ID, LOCATION_ID and search-text are applied.
     */
    @Override
    void loadView() {
        // Removed first, so a reload does not add it twice.
        mInputSearch.removeTextChangedListener(this);
        mInputSearch.addTextChangedListener(this);

        if(getArguments() != null && getArguments().containsKey("OUTLET_ID")) {
            Integer outletId = getArguments().getInt("OUTLET_ID");
            if(outletId != null) {
                ArrayList<SCampaign> camps = getClientDataManager().getCampaignsBy(getActivity(), outletId, null, null,null);
                // When the outlet has no campaigns, the list keeps whatever adapter it had. In
                // both cases the method returns here, so the spinners are never set up in outlet
                // mode.
                if(camps != null && camps.size() > 0) {
                    mInputSearch.setVisibility(View.VISIBLE);
                    mCampaigns = getActiveCampaigns(camps);
                    mAdapter = new OffersListingAdappter(mCampaigns);
                    mListView.setAdapter(mAdapter);
                }
                return;
            }
        }

        Integer categoryId = null;
        if(getArguments() != null && getArguments().containsKey("CATEGORY_ID")) {
            categoryId = getArguments().getInt("CATEGORY_ID");
        }

        Integer locationId = LocationSelectFragment.getCurrentLocationId(getActivity());
        // -1 means no stored location, which becomes null and so means "all locations".
        if(locationId == -1) {
            locationId = null;
        }
        // An explicit LOCATION_ID argument overrides the stored current location.
        if(getArguments() != null && getArguments().containsKey("LOCATION_ID")) {
            locationId = getArguments().getInt("LOCATION_ID");
        }
        initializeSpinners(categoryId, locationId);
        // Applied after initializeSpinners has created mAdapter, so the watcher added above
        // filters the new list by the preset text.
        if(getArguments() != null && getArguments().containsKey("search-text")) {
            String searchText = getArguments().getString("search-text");
            if(searchText != null && searchText.length() > 0) {
                mInputSearch.setText(searchText);
                mInputSearch.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    boolean shouldUpdateContent() {
        return true;
    }
    /**
     * Refreshes server configuration, categories, campaigns and merchants, and reports whether any
     * of them changed. Without a network connection it returns false at once; an exception keeps
     * the result gathered so far.
     */
    @Override
    boolean updateContentInBackground() {
        boolean isUpdated = false;
        if(!Utils.isNetworkAvailable(getActivity())) {
            return isUpdated;
        }
        try{
            // Each flag is combined with the non-short-circuit |, so all four updates run even
            // when an earlier one already reported a change, and a change is kept if a later one
            // throws.
            isUpdated = getClientDataManager().updateServerConfigrations(getActivity());
            isUpdated |= getClientDataManager().updateCategoriesSynchronusly(getActivity());
            isUpdated |= getClientDataManager().updateCampaignsSynchronusly(getActivity());
            isUpdated |= getClientDataManager().updateMerchantsSynchronusly(getActivity());
        }
        catch(Exception e) {

        }
        return isUpdated;
    }

    @Override
    void refreshView() {
        // The spinners are set up again: their selection callbacks are skipped, and those of the
        // first set-up too when they have not come yet.
        changeCount = Math.min(changeCount, 2) - 2;
        loadView();
    }

    /**
     * Builds a "merchantId_categoryId" key; merchant 12 and category 4 give "12_4".
     */
    String keyFor(SMerchant m,SCategory c) {
        return new StringBuilder().append(m.getId()).append("_").append(c.getId()).toString();
    }


    /**
     * Loads the unexpired campaigns for the given merchant, category and location, where null
     * means any, into a new adapter. mAdapter is set to null before the search text is cleared, so
     * the onTextChanged that setText(null) triggers filters nothing.
     */
    void updateContentsFor(Integer merchantId, Integer categoryId, Integer locationId) {
        mListView.setAdapter(null);
        mAdapter = null;
        hideKeyboard();
        mInputSearch.setText(null);
        mCampaigns = getActiveCampaigns(getClientDataManager().getCampaignsBy(getActivity(), null, merchantId, categoryId, locationId));
        mAdapter = new OffersListingAdappter(mCampaigns);
        mListView.setAdapter(mAdapter);

    }


    /**
     * Rebuilds the category spinner for the chosen location: all active categories for "All
     * Stores", otherwise those active at that location. The campaign list is reloaded by the
     * category spinner's listener, not here.
     */
    void updateCategoriesFilter() {
        // Shares its count with updateContentsForCurrentSelection, so the first two selection
        // callbacks from either spinner are skipped together.
        changeCount++;
        // Ignore the selection callbacks fired while the spinners are being set up.
        if(changeCount <= 2) {
            return;
        }
        if(mLocations == null && mCategories == null) {
            return;
        }

        int lp = mSpinnerByLocation.getSelectedItemPosition();
        Integer locationId = null;
        if (lp == 0) {
            locationId = null;
        } else {
            // Position 0 is "All Stores", so spinner position p maps to mLocations.get(p - 1).
            locationId = mLocations.get(lp - 1).getId();
        }
        if(locationId == null) {
            mCategories  = getClientDataManager().getAllActiveCategories(getActivity());
        }
        else {
            mCategories  = getClientDataManager().getAllActiveCategories(getActivity(), locationId);
        }
        ArrayList<String> categoriesNames = new ArrayList<String>(mCategories.size() + 1);
        // The leading "All Categories" entry shifts every category one place, matching the cp - 1
        // lookup elsewhere.
        categoriesNames.add("All Categories");

        for (int i = 0; i < mCategories.size(); i++) {
            SCategory c =  mCategories.get(i);
            categoriesNames.add(c.getName());
        }
        CustomSpinnerArrayAdapter adapterCategories = new CustomSpinnerArrayAdapter(getActivity(),
                R.layout.text_resource_cell_view, categoriesNames, getResources().getString(R.string.by_Categories));
        adapterCategories.setDropDownViewResource(R.layout.text_resource_cell_view);
        mSpinnerByCategory.setAdapter(adapterCategories);

        // Selecting position 0 resets the category choice to "All Categories" whenever the new
        // list has categories.
        if (mCategories != null && mCategories.size() > 0) {
            mSpinnerByCategory.setSelection(0);
        }
    }

    /**
     * Reloads campaigns for both spinners' current choices, with position 0 in either meaning no
     * filter on it.
     */
    void updateContentsForCurrentSelection()
    {
        changeCount++;
        if(changeCount <= 2) {
            return;
        }
        if(mLocations == null && mCategories == null) {
            return;
        }
        Integer merchantId = null;
        // As in updateContentsFor, the adapter is dropped before the search text is cleared, so
        // clearing it does not filter the old rows.
        mListView.setAdapter(null);
        mAdapter = null;
        hideKeyboard();
        mInputSearch.setText(null);

        int lp = mSpinnerByLocation.getSelectedItemPosition();
        int cp = mSpinnerByCategory.getSelectedItemPosition();
        Integer locationId = null;
        Integer categoryId = null;
        if(lp == 0) {
            locationId = null;
        }
        else {
            // For example, location position 3 and category position 0 load the campaigns at
            // mLocations.get(2) in any category.
            locationId = mLocations.get(lp - 1).getId();
        }
        if(cp == 0) {
            categoryId = null;
        }
        else {
            categoryId = mCategories.get(cp - 1).getId();
        }
        mCampaigns = getActiveCampaigns(getClientDataManager().getCampaignsBy(getActivity(), null, merchantId, categoryId, locationId));
        mAdapter = new OffersListingAdappter(mCampaigns);
        mListView.setAdapter(mAdapter);

    }

    /**
     * Fills the location spinner from all locations and the category spinner from all active
     * categories. It preselects the entries for the given ids and loads the matching campaigns.
     * Any exception is swallowed, which can leave the spinners or the list only partly set up.
     */
    void initializeSpinners(Integer categoryId,Integer locationId) {
        try {
            mLocations = getClientDataManager().getAllLocations(getActivity());
            mCategories = getClientDataManager().getAllActiveCategories(getActivity());

            ArrayList<String> categoryNames = new ArrayList<String>(mLocations.size() + 1);
            categoryNames.add("All Stores");
            int selectedIndex = -1;
            for (int i = 0; i < mLocations.size(); i++) {
                SLocation l =  mLocations.get(i);
                categoryNames.add(l.getName());
                if(locationId != null && l.getId() == locationId) {
                    // The +1 skips the "All Stores" entry; a matching location at index 2 selects
                    // spinner position 3.
                    selectedIndex = i + 1;
                }
            }
            CustomSpinnerArrayAdapter adapter = new CustomSpinnerArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, categoryNames, getString(R.string.by_Mall));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerByLocation.setAdapter(adapter);
            if(selectedIndex != -1) {
                // When the id matches no location, the spinner stays on its default entry.
                mSpinnerByLocation.setSelection(selectedIndex);
            }

            ArrayList<String> categoriesNames = new ArrayList<String>(mCategories.size() + 1);
            categoriesNames.add("All Categories");
            selectedIndex = -1;
            for (int i = 0; i < mCategories.size(); i++) {
                SCategory c =  mCategories.get(i);
                categoriesNames.add(c.getName());
                if(categoryId != null && c.getId() == categoryId) {
                    selectedIndex = i + 1;
                }
            }
            CustomSpinnerArrayAdapter adapterCategories = new CustomSpinnerArrayAdapter(getActivity(),
                    android.R.layout.simple_spinner_item, categoriesNames, getString(R.string.by_Categories));
            adapterCategories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerByCategory.setAdapter(adapterCategories);
            if(selectedIndex != -1) {
                mSpinnerByCategory.setSelection(selectedIndex);
            }
            // Loads the list directly, because the selection callbacks fired by the set-up above
            // are skipped through changeCount.
            updateContentsFor(null, categoryId, locationId);
        }
        catch(Exception e) {
        }
    }

    private boolean isUsedAtPosition(int position) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Reports the screen view to analytics; a failure there is ignored.
            EasyTracker.getTracker().sendView("Offers Listing");
        }
        catch(Exception e) {

        }

    }
    /**
     * Shows the time left until the campaign's end as whole days and leftover hours, or "Expired".
     * Any exception is printed and an empty string is returned.
     */
    public static CharSequence getCampaignRemainingTimeString(SCampaign campaign) {

        if(campaign.isExpired()) {
            return "Expired";
        }

        try{
            Date startDate = new Date();
            Date endDate = campaign.getEndTime();

            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            calendar1.setTime(startDate);
            calendar2.setTime(endDate);
            long milliseconds1 = calendar1.getTimeInMillis();
            long milliseconds2 = calendar2.getTimeInMillis();
            long diff = milliseconds2 - milliseconds1;
            // Both values use integer division of the same difference. For 50 hours left,
            // diffHours is 50 and diffDays is 2, so the text is "2 days 2 hrs"; for 20 hours left
            // it is "0 day 20 hrs".
            long diffHours = diff / DateUtils.HOUR_IN_MILLIS;
            long diffDays = diff / DateUtils.DAY_IN_MILLIS;
            String daysstr;
            String hrsstr;
            if(diffDays > 0){
                daysstr = " days";
            }else{
                daysstr = " day";
            }

            if(diffHours - diffDays*24 > 0){
                hrsstr = " hrs";
            }else{
                hrsstr = " hr";
            }

            String timeStr =  Long.toString(diffDays) + daysstr + " "+ Long.toString(diffHours-diffDays*24)+hrsstr;
            return timeStr;
        }
        catch(Exception e){
            System.out.println("Exception :" + e);
        }

        return "";
    }


    /**
     * List adapter whose rows are the fragment's shared mFilteredCampaigns. It is created anew for
     * each campaign list and relies on fields of the enclosing fragment.
     */
    public class OffersListingAdappter extends BaseAdapter implements Filterable {
        public OffersListingAdappter(ArrayList<SCampaign> campaigns) {
            super();
            if(campaigns == null) {
                campaigns = new ArrayList<SCampaign>();
            }
            // Copies the list, so sorting and filtering never reorder the caller's list or
            // mCampaigns.
            mFilteredCampaigns = new ArrayList<SCampaign>(campaigns);
            if(mCampaignsDistances != null) {
                // When distances exist, rows are ordered by distance, those with none last.
                // Otherwise they go by end time, latest first. This replaces the order that
                // getActiveCampaigns produced.
                Collections.sort(mFilteredCampaigns, new Comparator<SCampaign>() {
                    @Override
                    public int compare(SCampaign lhs, SCampaign rhs) {

                        try {
                            Float lhsDist = mCampaignsDistances.get(lhs.getId());
                            Float rhsDist = mCampaignsDistances.get(rhs.getId());
                            return Utils.compareMissingLast(lhsDist, rhsDist);
                        }
                        catch(Exception e) {

                        }
                        return 1;
                    }

                });
            }
            else {
                // With no distance map, rows go by end time, latest first.
                Collections.sort(mFilteredCampaigns, new Comparator<SCampaign>() {
                    @Override
                    public int compare(SCampaign lhs, SCampaign rhs) {
                        return rhs.getEndTime().compareTo(lhs.getEndTime());
                    }

                });
            }
            if(mNoOfferTextView != null) {
                // The empty check uses mCampaigns, not the list passed in, so callers set
                // mCampaigns before building the adapter.
                if(mCampaigns == null || mCampaigns.size() == 0) {
                    mNoOfferTextView.setVisibility(View.VISIBLE);
                } else {
                    mNoOfferTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
        @Override
        public int getCount() {
            // The count follows mFilteredCampaigns, which the filter replaces, so it changes after
            // each search.
            return mFilteredCampaigns == null ? 0 : mFilteredCampaigns.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MimelorViewFactory.OffersListingRow row = null;
            // Reuses the row view the list hands back, so every field is set for each position.
            if(convertView == null) {
                row = new MimelorViewFactory.OffersListingRow(getActivity());
            }
            else {
                row = (MimelorViewFactory.OffersListingRow)convertView;
            }
            SCampaign campaign = mFilteredCampaigns.get(position);
            row.clearContent();
            // Odd positions get the alternate background colour, so rows alternate in colour.
            if(position % 2 == 1) {
                row.setBackgroundColor(getResources().getColor(R.color.offer_listing_second_bg_color));
            }
            else {
                row.setBackgroundColor(Color.WHITE);
            }

            if(campaign != null) {
                // Looks up the merchant for each row as it is drawn; the title stays unset when no
                // merchant is found.
                SMerchant merchant = getClientDataManager().getMerchantById(getActivity(), campaign.getMerchantId());
                if(merchant != null) {
                    row.mTitleTextView.setText(merchant.getName().toUpperCase());
                }
                row.mDescTextView.setText(campaign.getName());

                if(campaign.getImages().length >0) {
                    try {
                        Point size = Utils.getScreenSize(getActivity());
                        // Image size follows the screen width; a width of 1080 px gives 229 by 308
                        // px.
                        imageLoader.DisplayImage(campaign.getImages()[0], row.mOfferImageView, (int)(size.x / 4.7), (int)(size.x / 3.5));
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        // If the screen size cannot be read, a fixed 130 by 130 dp size is used
                        // instead.
                        imageLoader.DisplayImage(campaign.getImages()[0], row.mOfferImageView, Utils.convertDpToPixel(130, getActivity()), Utils.convertDpToPixel(130, getActivity()));
                    }
                }
                CharSequence remainingTime = getCampaignRemainingTimeString(campaign);
                if(remainingTime != null) {
                    row.setDateVisible(true);
                    row.mDateTextView.setText(remainingTime);
                }
                else {
                    row.setDateVisible(false);
                }
                if(isUsedAtPosition(position)) {
                    row.setUsedTagVisible(true);
                }
                if(campaign.getTransactionType() == SCampaign.TransactionType.TRANSACTIONAL) {
                    String disStr = campaign.getDiscountString();
                    if(disStr != null) {
                        row.mDiscountTextView.setText(disStr);
                        row.setDiscountViewVisible(true);
                    }
                }
                if(mCampaignsDistances != null) {
                    Float d = mCampaignsDistances.get(campaign.getId());
                    // Only positive distances are shown, so campaigns marked -1 get no distance
                    // text.
                    if(d != null && d > 0) {
                        CharSequence distanceStr = Utils.formatedDistanceInKm(d);
                        if(distanceStr != null) {
                            row.mDistanceTextView.setVisibility(View.VISIBLE);
                            row.mDistanceTextView.setText(distanceStr);
                        }
                    }

                }
            }
            return row;
        }

        @Override
        public Filter getFilter() {
            // Returns a new Filter on each call. Android runs performFiltering on a worker thread
            // and publishResults on the UI thread.
            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // Replaces the shared row list and notifies the fragment's current mAdapter,
                    // which is the adapter in the field at that moment.
                    mFilteredCampaigns = (ArrayList<SCampaign>) results.values; // has
                    // the
                    // filtered
                    // values
                    mAdapter.notifyDataSetChanged(); // notifies the data with new
                    // filtered values
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Lower-cased with the default locale, so matching ignores case.
                    String prefix = constraint.toString().toLowerCase(Locale.getDefault());
                    ArrayList<SCampaign> values = new ArrayList<SCampaign>();
                    try {
                        if (prefix == null || prefix.length() == 0) {
                            // An empty constraint restores every campaign in mCampaigns, in
                            // mCampaigns' order and not the adapter's sorted order.
                            ArrayList<SCampaign> list = new ArrayList<SCampaign>(mCampaigns);
                            values = list;
                        }
                        else {
                            ArrayList<SCampaign> list = new ArrayList<SCampaign>(mCampaigns);
                            ArrayList<SCampaign> nlist = new ArrayList<SCampaign>();
                            int count = list.size();
                            for (int i = 0; i < count; i++) {
                                SCampaign pkmn = list.get(i);
                                SMerchant m = getClientDataManager().getMerchantById(
                                        getActivity(), pkmn.getMerchantId());
                                // A campaign is kept when its name or its merchant's name contains
                                // the text. For example, "sho" keeps an offer named "Shoe Sale"
                                // and any offer from a merchant named "Shoppers".
                                String value = pkmn.getName().toLowerCase(Locale.getDefault());
                                if (value.contains(prefix)) {
                                    nlist.add(pkmn);
                                } else {
                                    String value2 = null;
                                    if (m != null && m.getName() != null) {
                                        value2 = m.getName().toLowerCase();
                                    }

                                    if (value2 != null && value2.contains(prefix)) {
                                        nlist.add(pkmn);
                                    }
                                }
                            }
                            values = nlist;
                        }
                    }
                    catch(Exception e) {

                    }

                    FilterResults results = new FilterResults();
                    results.values = values;
                    return results;
                }

            };
        }
    }
}
