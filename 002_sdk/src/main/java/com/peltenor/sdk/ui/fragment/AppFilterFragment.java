/*
 * Lets the user narrow an application list by platform, store, price and category, holding every
 * choice in one Bundle, filterState, that all handlers read and change. onCreateView fills that
 * bundle from saved instance state or from the arguments, and falls back to stored preferences
 * when it is still empty; it then wires the buttons and the category list. Each toggle edits
 * filterState, repaints its buttons through an update method and calls notifyFilterChanged, which
 * saves the state before the superclass passes it on. getFilter hands out a copy with catch-all
 * selections removed, and onDestroyView saves once more and closes the categories cursor.
 */
package com.peltenor.sdk.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.peltenor.sdk.Constants;
import com.peltenor.sdk.common.CommonUtils;
import com.peltenor.sdk.common.Platforms;
import com.peltenor.sdk.common.PreferencesManager;
import com.peltenor.sdk.common.SoftwareMarkets;
import com.peltenor.sdk.ui.R;
import com.peltenor.sdk.ui.data.ACDataProvider;
import com.peltenor.sdk.ui.view.SelfResizableListView;

import java.util.Map;

public class AppFilterFragment extends AbstractFilterFragment {
	
	private static final String TAG = AppFilterFragment.class.getSimpleName();
	/**
	 * Prefixed with the class name; used as a key both in the fragment arguments and in the saved
	 * instance state.
	 */
	private static final String CATEGORIES_VISIBLE = AppFilterFragment.class.getName() + ".CATEGORIES_VISIBLE";
	
	/**
	 * These names serve as Bundle keys in filterState and also as the preference keys in
	 * saveFilterState and readStoredFilterSettings.
	 */
	public static final String QUERY_SELECTED = "query";
	public static final String PLATFORM_SELECTED = "platforms";
	public static final String MARKETS_SELECTED = "stores";
	public static final String COST_SELECTED = "price";

	/**
	 * Price values are kept together in COST_SELECTED as one comma-joined string, for example
	 * "free,paid".
	 */
	public static final String COST_FREE = "free";
	public static final String COST_PAID = "paid";
	public static final String CATEGORIES_SELECTED = "categories";
	public static final String TAGS_SELECTED = "tags";
	
	private ViewGroup layoutMarkets;
	private Button btnPlatformAndroid;
	private Button btnPlatformIOS;
	private Button btnMarketGoogle;
	private Button btnMarketAmazon;
	private Button btnMarketNook;
	private Button btnMarketWandoujia;
	private Button btnCostPaid;
	private Button btnCostFree;
	private View layoutCategories;
	private Button btnSelectNone;
	private Button btnSelectAll;
	
	/**
	 * Owned by this fragment: replaced in onDataSetChanged and closed in onDestroyView.
	 */
	private Cursor cursor = null;
	private boolean categoriesVisible = true;
	/**
	 * Runs the 500 ms delayed default-filling tasks posted by updateMarketControls and
	 * updateCostControls.
	 */
	private Handler mHandler = new Handler();
	
	private SelfResizableListView listView = null;
	/**
	 * Looks the list up lazily, so it returns null until the fragment's view exists.
	 */
	private SelfResizableListView getListView() {
		if (listView == null && getView() != null) {
			listView = ((SelfResizableListView) getView().findViewById(android.R.id.list));
		}
		return listView;
	}
	
