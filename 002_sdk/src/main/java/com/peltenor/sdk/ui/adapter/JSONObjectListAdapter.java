package com.peltenor.sdk.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.peltenor.sdk.common.AnimateFirstDisplayListener;
import com.peltenor.sdk.ui.fragment.ExploreGridFragment;

import java.util.List;

import org.json.JSONObject;

/**
 * Adapter for displaying data represented as JSONObject
 * Uses AnimateFirstDisplayListener for icon animations
 * 
 */
public abstract class JSONObjectListAdapter extends BaseAdapter 
{
	protected Context context;
	/**
	 * The list is held by reference, not copied, so the owner's changes show after
	 * notifyDataSetChanged.
	 */
	protected List<JSONObject> items;
	protected IPageLoadController parentFragment;
	protected final AnimateFirstDisplayListener imageLoadListener = new AnimateFirstDisplayListener();
	protected ExploreGridFragment.ExploreGridTileType tileType;
	protected int columnWidth = 0;
	/**
	 * Defaults to 1, so without setNumColumns preloading starts three items before the end.
	 */
	protected int numColumns = 1;

	public JSONObjectListAdapter(Context context, 
			IPageLoadController parentFragment, 
			List<JSONObject> items, 
			ExploreGridFragment.ExploreGridTileType tileType) 
	{
		this.context = context;
		this.parentFragment = parentFragment;
		this.items = items;
		this.tileType = tileType;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end yield null instead of throwing.
		return items != null && (position < items.size()) ? 
				items.get(position) : 
				null;
	}

	@Override
	public long getItemId(int position) {
		// The position itself is the id, so ids shift when items are inserted.
		return position;
	}
	
	/**
	 * Load next page of data when needed
	 * 
	 * @param lastLoadFromIdx last load from idx
	 */
	protected void loadNextDataPage(int lastLoadFromIdx) {
		// Does nothing when there is no parent.
		if ((parentFragment != null) && 
			 (parentFragment instanceof IPageLoadController)) 
		{
			this.parentFragment.loadNextDataPage(lastLoadFromIdx);
		}
	}
	
	/**
	 * Get column width from first displayed item
	 * @return width or 0 if never drawn
	 */
	public int getColumnWidth() {
		return columnWidth;
	}
	
	/**
	 * Set number of columns to properly generate load next page event
	 * 
	 * @param numColumns number of columns
	 */
	public void setNumColumns(int numColumns) {
		// Used only in the preload threshold; it should match the grid's actual column count.
		this.numColumns = numColumns;
	}
}
