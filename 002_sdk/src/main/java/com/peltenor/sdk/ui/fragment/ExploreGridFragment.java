/*
 * Base fragment for a paged grid of JSON items fetched through a bound service connection.
 * onCreateView checks the client ID and API key arguments, then restores the filter, page index,
 * total count, sort order, item list and scroll position from saved state; onSaveInstanceState
 * writes them back, with each item stored as a JSON string. Subclasses supply loadNextDataPage and
 * onDataSetChanged, and the nested connector either requests page 0 once bound or redraws the
 * restored list and scrolls to the saved position. Changing the filter or sort order calls
 * reloadData, which resets the page counter and list before loading again.
 */
package com.peltenor.sdk.ui.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.peltenor.sdk.dialog.ErrorDialogFragment;
import com.peltenor.sdk.ui.PeltenorSDKConnectorUI;
import com.peltenor.sdk.ui.R;
import com.peltenor.sdk.ui.adapter.IPageLoadController;
import com.peltenor.sdk.ui.data.IACDataContainer;
import com.peltenor.sdk.ui.sort.AppExploreSortOrder;
import com.peltenor.sdk.ui.sort.ITileSortOrder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement loadNextDataPage and onDataSetChanged; everything else here handles
 * arguments, state, progress display and listeners around them.
 */
public abstract class ExploreGridFragment extends PeltenorSDKConnectedFragment implements IPageLoadController, IACDataContainer {
	@SuppressWarnings("unused")
	private static final String TAG = ExploreGridFragment.class.getSimpleName();
	
	/**
	 * Index of the last page requested; reloadData sets it back to 0 and it survives recreation
	 * under LAST_PAGE.
	 */
	protected int lastPage = 0;
	protected static final int PAGE_SIZE = 24;
	protected static final int MAX_ITEMS = 500;
	
	/**
	 * Table name passed to onDataSetChanged whenever the item list is cleared or restored.
	 */
	protected static final String ITEMS_TABLE = "ITEMS_TABLE";
	
	/**
	 * Argument keys carry the fully qualified class name as a prefix so they stay distinct from
	 * keys other classes put in the same bundle.
	 */
	public static final String CLIENT_ID = ExploreGridFragment.class.getName() + ".CLIENT_ID";
	public static final String API_KEY = ExploreGridFragment.class.getName() + ".API_KEY";
	public static final String PARTNER_ID = ExploreGridFragment.class.getName() + ".PARTNER_ID";
	public static final String CHANNEL_ID = ExploreGridFragment.class.getName() + ".CHANNEL_ID";
	public static final String FILTER = ExploreGridFragment.class.getName() + ".FILTER";
	public static final String CLEAR_TOP = ExploreGridFragment.class.getName() + ".CLEAR_TOP";
	public static final String SORT_ORDER = ExploreGridFragment.class.getName() + ".SORT_ORDER";
	public static final String TILE_TYPE = ExploreGridFragment.class.getName() + ".TILES_TYPE";
	
	/**
	 * These keys are only written and read through the saved instance state bundle.
	 */
	protected static final String LAST_PAGE = ExploreGridFragment.class.getName() + ".LAST_PAGE";
	protected static final String ITEM_LIST = ExploreGridFragment.class.getName() + ".ITEM_LIST";
	protected static final String SCROLL_POSITION = ExploreGridFragment.class.getName() + ".SCROLL_POSITION";
	protected static final String TOTAL_ITEMS = AppExploreGridFragment.class.getName() + ".TOTAL_ITEMS";
	
	/**
	 * One entry per grid position; the click handler indexes this list by adapter position, so the
	 * adapter must show items in the same order.
	 */
	protected List<JSONObject> itemList = new ArrayList<JSONObject>();
	protected Bundle filterBundle;
	protected ITileSortOrder currentSortOrder;
	protected boolean clearTop;
	/**
	 * First visible position from saved state; onBoundToService scrolls to it once and then resets
	 * it to 0.
	 */
	private int savedScrollPosition;
	private ProgressBar progressBarLoading;
	
	/**
	 * Cached grid; getGridView looks it up lazily under android.R.id.list and returns null while
	 * the fragment has no view.
	 */
	protected GridView __gridView;
	protected GridView getGridView() {
		if(__gridView == null && getView() != null) {
			__gridView = (GridView) getView().findViewById(android.R.id.list);
		}	
		return __gridView; 
	}
	protected ListAdapter getListAdapter() { 
		return getGridView() == null ? null : getGridView().getAdapter();
	}

