/*
 * Base fragment that keeps a filter Bundle and a total record count, writes both into saved
 * instance state, and tells one listener when the filter changes. It also owns a lazily created
 * ACDataProvider built on the host activity, which onDestroy closes and drops.
 */
package com.peltenor.sdk.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.peltenor.sdk.ui.data.ACDataProvider;
import com.peltenor.sdk.ui.data.IACDataContainer;

public abstract class AbstractFilterFragment extends Fragment implements IACDataContainer {

    public static interface OnFilterChangedListener {
    	void onFilterChanged(Bundle filter);
    }

    private static final String TAG = AbstractFilterFragment.class.getSimpleName();
    /**
     * Keys are prefixed with the class name so they do not collide with other entries in the saved
     * Bundle; subclasses can read them back from the restored state.
     */
    protected static final String FILTER = AbstractFilterFragment.class.getName() + ".FILTER";
    protected static final String TOTAL_RECORDS = AbstractFilterFragment.class.getName() + ".TOTAL_RECORDS";

    protected Bundle filterState;
    protected int totalRecords;
    protected OnFilterChangedListener onFilterChangedListener = null;

    public void setOnFilterChangedListener(OnFilterChangedListener listener) {
    	onFilterChangedListener = listener;
    }

    /**
     * Sends the current filter, which may be null; any exception the listener throws is logged and
     * swallowed, so it never reaches the caller.
     */
    protected void notifyFilterChanged() {
    	try {
	    	if (onFilterChangedListener != null) {
	    		onFilterChangedListener.onFilterChanged(getFilter());
	    	}
    	} catch (Exception ex) {
    		Log.d(TAG, "notifyFilterChanged", ex);
    	}
    }

    private ACDataProvider dataProvider;

    @Override
    public ACDataProvider getACDataProvider() {
        // getActivity() returns null while the fragment is not attached, so call this only while
        // attached.
        if(dataProvider == null) {
            dataProvider = new ACDataProvider(getActivity());
        }
        return dataProvider;
    }

    @Override
    public void onDestroy() {
        if(dataProvider != null) {
            dataProvider.close();
        }
        // Clearing the field means a later getACDataProvider call builds a fresh provider instead
        // of returning the closed one.
        dataProvider = null;
        super.onDestroy();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBundle(FILTER, filterState);
		outState.putInt(TOTAL_RECORDS, totalRecords);
		super.onSaveInstanceState(outState);
	};

	public Bundle getFilter() {
		return filterState;
	}

	public void setFilter(Bundle filter) {
		filterState = filter;
	}

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

}