	/** Saves specified application filters state in data storage. */
	public void saveFilterState(final Context context, final Bundle filter) {
		// Passes null for any key that is missing; an empty price string also becomes null, and
		// categories are only written while the category panel is visible.
		try {
			PreferencesManager.setIntArrayValue(context, PLATFORM_SELECTED, filter.containsKey(PLATFORM_SELECTED) ? filter.getIntArray(PLATFORM_SELECTED) : null);
			PreferencesManager.setIntArrayValue(context, MARKETS_SELECTED, filter.containsKey(MARKETS_SELECTED) ? filter.getIntArray(MARKETS_SELECTED) : null);
			PreferencesManager.setStringValue(context, COST_SELECTED, (filter.containsKey(COST_SELECTED) && !TextUtils.isEmpty(filter.getString(COST_SELECTED))) ? filter.getString(COST_SELECTED) : null);
			PreferencesManager.setIntArrayValue(context, CATEGORIES_SELECTED, (filter.containsKey(CATEGORIES_SELECTED) && this.categoriesVisible) ? filter.getIntArray(CATEGORIES_SELECTED) : null);
		} catch (Exception ex) {
			// On failure the whole bundle is logged, so the value that broke the write shows up in
			// the log.
			Log.v(TAG, filter.toString());
			Log.d(TAG, "saveFilterState", ex);
		}
	}
	/** Reads application filters from data storage. */
	public static void readStoredFilterSettings(Context activity, Bundle filterState, boolean categoriesVisible) {
		// Fills the caller's bundle in place; values already in it are overwritten for platforms,
		// stores and categories, but not for a non-empty price.
		int[] platforms = PreferencesManager.getIntArrayValue(activity, PLATFORM_SELECTED, null);
		if (platforms != null) filterState.putIntArray(PLATFORM_SELECTED, platforms);
		
		int[] markets = PreferencesManager.getIntArrayValue(activity, MARKETS_SELECTED, null);
		if (markets != null) {
			// With nothing stored, the store filter starts with just Constants.MARKET.
			filterState.putIntArray(MARKETS_SELECTED, markets);
		} else {
			// default installed market filters
			filterState.putIntArray(MARKETS_SELECTED, new int[]{Constants.MARKET.ordinal()});
		}
		
		String cost = PreferencesManager.getStringValue(activity, COST_SELECTED);
		// A stored price is only used when the bundle has no non-empty price of its own.
		if (!TextUtils.isEmpty(cost) && (!filterState.containsKey(COST_SELECTED) || TextUtils.isEmpty(filterState.getString(COST_SELECTED)))) {
			filterState.putString(COST_SELECTED, cost);
		}
		// Runs after the stored platforms were read, so Android becomes the default only when
		// neither storage nor the caller gave platforms.
		if (!filterState.containsKey(PLATFORM_SELECTED) || filterState.getIntArray(PLATFORM_SELECTED) == null) {
			// default android filter
			filterState.putIntArray(PLATFORM_SELECTED, new int[]{Platforms.Android.ordinal()});
		}

		int[] categories = PreferencesManager.getIntArrayValue(activity, CATEGORIES_SELECTED, null);
		if (categories != null) filterState.putIntArray(CATEGORIES_SELECTED, categories);
	}
	/** Creates bundle arguments set for the application filter fragment. */
	public static Bundle makeArguments(Bundle filterState, boolean categoriesVisible) {
		// The filter bundle is put into the arguments as given; onCreateView copies it into a
		// fresh bundle with putAll before changing it.
		Bundle args = new Bundle();
		args.putBundle(FILTER, filterState);
		args.putBoolean(CATEGORIES_VISIBLE, categoriesVisible);
		return args;
	}
	/** Creates a new application filter fragment instance. */
	public static AppFilterFragment newInstance(Bundle filterState, boolean categoriesVisible) {
		AppFilterFragment f = new AppFilterFragment();
		f.setArguments(makeArguments(filterState, categoriesVisible));
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.airm_app_filter, container, false);

		// A null savedInstanceState means first creation, so state comes from the arguments;
		// otherwise the bundle restored by the framework is used.
		if (savedInstanceState == null) {
			this.filterState = new Bundle();
			if (getArguments().containsKey(FILTER) && getArguments().getBundle(FILTER) != null) {
				this.filterState.putAll(getArguments().getBundle(FILTER));
			}
			this.categoriesVisible = getArguments().getBoolean(CATEGORIES_VISIBLE);
		} else {
			this.filterState = savedInstanceState.getBundle(FILTER);
			this.totalRecords = savedInstanceState.getInt(TOTAL_RECORDS, 0);
			this.categoriesVisible = savedInstanceState.getBoolean(CATEGORIES_VISIBLE, false);
		}

		this.layoutMarkets = (ViewGroup) view.findViewById(R.id.layoutFilterAppStore);
		this.btnMarketGoogle = (Button) view.findViewById(R.id.btnMarketGoglePlay);
		this.btnMarketAmazon = (Button) view.findViewById(R.id.btnMarketAmazon);
		this.btnMarketNook = (Button) view.findViewById(R.id.btnMarketNook);
		this.btnMarketWandoujia = (Button) view.findViewById(R.id.btnMarketWandoujia);
		this.btnCostPaid = (Button) view.findViewById(R.id.btnPricePaind);
		this.btnCostFree = (Button) view.findViewById(R.id.btnPriceFree);
		this.layoutCategories = view.findViewById(R.id.layoutCategories);
		this.listView = (SelfResizableListView) view.findViewById(android.R.id.list);
		