	/**
	 * Does nothing when there is no view yet, so it must be called after onCreateView.
	 */
	protected void setListAdapter(ListAdapter adapter) {
		if(this.getGridView() == null) {
			return;
		}
		getGridView().setAdapter(adapter);
		getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						onItemSelected(itemList.get(position));		}
				});
	}

	
	public enum ExploreGridTileType {
		Small,
		Medium,
		Large;
		
	}
	
	/**
	 * The tile type is stored as its ordinal, so reordering the enum constants changes what stored
	 * arguments mean; a null filter yields an empty filter in onCreateView.
	 */
	public static Bundle makeArguments(String clientID, String apiKey, ExploreGridTileType tileType, Bundle filter, boolean clearTop) {
		Bundle args = new Bundle();
		args.putString(CLIENT_ID, clientID);
		args.putString(API_KEY, apiKey);
		args.putInt(TILE_TYPE, tileType.ordinal());
		args.putBundle(FILTER, filter);
		args.putBoolean(CLEAR_TOP, clearTop);
	    return args;
	}
	
	
	protected OnContentChangedListener onContentChangedListener = null;
	public void setOnContentChangedListener(OnContentChangedListener listener) { onContentChangedListener = listener; }

	/**
	 * Listener exceptions are logged and swallowed so they never reach the code that changed the
	 * count.
	 */
	protected void notifyTotalCountChanged(int totalItems) {
		try {
			if(onContentChangedListener != null) {
				onContentChangedListener.onTotalItemsChanged(totalItems);
			}
		} catch(Exception ex) {
			Log.d(TAG, "notifyTotalCountChanged", ex);
		}
	}
	
		
	protected abstract void onDataSetChanged(String tableName, String message);
	public abstract void loadNextDataPage(int pageIndex);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws IllegalArgumentException {
		
		// The layout is inflated without attaching, as the container adds it itself.
		View v = inflater.inflate(R.layout.airm_explorer_fragment, container, false);
		
		
		// Missing IDs abort creation before any state is restored.
		if(TextUtils.isEmpty(getArguments().getString(CLIENT_ID))) {
			throw new IllegalArgumentException("CLIENT_ID is empty");
		}
		
		if(TextUtils.isEmpty(getArguments().getString(API_KEY))) {
			throw new IllegalArgumentException("API_KEY is empty");
		}
		
		// The sort order starts at the first entry and is restored with the other state.
		currentSortOrder = AppExploreSortOrder.get(savedInstanceState == null ? 0 : savedInstanceState.getInt(SORT_ORDER, 0));
		

		// restore activity from last saved state
		if(savedInstanceState == null) {
			// The filter is copied into a new bundle, so later setFilter calls clear this copy and
			// leave the arguments bundle unchanged.
			filterBundle = new Bundle();
			if (getArguments().getBundle(FILTER) != null) filterBundle.putAll(getArguments().getBundle(FILTER));
			clearTop = getArguments().getBoolean(CLEAR_TOP, false);
		} else {
			// Saved state wins over the arguments, so a recreated fragment keeps filters changed
			// after creation.
			filterBundle = savedInstanceState.getBundle(FILTER);
			lastPage = savedInstanceState.getInt(LAST_PAGE, 0);
			clearTop = savedInstanceState.getBoolean(CLEAR_TOP);
			totalItems = savedInstanceState.getInt(TOTAL_ITEMS, 0);

			// Each saved string is parsed back into a JSONObject; a parse failure logs and keeps
			// only the items parsed before it.
			try {
				itemList.clear();
 
				List<String> items = savedInstanceState.getStringArrayList(ITEM_LIST);
				for(String s : items) {
					itemList.add(new JSONObject(s));
				}
			} catch (JSONException ex) {
				Log.d(TAG, "onCreateView", ex);
			}

			savedScrollPosition = savedInstanceState.getInt(SCROLL_POSITION);
		}
		
		
		
		// The progress bar stays hidden until beginLoadingProgress is called.
		progressBarLoading = (ProgressBar) v.findViewById(R.id.airm_progressBarLoading);
		progressBarLoading.setVisibility(View.GONE);
		
		
		
		// Cached here because getView() still returns null until onCreateView returns.
		__gridView = (GridView) v.findViewById(android.R.id.list);
		
				
		
		
		return v;
	}
	
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBundle(FILTER, filterBundle);
		outState.putInt(LAST_PAGE, lastPage);
		outState.putBoolean(CLEAR_TOP, clearTop);
		outState.putInt(TOTAL_ITEMS, totalItems);
		outState.putInt(SORT_ORDER, currentSortOrder.getOrdinal());
		
		// A Bundle cannot hold JSONObject, so items are saved as strings and parsed again in
		// onCreateView.
		ArrayList<String> items = new ArrayList<String>(itemList.size());
		for(JSONObject item : itemList) {
			items.add(item.toString());
		}
		outState.putStringArrayList(ITEM_LIST, items);

		// Without a view the saved scroll position is 0, which onBoundToService treats as no
		// scroll.
		outState.putInt(SCROLL_POSITION, getGridView() != null ? getGridView().getFirstVisiblePosition() : 0);
		
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the tile menu entries to the host's options menu.
		inflater.inflate(R.menu.airm_menu_tiles, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    item.getItemId();
	    return super.onOptionsItemSelected(item);
	}
    
    
	/**
	 * Orientation is locked while a page loads and released to sensor rotation by
	 * endLoadingProgress; the progress bar is shown only if not already visible.
	 */
	public void beginLoadingProgress() {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		if(progressBarLoading != null && progressBarLoading.getVisibility() != View.VISIBLE) {
			progressBarLoading.setVisibility(View.VISIBLE);
		}
	}
	
	
	public void endLoadingProgress() {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if(progressBarLoading != null && progressBarLoading.getVisibility() == View.VISIBLE) {
			progressBarLoading.setVisibility(View.GONE);
		}
	}


	/**
	 * The list is cleared and "0" reported before loading so the grid empties at once; if the
	 * service is not bound yet, onBoundToService later sees the empty list and loads page 0.
	 */
	public void reloadData() {
		lastPage = 0;
		itemList.clear();
		onDataSetChanged(ITEMS_TABLE, Integer.toString(0));
		if(getPeltenorSDKConnector() != null && getPeltenorSDKConnector().isServiceBound()) {
			loadNextDataPage(lastPage);
		}
	}
	
	
	
	
	
	/**
	 * Inner class, so its callbacks read and change this fragment's list, scroll position and
	 * progress state.
	 */
	protected class ExploreGridSDKConnector extends PeltenorSDKConnectorUI {

		public ExploreGridSDKConnector(Context context) {
			// Uses the same arguments that onCreateView has already checked as non-empty.
			super(context, getArguments().getString(CLIENT_ID), getArguments().getString(API_KEY));
		}
		
		@Override
	    protected void onBoundToService() {  
	    	super.onBoundToService();
			// An empty list means a fresh start or a reload; a non-empty one was restored from
			// saved state and only needs redrawing.
			if(itemList.isEmpty()) {
				Log.v(TAG, "ExploreGridFragment.this.itemList.size() = " + itemList.size());
				loadNextDataPage(0);
			} else {
				onDataSetChanged(ITEMS_TABLE, Integer.toString(0));
				if(savedScrollPosition > 0) {
					getGridView().smoothScrollToPosition(savedScrollPosition);
					savedScrollPosition = 0;
				}
			}
	    }
		
		@Override
	    public void onServerError(String message) {
			try {
				endLoadingProgress();

				// Any error dialog already shown under the same tag is dismissed first, so only
				// one is visible.
				Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG");
				if(f != null) {
					((ErrorDialogFragment)f).dismiss(); 
				}

				ErrorDialogFragment.newInstance(message).show(getActivity().getSupportFragmentManager(), "ERROR_DIALOG");   
			} catch (Exception ex) {
				Log.d(TAG, "onServerError", ex);
			}
	    }
	}
	
	
	
	//this is used to align the number of columns with screen width
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	protected void alignNumColumns() {
		// Example: a grid 1000 px wide with 300 px columns gives 3; 400 px gives 1, raised to 2;
		// 1600 px gives 5, lowered to 4.
		int colWidth = (int)getResources().getDimension(R.dimen.airm_app_explore_item_width);
		
		int colCount = getGridView().getWidth() / colWidth;
		
		if(colCount < 2) {
			colCount = 2;
		}
		if(colCount > 4) {
			colCount = 4;
		}
		
		// Columns change only on Honeycomb or later and only when the count differs, avoiding a
		// needless relayout.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getGridView().getNumColumns() != colCount) {
			getGridView().setNumColumns(colCount);
		}
	}
	
	
	
	//filterBundle
	public Bundle getFilter() {             return filterBundle; }
	/**
	 * Replaces the contents in place, a null value leaves the filter empty, and every call reloads
	 * data.
	 */
	public void setFilter(Bundle value) {
		if(filterBundle == null) {
			filterBundle = new Bundle();
		}
		filterBundle.clear();
		if(value != null) {
			filterBundle.putAll(value);
		}
		reloadData();
	}
	
	
	
	//currentSortOrder
	public ITileSortOrder getCurrentSortOrder() {  return currentSortOrder; }
	/**
	 * Null or an equal order is ignored, so data reloads only on a real change.
	 */
	public void setCurrentSortOrder(ITileSortOrder newSortOrder) {
		if(newSortOrder != null && !newSortOrder.equals(currentSortOrder)) {
			currentSortOrder = newSortOrder;
			reloadData();
		}
	}
	
	
	//total items
	protected int totalItems = 0;
	public int getTotalItems() { return totalItems; }
	/**
	 * Every call notifies the content listener, even when the count is unchanged.
	 */
	public void setTotalItems(int count) {
		totalItems = count;
		notifyTotalCountChanged(totalItems);
	}
	
	
	
	
	/**
	 * onTotalItemsChanged is called from setTotalItems through notifyTotalCountChanged.
	 */
	public interface OnContentChangedListener {
		public void onInitialDataLoaded();
		public void onTotalItemsChanged(int totalItems);
	}
	
	
	private OnItemSelectedListener mOnItemSelectedListener;
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	/**
	 * Returns false when no listener is set or when the listener throws; the exception is logged
	 * only.
	 */
	protected boolean onItemSelected(JSONObject jsonData) {
		boolean result = false;
		if(mOnItemSelectedListener != null) {
			try {
				result = mOnItemSelectedListener.onItemSelected(jsonData);
			} catch (Exception ex) {
				Log.d(TAG, "onItemSelected", ex);
			}
		}
		return result;
	}
		
	public interface OnItemSelectedListener {
		public boolean onItemSelected(JSONObject jsonData);
	}

	
}
