/*
 * Shows an indoor map for the current shopping location in a WebView, with an autocomplete search
 * box over that location's outlets. `initializeView` wires the WebView and the
 * `JavaScriptInterface` bridge, picks a location from the arguments or the current selection, then
 * calls `loadLocation`, which fills the search adapter and loads the map URL. The page calls back
 * through the bridge for keys, offer counts and outlet details, and to open offers or merchant
 * screens. `loadContentInBackground` builds the map-id index that those callbacks read.
 * `onChangeLocation` reloads everything only when the location id really changed.
 */
package com.mimelor.rustans.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.gson.Gson;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOutlet;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.utils.TypefacePlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class StoreFinderFragment extends MimelorFragment {
    private static final String TAG = "StoreFinderFragment";

    /**
     * Location id last loaded; `onChangeLocation` compares against it to skip reloading the same
     * location.
     */
    private Integer mSelectedLocationId;

    /**
     * URL last loaded into the WebView, read from the server default keyed by the location id.
     */
    private String mBaseUrl;

    private WebView mWebView;

    private AutoCompleteTextView mSearchEditTextView;

    private JavaScriptInterface mJsInterface;

    /**
     * Location whose map is shown; the bridge builds its key, community id and campaign queries
     * from this id, returning "-1" for key and community id while it is null.
     */
    private SLocation mLocation;

    /**
     * Outlet passed in through `OUTLET_ID`; the page reads it via `getSelectedOutlet`, and a
     * location change clears it.
     */
    private SOutlet mSelectedOutlet;

    /**
     * Index from map id to outlet, filled by `loadContentInBackground` and read by `showOffers`,
     * `showMerchantDetail` and `getOutletDetail`; outlets whose map id is null or 0 are left out,
     * and when two outlets share a map id the later one in the list wins.
     */
    private HashMap<Long, SOutlet> mMapidOutlets;

    public StoreFinderFragment() {
        super(R.layout.store_finder);
    }

    /**
     * Applies one fixed color resource to the action bar whatever the location id, then toggles
     * title display off and on; any exception, such as one from a null location or action bar, is
     * swallowed and leaves the bar as it was.
     */
    public void updateActionBarBackground(Context context,
            ActionBar actionBar, SLocation location) {
        try {

            Integer id = location.getId();
            Integer bgResId = -1;
            if (id == null || id == 0 || id == -1) {
                bgResId = 0;
            }

            bgResId = context.getResources().getColor(R.color.asia_malls_color_1);
            actionBar.setBackgroundDrawable(new ColorDrawable(bgResId));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        } catch (Exception e) {

        }
    }

    @Override
    void onChangeLocation() {
        final Integer id = LocationSelectFragment.getCurrentLocationId(getActivity());
        // The first test compares references, so it matches two nulls or the same Integer object;
        // equal values held in different Integer objects (for example two boxed 500s) only match
        // through the `equals` check below.
        if (id == mSelectedLocationId) {
            updateActionBarBackground(getActivity(), getSherlockActivity()
                    .getSupportActionBar(), mLocation);
            return;
        }

        if (id != null && mSelectedLocationId != null
                && id.equals(mSelectedLocationId)) {
            updateActionBarBackground(getActivity(), getSherlockActivity()
                    .getSupportActionBar(), mLocation);
            return;
        }

        // The location changed: record the new id and drop the selected outlet, which belonged to
        // the old map, so `getSelectedOutlet` reports "[-1]" afterwards.
        mSelectedLocationId = id;
        mSelectedOutlet = null;
        final SLocation location = LocationSelectFragment.getCurrentLocation(getActivity());
        loadLocation(location);
    }

    /**
     * Sets `mLocation`, the title, the search list, the map and the action bar in that order; with
     * a null location the title is cleared but the search list and map keep their previous
     * content.
     */
    private void loadLocation(SLocation location) {
        mLocation = location;
        if (location != null) {
            setTitle(location.getName());
        } else {
            setTitle("");
        }
        // Both steps below read location.getId(), so they wait for a location.
        if (location != null) {
            initializeSearch(location);
            reLoadMap(location);
        }

        updateActionBarBackground(getActivity(), getSherlockActivity()
                .getSupportActionBar(), mLocation);
    }

    private void reLoadMap(SLocation location) {
        // Each location has its own URL key; for location id 7 the key is "INDOOR_MAP_URL_7".
        // Loading it fires the `WebClient` callbacks and the page then queries the bridge.
        mBaseUrl =
                getClientDataManager().getServerDefault(getActivity(),
                        "INDOOR_MAP_URL_" + location.getId());
        mWebView.loadUrl(mBaseUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    void initializeView() {
        // Recording the id here means a later `onChangeLocation` with the same id only refreshes
        // the action bar instead of reloading the map.
        mSelectedLocationId = LocationSelectFragment.getCurrentLocationId(getActivity());

        mWebView = (WebView) getView().findViewById(R.id.storeFinderWebView);
        // The client is set before `loadLocation` loads the first URL, so the progress indicator
        // and link handling cover that first load too.
        mWebView.setWebViewClient(new WebClient());

        // If this setup throws, `mJsInterface` may stay null; the search click handler checks for
        // that before highlighting.
        try {
            mLocation = LocationSelectFragment.getCurrentLocation(getActivity());
            mJsInterface = new JavaScriptInterface();

            mWebView.getSettings().setJavaScriptEnabled(true);
            // The page reaches the bridge as the global object "JSInterface"; this only works with
            // JavaScript enabled on the line above.
            mWebView.addJavascriptInterface(mJsInterface, "JSInterface");
            // Consuming long clicks and disabling them keeps the WebView's default long-press
            // handling from running on the map.
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            mWebView.setLongClickable(false);
            mWebView.setWebChromeClient(new MyWebChromClient());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mSearchEditTextView = (AutoCompleteTextView) getView().findViewById(R.id.autoCompleteTextView1);
        mSearchEditTextView.setTypeface(TypefacePlus.getTypeface(getActivity(),
                getResources().getString(R.string.app_font_light)));

        SLocation location = null;

        // `OUTLET_ID` sets the selected outlet only when its location can be found. `LOCATION_ID`,
        // checked next, then overrides the location but keeps that outlet: `OUTLET_ID` 12 in
        // location 3 plus `LOCATION_ID` 5 shows location 5 with outlet 12 still selected. If
        // neither yields a location, the currently selected one is used.
        if (getArguments() != null && getArguments().containsKey("OUTLET_ID")) {
            final Integer outletId = getArguments().getInt("OUTLET_ID");
            final SOutlet outlet = getClientDataManager().getOutletById(getActivity(), outletId);
            if (outlet != null) {
                location = getClientDataManager().getLocationById(getActivity(), outlet.getLocationId());
            }
            if (location != null) {
                mSelectedOutlet = outlet;
                mLocation = location;
            }
        }

        if (getArguments() != null && getArguments().containsKey("LOCATION_ID")) {
            final Integer locId = getArguments().getInt("LOCATION_ID");
            location = getClientDataManager().getLocationById(getActivity(), locId);
            if (location != null) {
                mLocation = location;
            }
        }

        if (location == null) {
            location = LocationSelectFragment.getCurrentLocation(getActivity());
        }

        // `loadLocation` overwrites `mLocation` with this location, so the assignments above
        // matter only when it is non-null.
        loadLocation(location);
    }

    private void initializeSearch(SLocation location) {
        mSearchEditTextView = (AutoCompleteTextView) getView().findViewById(R.id.autoCompleteTextView1);
        mSearchEditTextView.setTypeface(TypefacePlus.getTypeface(getActivity(),
                getResources().getString(R.string.app_font_light)));
        // A threshold of 1 shows suggestions after the first typed character.
        mSearchEditTextView.setThreshold(1);

        mSearchEditTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            mSearchEditTextView.getWindowToken(), 0);

                    // The adapter returns items from its filtered list, so the position matches
                    // the suggestion the user tapped.
                    final SOutlet o = (SOutlet) mSearchEditTextView.getAdapter().getItem(
                            position);
                    System.out.println("onItemClick :  " + o.getName());
                    mSearchEditTextView.setText(o.getName());
                    // The map is asked to highlight the outlet as a one-element JSON array, e.g.
                    // map id 4021 becomes "[4021]"; outlets with no map id are only put into the
                    // text box.
                    if (mJsInterface != null && o.getMapId() != null
                            && o.getMapId() != 0) {
                        mJsInterface.highlightOutlets("[" + o.getMapId() + "]");
                    }

                } catch (Exception ex) {
                }
            }
        });

        // Only outlets of this location are offered as suggestions.
        ArrayList<SOutlet> values =
                getClientDataManager().getOutletsBy(getActivity(),
                        location.getId(), null);
        OutletAdapter adapter =
                new OutletAdapter(getActivity(),
                        android.R.layout.simple_dropdown_item_1line, values);
        mSearchEditTextView.setAdapter(adapter);
    }


    @Override
    boolean shouldLoadDatabaseIfRequired() {
        return true;
    }

    @Override
    void refreshView() {
    }

    @Override
    void loadContentInBackground() {
        // Indexes every outlet, not just the current location's, so map ids from any location
        // resolve. If loading throws, `mMapidOutlets` keeps its previous value.
        try {
            final ArrayList<SOutlet> outlets = getClientDataManager().getAllOutlets(getActivity());
            // Initial capacity is the outlet count, the most entries the loop can add.
            mMapidOutlets = new HashMap<Long, SOutlet>(outlets.size());
            for(SOutlet o : outlets) {
                final Long mapid = o.getMapId();
                if (mapid != null && mapid != 0) {
                    mMapidOutlets.put(mapid, o);
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    boolean shouldUpdateContent() {
        return false;
    }

    @Override
    boolean updateContentInBackground() {
        return false;
    }

    @Override
    void loadView() {
        if (mSearchEditTextView != null) {
            // Shows the search box one second after the view loads; the runnable checks the field
            // again because it runs later.
            mSearchEditTextView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mSearchEditTextView != null)
                        mSearchEditTextView.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
    }

    /**
     * Shows the activity's indeterminate progress between page start and finish, checking for a
     * null activity because callbacks can arrive while the fragment is detached.
     */
    public class WebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (getSherlockActivity() != null) {
                getSherlockActivity().setProgressBarIndeterminateVisibility(true);
            }
            Log.d(TAG, "onPageStarted = " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading = " + url);
            // Returning true for this one fixed address stops the WebView from navigating to it;
            // every other URL returns false and loads inside the WebView.
            if (url != null && url.equalsIgnoreCase("http://www.micello.com/"))
                return true;
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (getSherlockActivity() != null) {
                getSherlockActivity().setProgressBarIndeterminateVisibility(false);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            Log.d(TAG, "onReceivedError");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    public class MyWebChromClient extends WebChromeClient {
        static final String TAG = "MyWebChromClient";
    }

    final class JavaScriptInterface {

        public JavaScriptInterface() {

        }

        @JavascriptInterface
        public String getKey() {
            Log.d(TAG, "getKey");
            String key = "-1";
            if (mLocation == null) {
                key = "-1";
            } else {
                // The key is read per location, e.g. "INDOOR_MAP_KEY_7"; if the server default is
                // missing, null is returned to the page as is.
                key = getClientDataManager().getServerDefault(getActivity(), "INDOOR_MAP_KEY_" + mLocation.getId());
                if (key != null) {
                    Log.d(TAG, "key loaded");
                }
            }
            return key;
        }

        @JavascriptInterface
        public String getCommunityId() {
            Log.d(TAG, "getCommunityId");
            String communityId = "-1";
            if (mLocation == null) {
                communityId = "-1";
            } else {
                communityId = getClientDataManager().getServerDefault(getActivity(), "INDOOR_MAP_COMMUNITY_ID_" + mLocation.getId());
                if (communityId != null) {
                    Log.d(TAG, "communityId = " + communityId);
                }
            }

            return communityId;
        }

        @SuppressLint("UseSparseArrays")
        @JavascriptInterface
        public String getOutletIds() {
            Log.d(TAG, "getOutletIds");

            // Counts how many campaigns of the current location list each outlet id. Campaigns A
            // [5, 9] and B [5] give outlet 5 two offers and outlet 9 one. The result is a JSON
            // array of {mapid, offerscount} objects, one per outlet found, in HashMap iteration
            // order. Any exception, for instance with no location, returns "[]".
            String result = "[]";
            try {

                final ArrayList<SCampaign> camps =
                        getClientDataManager().getCampaignsBy(
                                getActivity(),
                                null,
                                null,
                                null,
                                mLocation.getId());
                final HashMap<Integer, Integer> outletCounts = new HashMap<Integer, Integer>();
                Integer[] outletIds = null;
                for (SCampaign c : camps) {
                    outletIds = c.getOutletIds();
                    if (outletIds == null) {
                        continue;
                    }
                    for (Integer oid : outletIds) {
                        Integer count = 1;
                        if (outletCounts.containsKey(oid)) {
                            count = outletCounts.get(oid) + 1;
                        }
                        outletCounts.put(oid, count);
                    }
                }

                final ArrayList<HashMap<String, Long>> al = new ArrayList<HashMap<String, Long>>();
                HashMap<String, Long> object;
                Set<Map.Entry<Integer, Integer>> entrySet = outletCounts.entrySet();
                for (Map.Entry<Integer, Integer> entry : entrySet) {
                    final Integer oid = entry.getKey();
                    final Integer count = entry.getValue();
                    final SOutlet outlet = getClientDataManager().getOutletById(getActivity(), oid);
                    // Outlet ids with no stored outlet are skipped, so the array can be shorter
                    // than the number of counted ids.
                    if (outlet == null) {
                        continue;
                    }
                    object = new HashMap<String, Long>(2);
                    object.put("mapid", outlet.getMapId());
                    object.put("offerscount", (long) count);
                    al.add(object);
                }

                Gson gson = new Gson();
                result = gson.toJson(al);
                Log.d(TAG, result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @JavascriptInterface
        public void showOffers(String mapIdStr) {
            if (mapIdStr == null) {
                return;
            }

            Long mapId = null;
            try {
                mapId = Long.parseLong(mapIdStr);
            } catch (Exception ex) {
                return;
            }

            final SOutlet outlet = mMapidOutlets.get(mapId);
            if (outlet == null) {
                return;
            }

            final ArrayList<SCampaign> camps =
                    getClientDataManager().getCampaignsBy(
                            getActivity(),
                            outlet.getId(),
                            null,
                            null,
                            null);

            if (camps != null && camps.size() > 0) {
                Bundle b = new Bundle(1);
                b.putInt("OUTLET_ID", outlet.getId());
                MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                        OffersListingFragment.class,
                        b);
            }
            else {
                Utils.showAlertDialog(true, getActivity(), "", "No offers for this outlet", null);
            }
        }

        @JavascriptInterface
        public void showMerchantDetail(String mapIdStr) {
            if (mapIdStr == null) {
                return;
            }

            Long mapId = null;
            try {
                mapId = Long.parseLong(mapIdStr);
            } catch (Exception ex) {
                return;
            }

            final SOutlet outlet = mMapidOutlets.get(mapId);
            if (outlet == null) {
                return;
            }

            if (outlet.getMerchantId() != null && outlet.getMerchantId() > 0) {
                Bundle b = new Bundle(1);
                b.putInt("MERCHANT_ID", outlet.getMerchantId());
                MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                        MerchantFragment.class,
                        b);
            }
        }

        @JavascriptInterface
        public String getOutletDetail(String mapIdStr) {
            if (mapIdStr == null) {
                return "";
            }

            Long mapId = null;
            SOutlet outlet = null;
            try {
                mapId = Long.parseLong(mapIdStr);
                outlet = mMapidOutlets.get(mapId);
            } catch (Exception ex) {
                return "";
            }

            if (outlet == null) {
                return "";
            }

            String result = "";
            try {
                Integer count = getClientDataManager().getCampaignsBy(
                        getActivity(),
                        outlet.getId(),
                        null,
                        null,
                        null).size();
                HashMap<String, String> object = new HashMap<String, String>(2);
                if (outlet.getAddress() != null && outlet.getAddress().getUnitNo() != null) {
                    object.put("unitnumber", outlet.getAddress().getUnitNo());
                }
                if (count != null) {
                    object.put("offerscount", count.toString());
                }
                final ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>(1);
                al.add(object);
                Gson gson = new Gson();
                result = gson.toJson(al);
                Log.d(TAG, result);
            } catch (Exception ex) {
            }
            return result;
        }

        @JavascriptInterface
        public String getSelectedOutlet() {
            // "[-1]" is returned when no outlet with a map id is selected, in the same array form
            // used by `highlightOutlets`.
            String mapids = "[-1]";
            if (mSelectedOutlet != null && mSelectedOutlet.getMapId() != null && mSelectedOutlet.getMapId() != 0) {
                mapids = "[" + mSelectedOutlet.getMapId().toString() + "]";
                Log.d(TAG, "getSelectedOutlet: mapids = " + mapids);
            }
            return mapids;
        }

        /**
         * Calls the page's `highlightOutlets` function through a javascript: URL, wrapping the
         * argument in single quotes, so the string must contain none; the search handler passes
         * "[mapId]".
         */
        protected void highlightOutlets(String jsonArrayMapIds) {
            if (jsonArrayMapIds == null) {
                return;
            }

            Log.d(TAG, "highlightOutlets: mapids = " + jsonArrayMapIds);

            try {
                mWebView.loadUrl(String.format("javascript:highlightOutlets('%s')",
                        jsonArrayMapIds));
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The base adapter is built without items; `getCount` and `getItem` read `filterContents`
     * instead. `contents` keeps the full outlet list that filtering starts from, and
     * `filterContents` holds the current matches.
     */
    class OutletAdapter extends ArrayAdapter<SOutlet> implements Filterable {
        ArrayList<SOutlet> contents;
        ArrayList<SOutlet> filterContents;

        public OutletAdapter(Context context, int resource, List<SOutlet> objects) {
            super(context, resource);
            contents = new ArrayList<SOutlet>(objects);
            filterContents = new ArrayList<SOutlet>(objects);
        }

        @Override
        public int getCount() {
            return filterContents == null ? 0 : filterContents.size();
        }

        @Override
        public SOutlet getItem(int position) {
            return filterContents == null ? null : filterContents.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base view is built from the dropdown layout; its text is then replaced with the
            // outlet name.
            View view = super.getView(position, convertView, parent);

            try {
                final SOutlet o = getItem(position);
                if (o != null) {
                    ((TextView) view).setText(o.getName());
                }

            } catch (Exception ex) {

            }
            return view;
        }

        @Override
        public Filter getFilter() {
            Filter filterLocation = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint,
                        FilterResults results) {
                    // With no matches the list is only invalidated, and `filterContents` keeps its
                    // previous items.
                    if (results.count == 0) {
                        notifyDataSetInvalidated();
                    } else {
                        filterContents = (ArrayList<SOutlet>) results.values;
                        notifyDataSetChanged();
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<SOutlet> nObjectList = new ArrayList<SOutlet>();

                    if (constraint == null || constraint.length() == 0) {
                        nObjectList.addAll(contents);
                    } else {
                        for (final SOutlet p : contents) {
                            if (p.getName()
                                    .toUpperCase(Locale.getDefault())
                                    .contains(
                                            constraint.toString().toUpperCase(
                                                    Locale.getDefault()))) {
                                nObjectList.add(p);
                            }
                        }
                    }
                    results.values = nObjectList;
                    results.count = nObjectList.size();
                    return results;
                }
            };
            return filterLocation;
        }

    }
}