		// Stored preferences are read only when the arguments and saved state gave nothing, so any
		// passed filter replaces them entirely.
		if (filterState.isEmpty()) {
			readStoredFilterSettings(this.getActivity(), this.filterState, this.categoriesVisible);
		}

		// Each button group is wired only when all of its views are set, so a group that is absent
		// is skipped.
		if (btnPlatformAndroid != null && btnPlatformIOS != null) {
			updatePlatformControls();
			btnPlatformAndroid.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					togglePlatformFilter(Platforms.Android);
				}
			});
			btnPlatformIOS.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					togglePlatformFilter(Platforms.iOS);
				}
			});
		}
		// add is false here, so each store button works as a plain on/off toggle.
		if (btnMarketGoogle != null && btnMarketAmazon != null && btnMarketNook != null && btnMarketWandoujia != null) {
			updateMarketControls();
			btnMarketGoogle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleMarketFilter(SoftwareMarkets.GooglePlay, false);
				}
			});
			btnMarketAmazon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleMarketFilter(SoftwareMarkets.Amazon, false);
				}
			});
			btnMarketNook.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleMarketFilter(SoftwareMarkets.Nook, false);
				}
			});
			btnMarketWandoujia.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleMarketFilter(SoftwareMarkets.Wandoujia, false);
				}
			});
		}
		if (btnCostPaid != null && btnCostFree != null) {
			updateCostControls();
			btnCostPaid.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleCostFilter(COST_PAID);
				}
			});
			btnCostFree.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleCostFilter(COST_FREE);
				}
			});
		}
		
		if (btnSelectNone != null) {
			
		}
		
		// The cursor is only loaded when categories are shown; if loading fails the list keeps no
		// adapter and updateCategoriesControls returns early.
		if (isCategoriesVisible()) {
			try {
				// Reading all available categories
				this.cursor = getACDataProvider().getAllCategories(null, 0);
				CategoriesListAdapter adapter = new CategoriesListAdapter(getActivity(), this.cursor);
				this.listView.setAdapter(adapter);
				this.listView.setOnItemClickListener(adapter);
			} catch (Exception ex) {
				Log.e(TAG, "onCreateView", ex);
			}
		}
		this.layoutCategories.setVisibility(this.categoriesVisible ? View.VISIBLE: View.GONE);
		// Checks the rows of categories already in filterState once the adapter is set.
		updateCategoriesControls();
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the visibility flag is added here; the rest of the saved state is left to the
		// superclass.
		outState.putBoolean(CATEGORIES_VISIBLE, this.categoriesVisible);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
		// Saving criteria values
		saveFilterState(this.getActivity(), this.filterState);
		// Cleaning resources
		if (cursor != null) cursor.close();
		// The filter is saved before the view goes away, so the next onCreateView with no
		// arguments finds it in preferences.
		super.onDestroyView();
	}

	/** Toggle's platform filter. */
	private void togglePlatformFilter(Platforms platform) {
		// add records whether the platform was switched on, which decides the store side effect
		// below.
		boolean add = false;
		String os = Integer.toString(platform.ordinal());
		if (this.filterState.containsKey(PLATFORM_SELECTED) && !TextUtils.isEmpty(this.filterState.getString(PLATFORM_SELECTED))) {
			// Platforms are read here as a comma-separated string of ordinals and split into a map
			// whose keys and values are both the ordinal.
			Map<String, String> arr = CommonUtils.stringToMap(this.filterState.getString(PLATFORM_SELECTED), ",");
			if (arr.containsKey(os)) {
				arr.remove(os);
			} else {
				arr.put(os, os);
				add = true;
			}
			// Switching off the only selected platform leaves the map empty, so the filter falls
			// back to Android instead of to no platform.
			if (arr.isEmpty()) {
				this.filterState.putString(PLATFORM_SELECTED, Integer.toString(Platforms.Android.ordinal()));
			} else {
				this.filterState.putString(PLATFORM_SELECTED, CommonUtils.mapToString(arr, ','));
			}
		} else {
			this.filterState.putString(PLATFORM_SELECTED, os);
			add = true;
		}

		// Switching Android on calls toggleMarketFilter with add true, which only ever adds
		// Constants.MARKET and never removes it.
		if (add && Platforms.Android.equals(platform)) {
			toggleMarketFilter(Constants.MARKET, true);
		}
		
		updatePlatformControls();
		notifyFilterChanged();
	}
	/**
	 * Linear scan; returns -1 for a null array or a missing value, which callers use to mean "not
	 * selected".
	 */
	private static int findIndex(int[] arr, int value) {
		for(int i = 0; arr != null && i < arr.length; i++) {
			if (arr[i] == value) return i;
		}
		return -1;
	}
	/** Toggles store filter. */
	private void toggleMarketFilter(SoftwareMarkets market, boolean add) {
		try {
			int[] filterArray = this.filterState.containsKey(MARKETS_SELECTED) ? this.filterState.getIntArray(MARKETS_SELECTED) : null;
			if (filterArray != null) { // add/delete store filter
				int index = findIndex(filterArray, market.ordinal());
				int[] buf = filterArray; // a store added again stays as it is
				// Example: stores {a, b}, toggling b gives index 1, a new array of length 1, and
				// the copy skips b, leaving {a}.
				if (index >= 0 && !add) { // delete store filter
					buf = new int[filterArray.length - 1];
					// k < buf.length stops the copy from writing past the shorter array.
					for(int i = 0, k = 0; i < filterArray.length && k < buf.length; i++) {
						if (filterArray[i] != market.ordinal()) buf[k++] = filterArray[i];
					}
				} else if (index < 0) { // add store filter
					// Example: {a} plus c gives a length-2 array {a, c}; the new store always goes
					// last.
					buf = new int[filterArray.length + 1];
					for(int i = 0; i < filterArray.length; i++) buf[i] = filterArray[i];
					buf[filterArray.length] = market.ordinal();
				}
				// Removing the last store leaves a zero-length array, so the key is dropped;
				// updateMarketControls then schedules the all-stores default.
				if (buf != null && buf.length > 0) { // updating actual filter
					this.filterState.putIntArray(MARKETS_SELECTED, buf);
				} else
					this.filterState.remove(MARKETS_SELECTED);
			} else { // create store filter
				// With no store array yet, the store is added even when a removal was asked for.
				this.filterState.putIntArray(MARKETS_SELECTED, new int[]{market.ordinal()});
			}
			updateMarketControls();
			notifyFilterChanged();
		} catch (Exception ex) {
			Log.d(TAG, "toggleMarketFilter", ex);
		}
	}
	private void toggleCostFilter(String value) {
		// Matching uses substring contains on the joined string, while removal below compares
		// whole comma-separated parts.
		if (!TextUtils.isEmpty(this.filterState.getString(COST_SELECTED)) && this.filterState.getString(COST_SELECTED).contains(value)) {
			StringBuilder sb = new StringBuilder();
			// Example: "free,paid" with value paid keeps only "free"; toggling free then leaves
			// nothing and the key is removed.
			for(String s: this.filterState.getString(COST_SELECTED).split(",")) {
				if (!value.equals(s)) {
					if (sb.length() > 0) sb.append(",");
					sb.append(s);
				}
			}
			if (sb.length() > 0) {
				this.filterState.putString(COST_SELECTED, sb.toString());
			} else this.filterState.remove(COST_SELECTED);
		} else {
			// Adding appends to the end, so "free" plus paid becomes "free,paid".
			if (TextUtils.isEmpty(this.filterState.getString(COST_SELECTED))) {
				this.filterState.putString(COST_SELECTED, value);
			} else {
				this.filterState.putString(COST_SELECTED, this.filterState.getString(COST_SELECTED) + "," + value);
			}
		}
		updateCostControls();
		notifyFilterChanged();
	}
	
	/** Updates application platform filter controls. */
	private void updatePlatformControls() {
		// Without an attached activity, getResources would fail, so nothing is repainted.
		if (this.getActivity() == null) return;
		
		boolean marketsVisible = true;
		// The whole method does nothing unless the store layout and both platform buttons are set.
		if (this.layoutMarkets != null && this.btnPlatformAndroid != null && this.btnPlatformIOS != null) {
			if (this.filterState.containsKey(PLATFORM_SELECTED) && this.filterState.getIntArray(PLATFORM_SELECTED) != null) {
				this.btnPlatformAndroid.setBackgroundResource(R.drawable.airm_tag_norm_bg);
				this.btnPlatformAndroid.setTextColor(this.getResources().getColor(R.color.airm_tag_text_norm));
				this.btnPlatformIOS.setBackgroundResource(R.drawable.airm_tag_norm_bg);
				this.btnPlatformIOS.setTextColor(this.getResources().getColor(R.color.airm_tag_text_norm));
				// With a platform list, both buttons start unselected and the store panel is
				// hidden until Android is found in the list.
				marketsVisible = false;
				
				for(int p: this.filterState.getIntArray(PLATFORM_SELECTED)) {
					switch(Platforms.get(p)) {
					case Android:
						this.btnPlatformAndroid.setBackgroundResource(R.drawable.airm_tag_sel_bg);
						this.btnPlatformAndroid.setTextColor(this.getResources().getColor(R.color.airm_tag_text_sel));
						marketsVisible = true;
						break;
					case iOS:
						this.btnPlatformIOS.setBackgroundResource(R.drawable.airm_tag_sel_bg);
						this.btnPlatformIOS.setTextColor(this.getResources().getColor(R.color.airm_tag_text_sel));
						break;
					default:
						break;
					}
				}
			} else {
				// No platform list means no restriction, so both buttons are shown selected and
				// the store panel stays visible.
				this.btnPlatformAndroid.setBackgroundResource(R.drawable.airm_tag_sel_bg);
				this.btnPlatformAndroid.setTextColor(this.getResources().getColor(R.color.airm_tag_text_sel));
				this.btnPlatformIOS.setBackgroundResource(R.drawable.airm_tag_sel_bg);
				this.btnPlatformIOS.setTextColor(this.getResources().getColor(R.color.airm_tag_text_sel));
			}
			
			// Store buttons only matter for Android, so the panel is hidden when only iOS is
			// selected.
			this.layoutMarkets.setVisibility(marketsVisible ? View.VISIBLE: View.GONE);
			
		}
	}
	private void updateMarketControls() {
		if (this.filterState != null && this.getActivity() != null) {
			if (!this.filterState.containsKey(MARKETS_SELECTED) || this.filterState.getIntArray(MARKETS_SELECTED) == null) {
				// When no stores are set, all four are filled in after 500 ms; this task does not
				// call notifyFilterChanged, so the default is saved only on the next change.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						filterState.putIntArray(MARKETS_SELECTED, new int[]{ 
								SoftwareMarkets.GooglePlay.ordinal(), SoftwareMarkets.Amazon.ordinal(), 
								SoftwareMarkets.Nook.ordinal(), SoftwareMarkets.Wandoujia.ordinal() });
						// The repeat call now finds a store array, so no further task is posted.
						updateMarketControls();
					}
				}, 500);
			}
			// Every store button is reset first, then the loop marks only the stores in the array.
			this.btnMarketGoogle.setBackgroundResource(R.drawable.airm_tag_norm_bg);
			this.btnMarketGoogle.setTextColor(this.getResources().getColor(R.color.airm_tag_text_norm));
			this.btnMarketAmazon.setBackgroundResource(R.drawable.airm_tag_norm_bg);
			this.btnMarketAmazon.setTextColor(this.getResources().getColor(R.color.airm_tag_text_norm));
			this.btnMarketNook.setBackgroundResource(R.drawable.airm_tag_norm_bg);
			this.btnMarketNook.setTextColor(this.getResources().getColor(R.color.airm_tag_text_norm));
			this.btnMarketWandoujia.setBackgroundResource(R.drawable.airm_tag_norm_bg);
			this.btnMarketWandoujia.setTextColor(this.getResources().getColor(R.color.airm_tag_text_norm));
			int[] markets = this.filterState.getIntArray(MARKETS_SELECTED);
			if (markets == null) return; // defaults are applied by the delayed update
			for(int mid: markets) {
				// The ordinal indexes SoftwareMarkets.values(); a value outside that range throws
				// ArrayIndexOutOfBoundsException.
				switch(SoftwareMarkets.values()[mid]) {
				case GooglePlay:
					this.btnMarketGoogle.setBackgroundResource(R.drawable.airm_tag_sel_bg);
					this.btnMarketGoogle.setTextColor(this.getResources().getColor(R.color.airm_tag_text_sel));
					break;
				case Amazon:
					this.btnMarketAmazon.setBackgroundResource(R.drawable.airm_tag_sel_bg);
					this.btnMarketAmazon.setTextColor(this.getResources().getColor(R.color.airm_tag_text_sel));
					break;
				case Nook:
					this.btnMarketNook.setBackgroundResource(R.drawable.airm_tag_sel_bg);
					this.btnMarketNook.setTextColor(this.getResources().getColor(R.color.airm_tag_text_sel));
					break;
				case Wandoujia:
					this.btnMarketWandoujia.setBackgroundResource(R.drawable.airm_tag_sel_bg);
					this.btnMarketWandoujia.setTextColor(this.getResources().getColor(R.color.airm_tag_text_sel));
					break;
				default:
					break;
				}
			}
		}
	}
	private void updateCostControls() {
		if (this.filterState != null && this.getActivity() != null) {
			if (!this.filterState.containsKey(COST_SELECTED) || TextUtils.isEmpty(this.filterState.getString(COST_SELECTED))) {
				// An empty or missing price is replaced after 500 ms by both values; so switching
				// both off brings both back shortly after.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (filterState != null) filterState.putString(COST_SELECTED, COST_FREE + "," + COST_PAID);
						updateCostControls();
					}
				}, 500);
			}
			// Each button is judged on its own by substring match, so "free,paid" marks both
			// buttons.
			if (!TextUtils.isEmpty(this.filterState.getString(COST_SELECTED)) && this.filterState.getString(COST_SELECTED).contains(COST_FREE)) {
				this.btnCostFree.setBackgroundResource(R.drawable.airm_tag_sel_bg);
				this.btnCostFree.setTextColor(this.getResources().getColor(R.color.airm_tag_text_sel));
			} else {
				this.btnCostFree.setBackgroundResource(R.drawable.airm_tag_norm_bg);
				this.btnCostFree.setTextColor(this.getResources().getColor(R.color.airm_tag_text_norm));
			}
			if (!TextUtils.isEmpty(this.filterState.getString(COST_SELECTED)) && this.filterState.getString(COST_SELECTED).contains(COST_PAID)) {
				this.btnCostPaid.setBackgroundResource(R.drawable.airm_tag_sel_bg);
				this.btnCostPaid.setTextColor(this.getResources().getColor(R.color.airm_tag_text_sel));
			} else {
				this.btnCostPaid.setBackgroundResource(R.drawable.airm_tag_norm_bg);
				this.btnCostPaid.setTextColor(this.getResources().getColor(R.color.airm_tag_text_norm));
			}
		}
	}

	/** Updates categories filter controls. */
	private void updateCategoriesControls() {
		SelfResizableListView list = getListView();
		// Returns until the list and its adapter exist, for example when categories are hidden or
		// failed to load.
		if (list == null || list.getAdapter() == null || this.filterState == null) return;
		int[] categories = this.filterState.getIntArray(CATEGORIES_SELECTED);
		// A row is checked when its category id (the row id) is in the filter.
		for(int i = 0; i < list.getCount(); i++) {
			// A null category array makes findIndex return -1 for every row, so all rows are
			// unchecked.
			list.setItemChecked(i, findIndex(categories, (int) list.getItemIdAtPosition(i)) >= 0);
		}
	}

	/**
	 * Reacts only to changes of the categories table; other tables are ignored.
	 */
	public void onDataSetChanged(String tableName, String query) {
		if (ACDataProvider.tCategories.NAME.equals(tableName)) {
			if (getListView() != null) {
				CategoriesListAdapter adapter = ((CategoriesListAdapter) getListView().getAdapter());
				if (adapter != null) {
					try {
						// The old cursor is closed before the query so it is not left open once
						// the new one is bound.
						if (this.cursor != null) this.cursor.close();
						// Reading all available categories
						this.cursor = getACDataProvider().getAllCategories(null, 0);
						// Binding to list
						adapter.changeCursor(this.cursor);
					} catch (Exception ex) {
						Log.e(TAG, "onDataSetChanged", ex);
					}
				}
			}
		}
	}
	
	/**
	 * Every change is saved to preferences first, so the stored state already matches when
	 * listeners receive it.
	 */
	@Override
	public void notifyFilterChanged() {
		// Saving filters
		saveFilterState(this.getActivity(), this.filterState);
		// and sending to listeners
		super.notifyFilterChanged();
	}
	
	@Override
	public void setFilter(Bundle bundle) {
		// The state is replaced by a copy, so later edits here do not touch the caller's bundle;
		// stored preferences are not read here.
		this.filterState = new Bundle();
		if (bundle != null) this.filterState.putAll(bundle);
		// Updating all controls
		try {
			updateCategoriesControls();
			updateCostControls();
			updateMarketControls();
			updatePlatformControls();
		} catch (Exception ex) {
			Log.d(TAG, "setFilter", ex);
		}
	}
	
	@Override
	public Bundle getFilter() {
		// Works on a copy so the removals below leave filterState and the button states unchanged.
		Bundle bundle = new Bundle();
		bundle.putAll(this.filterState);

		// Removing store filter when three or more stores are selected
		if (bundle.containsKey(MARKETS_SELECTED) && bundle.getIntArray(MARKETS_SELECTED) != null && 
				bundle.getIntArray(MARKETS_SELECTED).length >= 3) {
			// Example: {GooglePlay, Amazon, Nook} drops the key, meaning no store restriction,
			// while any two stores are kept as given.
			bundle.remove(MARKETS_SELECTED);
		}

		// Removing cost filter when both of them are selected
		if (bundle.containsKey(COST_SELECTED) && !TextUtils.isEmpty(bundle.getString(COST_SELECTED)) && 
				bundle.getString(COST_SELECTED).contains(COST_FREE) && bundle.getString(COST_SELECTED).contains(COST_PAID)) {
			// "free,paid" is the same as no price restriction, so the key is left out of the
			// result.
			bundle.remove(COST_SELECTED);
		}
		return bundle;
	}
	
	public boolean isCategoriesVisible() {
		return this.categoriesVisible;
	}

	public void setCategoriesVisible(boolean categoriesVisible) {
		// Needs onCreateView to have run, since layoutCategories is null before then; the flag
		// also decides whether saveFilterState stores categories.
		this.categoriesVisible = categoriesVisible;
		this.layoutCategories.setVisibility(this.categoriesVisible ? View.VISIBLE: View.GONE);
	}

	private final class CategoriesListAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {
		public CategoriesListAdapter(Context context, Cursor c) {
			// The false flag turns off the adapter's automatic requery; onDataSetChanged supplies
			// new cursors instead.
			super(context, c, false);
		}
		@Override
		public void bindView(View view, Context context, Cursor cur) {
			try {
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				// The name column of the categories cursor supplies the row label.
				text1.setText(cur.getString(ACDataProvider.tCategories.colName));
			} catch (Exception ex) {
				Log.d(TAG, "CategoriesListAdapter:bindView", ex);
			}
		}
		@Override
		public View newView(Context context, Cursor cur, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with no parent, so each row is created on its own and the adapter returns
			// it to the list.
			return inflater.inflate(R.layout.airm_checked_list_item, null);
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// For a CursorAdapter, the item at a position is the cursor moved to that row.
			Cursor c = (Cursor) parent.getItemAtPosition(position);
			if (c != null) {
				// The clicked category id is added to the filter, or removed when present.
				int categoryId = c.getInt(ACDataProvider.tCategories.colId);
				int[] categories = filterState.getIntArray(CATEGORIES_SELECTED);
				int index = findIndex(categories, categoryId);
				// The new array is one shorter when the id is present and one longer when absent;
				// example: {5, 9} clicking 9 gives {5}, clicking 7 gives {5, 9, 7}.
				int[] buf = new int[(categories == null ? 0 : categories.length) + (index >= 0 ? -1 : 1)];
				for(int i = 0, k = 0; categories != null && i < categories.length; i++) {
					if (i != index) buf[k++] = categories[i];
				}
				if (index < 0) buf[buf.length - 1] = categoryId;
				// A zero-length result removes the key, so an empty selection is stored as no
				// category filter.
				if (buf.length > 0) filterState.putIntArray(CATEGORIES_SELECTED, buf);
				else filterState.remove(CATEGORIES_SELECTED);
				// Redraws the rows before their checked states are set again from filterState.
				notifyDataSetChanged();
				// updating filter view
				updateCategoriesControls();
				notifyFilterChanged();
			}
		}
	}

}
