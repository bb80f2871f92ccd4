/*
 * Shows a grid of application search results loaded page by page through a service connector, with
 * a panel above it that describes the active filter and offers a row of tag labels the user can
 * toggle. Two filters are kept apart: initialFilter is the filter given at creation, and its
 * "tags" array holds the tags on offer, refilled from the server's tags facet; filterBundle, from
 * the base class, holds the user's current choices and drives each request. loadNextDataPage sends
 * one request at a time, guarded by pageRequested. Its callback appends rows to itemList, advances
 * the page counters and refreshes the panel and the adapter. Impressions the adapter collects are
 * reported on pause and before each reload, and selecting a row either opens its tracking link or
 * resolves it to a store install intent.
 */
package com.peltenor.sdk.ui.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltenor.sdk.PeltenorSDKConnector;
import com.peltenor.sdk.common.CommonUtils;
import com.peltenor.sdk.common.SoftwareMarkets;
import com.peltenor.sdk.ui.PeltenorSDKConnectorUI;
import com.peltenor.sdk.ui.R;
import com.peltenor.sdk.ui.adapter.AppExploreAdapter;
import com.peltenor.sdk.ui.adapter.JSONObjectListAdapter;
import com.peltenor.sdk.ui.data.ACDataProvider;
import com.peltenor.sdk.ui.sort.AppExploreSortOrder;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppExploreGridFragment extends ExploreGridFragment {
    private static final String TAG = AppExploreGridFragment.class.getSimpleName();
    /**
     * Saved-state keys are prefixed with the class name so they cannot collide with keys the base
     * class writes into the same Bundle.
     */
    private static final String INITIAL_FILTER = AppExploreGridFragment.class.getName() + ".INITIAL_FILTER";
    private static final String LAST_SEARCH_TOKEN = AppExploreGridFragment.class.getName() + ".LAST_SEARCH_TOKEN";

    
    /**
     * The FILTER bundle inside the arguments becomes the initial filter the first time the view is
     * created, and TILE_TYPE chooses the adapter's tile layout.
     */
    public static AppExploreGridFragment newInstance(String appId, String mspId, ExploreGridTileType gridType, Bundle filterArgs, boolean clearTop) {
        AppExploreGridFragment frag = new AppExploreGridFragment();
        frag.setArguments(makeArguments(appId, mspId, gridType, filterArgs, clearTop));
        return frag;
    }
    
    /**
     * Counts replies received for sponsored items. Because AD_PAGE_SIZE is 1, each request asks
     * for one sponsored item at offset lastAdPage, so after two replies the next offset is 2.
     */
    protected int lastAdPage = 0;
    protected static final int AD_PAGE_SIZE = 1;
    /**
     * Set when a reply is short for both kinds of item and clearTop is false. While it is set and
     * itemList has rows, loadNextDataPage does nothing until reloadData clears the flag.
     */
    protected boolean dataBottomReached = false;
    /**
     * Search token from the latest reply that carried "searchToken". Impressions are sent with it,
     * and it is kept across recreation through onSaveInstanceState.
     */
    protected String mLastSearchToken;
    
    /**
     * Filter taken at creation. Tag clicks never change it; only replies overwrite its "tags" with
     * facet results, and those are the tags offered in the panel.
     */
    private Bundle initialFilter;
    private ACDataProvider dataProvider;
    
    /**
     * Created on first use and reused afterwards; onDestroy closes it.
     */
    @Override
    public ACDataProvider getACDataProvider() {
        if (dataProvider == null) {
            dataProvider = new ACDataProvider(getActivity());
        }
        return dataProvider;
    }
    
    @Override
    protected PeltenorSDKConnectorUI createPeltenorSDKConnectorInstance() {
        return new AppExploreGridSDKConnector(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        
        // The sort order starts at the first entry and is restored with the other state.
        currentSortOrder = AppExploreSortOrder.get(savedInstanceState == null ? 0 : savedInstanceState.getInt(SORT_ORDER, 0));
        // On first creation the argument filter is copied into a new Bundle, so later writes of
        // "tags" to initialFilter leave the arguments untouched. On recreation the saved filter
        // and search token are used instead.
        if (savedInstanceState == null) {
            initialFilter = new Bundle();
            if (getArguments().getBundle(FILTER) != null) initialFilter.putAll(getArguments().getBundle(FILTER));
        } else {
            initialFilter = savedInstanceState.getBundle(INITIAL_FILTER);
            mLastSearchToken = savedInstanceState.getString(LAST_SEARCH_TOKEN);
        }
        
        // Must run after initialFilter is set, because updateControls reads its tags.
        updateControls(v);
        
        return v;
    }
    
    /**
     * Copies the ids the adapter recorded as shown into two JSON arrays, plain and sponsored,
     * clears the adapter's lists and reports both with the last search token. It does nothing
     * without an adapter or when both lists are empty. The lists are cleared before the call, so
     * ids are dropped, and only logged, if sending fails.
     */
    public void sendAppImpressions() {
        AppExploreAdapter adapter;
        if ( ((adapter = (AppExploreAdapter)getListAdapter()) != null) && (adapter.displayedApps.size() > 0 || adapter.displayedAppsSponsored.size() > 0) ) {
            try {
                JSONArray arrApps = new JSONArray();
                for (String id : adapter.displayedApps)
                    arrApps.put(id);
                JSONArray arrSApps = new JSONArray();
                for (String id : adapter.displayedAppsSponsored)
                    arrSApps.put(id);
                adapter.displayedApps.clear();
                adapter.displayedAppsSponsored.clear();
                getPeltenorSDKConnector().searchApplicationsDisplayed(mLastSearchToken, arrApps, arrSApps, null);
            } catch (Exception ex) {
                Log.d(TAG, "onPause", ex);
            }
        }
    }
    
    @Override
    public void onPause() {
        // Impressions are flushed on every pause, so ids seen while visible are reported even if
        // the fragment never resumes.
        sendAppImpressions();
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        if (dataProvider != null)
            dataProvider.close();
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle(INITIAL_FILTER, initialFilter);
        outState.putString(LAST_SEARCH_TOKEN, mLastSearchToken);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // set the list adapter
        AppExploreAdapter adapter = new AppExploreAdapter(getActivity(), this, itemList, ExploreGridTileType.values()[getArguments().getInt(TILE_TYPE, ExploreGridTileType.Small.ordinal())]);
        setListAdapter(adapter);
    }
    
    /**
     * Time the last page request was sent; used only to log how long the reply took.
     */
    private long requestSentTime = 0;
    /** A page request is on its way; a reply, a failure or a new search clears it. */
    private boolean pageRequested = false;
    /**
     * Loads more data (pages) into the adapter.
     * @param position The current position in the adapter.
     */
    @Override
    public void loadNextDataPage(int position) {
        // Once the bottom is reached no further pages are fetched, but an empty list still lets a
        // request through.
        if (itemList.size() > 0 && dataBottomReached)
            return;
        
        // Skips when the service is not bound or a request is already in flight. Setting the flag
        // before sending keeps repeated scroll calls from issuing duplicate requests.
        if (!getPeltenorSDKConnector().isServiceBound() || pageRequested)
            return;
        pageRequested = true;
        this.beginLoadingProgress();
        try {
            requestSentTime = System.currentTimeMillis();
            
            // Plain results start at lastPage * PAGE_SIZE and sponsored ones at lastAdPage *
            // AD_PAGE_SIZE. With lastPage 2 and lastAdPage 2, the request asks for plain items
            // from 2 * PAGE_SIZE and one sponsored item from offset 2.
            getPeltenorSDKConnector().searchApplications(getArguments().getInt(PARTNER_ID, 0), getArguments().getInt(CHANNEL_ID, 0), null, filterBundle, lastPage * PAGE_SIZE, PAGE_SIZE, lastAdPage * AD_PAGE_SIZE, AD_PAGE_SIZE, false, new PeltenorSDKConnector.IServerResponseCallback() {
                @Override
                public void onResponse(String result) {
                    try {
                        long timeSpent = System.currentTimeMillis() - requestSentTime;
                        Log.v(TAG, "Time for request: " + timeSpent + " ms");
                        
                        JSONObject json = new JSONObject(result);
                        if (json.has("searchToken"))
                            mLastSearchToken = json.getString("searchToken");
                        JSONArray arr = json.getJSONArray("results");
                        
                        // The counters advance before the check below, so the list is cleared only
                        // when both were 0 before this reply. That happens on the first page of a
                        // search, or after a clearTop rewind, and old rows are replaced rather
                        // than extended.
                        lastPage++;
                        lastAdPage++;
                        if (lastPage <= 1 && lastAdPage <= 1)
                            itemList.clear();
                        
                        if (json.has("total"))
                            setTotalItems(json.getInt("total"));
                        
                        JSONObject o = null;
                        int appCount = 0,
                            appAdCount = 0;
                        // Rows of both kinds are appended in server order; the counts only decide
                        // below whether this was the last page.
                        for (int i=0; i<arr.length(); ++i) {
                            o = arr.getJSONObject(i);
                            if (o.has("sponsored") && o.getBoolean("sponsored"))
                                appAdCount++;
                            else
                                appCount++;
                            itemList.add(o);
                        }
                        
                        // A page counts as the end only when it is short for both kinds of item.
                        // With clearTop the counters rewind to 0, so the next request starts again
                        // from offset 0 and its reply clears the list. Otherwise the bottom is
                        // flagged.
                        if (appCount < PAGE_SIZE && appAdCount < AD_PAGE_SIZE) {
                            if (clearTop) {
                                dataBottomReached = false;
                                lastPage = 0;
                                lastAdPage = 0;
                            } else
                                dataBottomReached = true;
                        }
                        
                        // With clearTop, the oldest rows are dropped from the front until at most
                        // MAX_ITEMS remain.
                        if (clearTop) {
                            while (itemList.size() > MAX_ITEMS)
                                itemList.remove(0);
                        }
                        
                        // updating tags from facet
                        String query = null;
                        // The facet applies to the first non-empty value among query, url and
                        // metaKeywords in the initial filter, checked in that order.
                        if (initialFilter != null) {
                            query = initialFilter.getString("query");
                            if (TextUtils.isEmpty(query))
                                query = initialFilter.getString("url");
                            if (TextUtils.isEmpty(query))
                                query = initialFilter.getString("metaKeywords");
                        }
                        
                        // Facet tags replace the offered tags only for query, url or keyword
                        // searches; a filter made of categories alone keeps its original tag list.
                        if (!TextUtils.isEmpty(query) && json.has("tagsFacet") && initialFilter != null) {
                            ArrayList<String> relatedTags = new ArrayList<String>();
                            CommonUtils.jsonArrayToStringCollection(json.getJSONArray("tagsFacet"), relatedTags);
                            initialFilter.putStringArray("tags", relatedTags.toArray(new String[relatedTags.size()]));
                        }
                        
                        // The panel is refreshed before the adapter is notified, so the count and
                        // tags match the rows being shown.
                        updateControls(getView());
                        onDataSetChanged(ITEMS_TABLE, Integer.toString(getTotalItems()));
                        
                    } catch (Exception ex) {
                        Log.d(TAG, "onResponse", ex);
                    } finally {
                        // Runs even when parsing fails, so a bad reply never blocks the next page
                        // or leaves the progress indicator showing.
                        pageRequested = false;
                        endLoadingProgress();
                    }
                }
            });
        } catch (Exception ex) {
            // Failures while sending the request are reported through onServerError instead of
            // being logged; the connector's onServerError also lets the next page go.
            getPeltenorSDKConnector().onServerError(ex.toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onDataSetChanged(String dataTag, String dataSubTag) {
        // Only changes to ITEMS_TABLE are handled; other data tags are ignored.
        if (ITEMS_TABLE.equals(dataTag)) {
            // Notify the adapters that data has been changed
            JSONObjectListAdapter adapter;
            if ( (adapter = (JSONObjectListAdapter)getListAdapter()) != null) {
                adapter.notifyDataSetChanged();
                // On Honeycomb and later the grid's column count is aligned first and then passed
                // to the adapter, which needs it to lay out its tiles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    alignNumColumns();
                    adapter.setNumColumns(getGridView().getNumColumns());
                }
            }
            // Fires once early data is present, that is while lastPage is at most 1 and rows
            // exist. Exceptions from the listener are swallowed so they cannot interrupt loading.
            if (lastPage <= 1 && !itemList.isEmpty() && onContentChangedListener != null) {
                try {onContentChangedListener.onInitialDataLoaded();} catch (Exception ex) {}
            }
            endLoadingProgress();
        }
    }
    
    /**
     * Rebuilds the filter panel, reading the current choices from filterBundle and the offered
     * tags from initialFilter. A null view returns at once, and any failure inside, such as a
     * missing view, is only logged.
     */
    private void updateControls(View v) {
        if (v == null)
            return;
        
        try {
            ViewGroup layoutAppFilterInfo = (ViewGroup)v.findViewById(R.id.airm_layoutAppFilterInfo);
            TextView labelParam = (TextView)v.findViewById(R.id.airm_labelParam),
                    labelTotal = (TextView)v.findViewById(R.id.airm_labelTotal),
                    textCount = (TextView)v.findViewById(android.R.id.text2),
                    params1 = (TextView)v.findViewById(android.R.id.text1);
            HorizontalScrollView scrollerTags = (HorizontalScrollView)v.findViewById(R.id.airm_scrollerTags);
            ViewGroup layoutTags1 = (ViewGroup)v.findViewById(R.id.airm_layoutTags1),
                    layoutTags2 = (ViewGroup)v.findViewById(R.id.airm_layoutTags2);
            StringBuilder paramsList = new StringBuilder();
            
            // App search query
            String query = filterBundle.getString("query");
            String url = filterBundle.getString("url");
            String metaKeywords = filterBundle.getString("metaKeywords");
            int[] categories = filterBundle.getIntArray("categories");
            String[] tags = filterBundle.getStringArray("tags");
            String[] inputTags = initialFilter.getStringArray("tags");
            
            // The panel is shown when any filter key has content, including offered tags that none
            // of the current choices use.
            boolean infoPanelVisible = !TextUtils.isEmpty(query) || !TextUtils.isEmpty(url) || !TextUtils.isEmpty(metaKeywords) || 
                    (categories != null && categories.length > 0) || 
                    (tags != null && tags.length > 0) || 
                    (inputTags != null && inputTags.length > 0);
            layoutAppFilterInfo.setVisibility(infoPanelVisible ? View.VISIBLE : View.GONE);
            
            // Only the first matching kind of filter labels the panel: query, then url, then
            // keywords, then categories. The total count is shown for a query and hidden for url
            // or keywords; a category filter leaves its visibility as it was.
            if (!TextUtils.isEmpty(query)) {
                labelParam.setText(getString(R.string.airm_title_app_search) + ":");
                paramsList.append(query);
                labelTotal.setVisibility(TextView.VISIBLE);
                textCount.setVisibility(TextView.VISIBLE);
            } else if (!TextUtils.isEmpty(url)) {
                labelParam.setText(getString(R.string.airm_title_app_search_url) + ":");
                paramsList.append(url.replace("http://", "").replace("www.", ""));
                labelTotal.setVisibility(TextView.GONE);
                textCount.setVisibility(TextView.GONE);
            } else if (!TextUtils.isEmpty(metaKeywords)) {
                labelParam.setText(getString(R.string.airm_title_app_search_meta_keyworks) + ":");
                paramsList.append(metaKeywords);
                labelTotal.setVisibility(TextView.GONE);
                textCount.setVisibility(TextView.GONE);
            } else if (categories != null && categories.length > 0) {
                labelParam.setText(getString(R.string.airm_title_categories) + ":");
                // Names are looked up one category at a time, and ids with no row are skipped. The
                // separator goes only before the second and later names found, so ids 3, 7 and 9
                // with 7 missing give two names joined by ", ".
                int count = 0;
                for (int catId : categories) {
                    Cursor c = null;
                    try {
                        c = getACDataProvider().getCategory(null, catId);
                        if (c != null && c.moveToFirst()) {
                            if (count++ > 0)
                                paramsList.append(", ");
                            paramsList.append(c.getString(ACDataProvider.tCategories.colName));
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "updateControls", ex);
                    } finally {
                        if (c != null)
                            c.close();
                        if (dataProvider != null)
                            dataProvider.close();
                    }
                }
            }
            
            if (inputTags != null && inputTags.length > 0) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Both rows are emptied first so repeated calls do not stack duplicate labels.
                layoutTags1.removeAllViews();
                layoutTags2.removeAllViews();
                
                boolean selected = false;
                
                String[] tagList = inputTags,
                        selectedTags = tags != null ? tags : new String[0];
                
                int panelMargin = (int)getResources().getDimension(R.dimen.airm_panel_margin);
                LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT),
                        lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lparams.setMargins(panelMargin, 0, 0, 0);
                
                int count = 0;
                TextView text = null;
                // Each label stores its tag text and selection state as view tags, which
                // tagSelectorListener reads when it is tapped.
                for (String tag : tagList) {
                    text = (TextView)inflater.inflate(R.layout.airm_tag_text_view, null);
                    text.setText(tag);
                    text.setId(R.id.airm_tag_link);
                    text.setTag(R.id.airm_tag_id, tag);
                    text.setOnClickListener(tagSelectorListener);
                    selected = CommonUtils.isStirngInArray(selectedTags, tag);
                    if (selected) {
                        text.setBackgroundResource(R.drawable.airm_tag_sel_bg);
                        text.setTextColor(getResources().getColor(R.color.airm_tag_text_sel));
                        text.setTag(R.id.airm_tag_selected, true);
                    } else {
                        text.setBackgroundResource(R.drawable.airm_tag_norm_bg);
                        text.setTextColor(getResources().getColor(R.color.airm_tag_text_norm));
                        text.setTag(R.id.airm_tag_selected, false);
                    }
                    // Fewer than 6 tags fill one row. Otherwise the labels alternate, starting
                    // with the first row, so 7 tags put 4 in the first row and 3 in the second.
                    // The first label in a row has no margin, and later ones get panelMargin on
                    // the left.
                    if (tagList.length < 6)
                        layoutTags1.addView(text, layoutTags1.getChildCount() == 0 ? firstParams : lparams);
                    else {
                        if (count++ % 2 == 1)
                            layoutTags2.addView(text, layoutTags2.getChildCount() == 0 ? firstParams : lparams);
                        else
                            layoutTags1.addView(text, layoutTags1.getChildCount() == 0 ? firstParams : lparams);
                    }
                }
                labelTotal.setVisibility(TextView.VISIBLE);
                textCount.setVisibility(TextView.VISIBLE);
            }
            
            // Empty labels are made invisible rather than removed, so they keep their space in the
            // layout.
            if (params1 != null) {
                params1.setText(paramsList.toString());
                labelParam.setVisibility(paramsList.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                params1.setVisibility(paramsList.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
            
            TextView textTotalRecs = (TextView)v.findViewById(android.R.id.text2);
            textTotalRecs.setText(Integer.toString(getTotalItems()));
            // The tag scroller is shown when tags are either selected or offered.
            scrollerTags.setVisibility(((tags != null && tags.length > 0) || (inputTags != null && inputTags.length > 0)) ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            Log.d(TAG, "updateControls", ex);
        }
    }
    
    /**
     * Flips the tapped label's stored state and background, then adds the tag to filterBundle's
     * "tags" if it is not there, or removes it when deselecting. The array is written back and
     * reloadData starts a new search with the changed filter.
     */
    private View.OnClickListener tagSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tagId = (String)v.getTag(R.id.airm_tag_id);
            Boolean isSelected = (Boolean)v.getTag(R.id.airm_tag_selected);
            v.setBackgroundResource(isSelected ? R.drawable.airm_tag_norm_bg : R.drawable.airm_tag_sel_bg);
            v.setTag(R.id.airm_tag_selected, !isSelected);

            String[] tags = filterBundle.containsKey("tags") ? filterBundle.getStringArray("tags") : new String[0];
            if (!isSelected) {
                if (!CommonUtils.isStirngInArray(tags, tagId))
                    tags = CommonUtils.appendCollection(tags, tagId);
            } else
                tags = CommonUtils.removeFromCollection(tags, tagId);
            filterBundle.putStringArray("tags", tags);
            reloadData();
        }
    };
    
    @Override
    public void reloadData() {
        // The fragment's own paging state is reset and impressions of the old search are flushed
        // before the base reload, so they go out with the old search token.
        dataBottomReached = false;
        pageRequested = false;
        lastAdPage = 0;
        sendAppImpressions();
        super.reloadData();
    }
    
    @Override
    public void setFilter(Bundle filter) {
        // The panel is refreshed only when a view exists; otherwise onCreateView builds it later.
        super.setFilter(filter);
        if (getView() != null)
            updateControls(getView());
    }
    
    @Override
    public void setTotalItems(int totalItems) {
        super.setTotalItems(totalItems);
        // The shown total is updated only when the view exists; before that the stored value is
        // picked up by updateControls.
        View v = getView();
        if (v != null) {
            TextView textTotalRecs = (TextView)v.findViewById(android.R.id.text2);
            textTotalRecs.setText(Integer.toString(getTotalItems()));
        }
    }
    
    /**
     * Connector for the apps explorer fragment.
     */
    protected class AppExploreGridSDKConnector extends ExploreGridSDKConnector {
        public AppExploreGridSDKConnector(Context context) {
            super(context);
        }
        
        /**
         * Clears the in-flight flag so a failed request does not block further pages.
         */
        @Override
        public void onServerError(String message) {
            pageRequested = false;
            super.onServerError(message);
        }

        @Override
        protected void onBoundToService() {
            super.onBoundToService();
            try {
                // Once the service is bound, applications monitoring is switched on and stored
                // categories are checked for age.
                peltenorService.enableApplicationsMonitoring(true);
                
                Date d = getACDataProvider().getCategoriesUpdate(null);
                // The categories are fetched again when they have never been stored or are older
                // than categoryExpirationMils, which is 30 days.
                if (d == null || (System.currentTimeMillis() - d.getTime()) > ACDataProvider.categoryExpirationMils) {
                    // The reply is stored through handleCategoriesJSON, and every
                    // AppFilterFragment in the activity is then told that the categories table
                    // changed.
                    getCategories(new PeltenorSDKConnector.IServerResponseCallback() {
                        @Override
                        public void onResponse(String responseJSON) {
                            try {
                                getACDataProvider().handleCategoriesJSON(new JSONObject(responseJSON));
                                // The filters of this activity reload their category lists.
                                for (Fragment f : getActivity().getSupportFragmentManager().getFragments()) {
                                    if (f instanceof AppFilterFragment)
                                        ((AppFilterFragment) f).onDataSetChanged(ACDataProvider.tCategories.NAME, null);
                                }
                            } catch (Exception ex) {
                                Log.d(TAG, "onServerReponse:GetCategoriesParcel", ex);
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                Log.d(TAG, "onBoundToService", ex);
            }
        }
    }
    
    @Override
    protected boolean onItemSelected(JSONObject jsonData) {
        // The base class gets the first chance; when it handles the row, nothing more happens
        // here. Otherwise the method returns true whatever the outcome.
        if (super.onItemSelected(jsonData))
            return true;
        
        try {
            if (jsonData.has("trackingUrl")) {
                try {
                    // Sponsored rows open their tracking URL directly. Other rows go through
                    // searchApplicationClick, whose reply names the store, the native id and a
                    // native URL.
                    if (jsonData.has("sponsored") && jsonData.getBoolean("sponsored")) {
                        getActivity().startActivity(SoftwareMarkets.webIntent(jsonData.getString("trackingUrl")));
                    } else {
                        final String trackingUrl = jsonData.getString("trackingUrl");
                        getPeltenorSDKConnector().searchApplicationClick(trackingUrl, new PeltenorSDKConnector.IServerResponseCallback() {
                            @Override
                            public void onResponse(String jsonData) {
                                try {
                                    Log.v(TAG, "Tracking URL data: " + jsonData);
                                    
                                    JSONObject json = new JSONObject(jsonData);
                                    int store = json.getInt("store");
                                    String nativeId = json.getString("nativeId");
                                    String applicationURL = json.getString("nativeUrl");
                                    
                                    // An empty native URL falls back to the tracking URL.
                                    if (TextUtils.isEmpty(applicationURL))
                                        applicationURL = trackingUrl;

                                    Intent intent = null;
                                    try {
                                        intent = SoftwareMarkets.installApplication(getActivity(), nativeId, store, applicationURL);
                                    } catch (Exception iex) {
                                        Log.d(TAG, "onItemSelected:Installing", iex);
                                        if (!TextUtils.isEmpty(trackingUrl)) {
                                            intent = SoftwareMarkets.webIntent(trackingUrl);
                                        }
                                    }
                                    if (intent != null)
                                        getActivity().startActivity(intent);
                                } catch (Exception ex) {
                                    // When the response cannot be parsed, the tracking URL is
                                    // opened, with http:// added when it has no scheme.
                                    getActivity().startActivity(SoftwareMarkets.webIntent(trackingUrl));
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Failures while starting the click request are routed through onServerError,
                    // which also clears pageRequested.
                    getPeltenorSDKConnector().onServerError(ex.toString());
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "onItemSelected", ex);
        }
        
        return true;
    }
}
