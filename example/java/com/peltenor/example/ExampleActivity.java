/*
 * The layout is built in code, with no XML. The grid starts from the stored filter settings plus
 * the query from the intent, and that same query is put back into every later filter from
 * AppFilterFragment.
 */
package com.peltenor.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.peltenor.sdk.ui.fragment.AbstractFilterFragment;
import com.peltenor.sdk.ui.fragment.AppExploreGridFragment;
import com.peltenor.sdk.ui.fragment.AppFilterFragment;
import com.peltenor.sdk.ui.fragment.ExploreGridFragment;

/**
 * The host's part: the filter beside the app grid, each filter change handed to the grid.
 */
public class ExampleActivity extends FragmentActivity implements AbstractFilterFragment.OnFilterChangedListener {
    public static final String EXTRA_QUERY = "query";
    public static final String EXTRA_TILE = "tile";

    private AppExploreGridFragment grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        FrameLayout filterPane = new FrameLayout(this);
        // The generated ids give the fragment transaction containers to add into.
        filterPane.setId(View.generateViewId());
        FrameLayout gridPane = new FrameLayout(this);
        gridPane.setId(View.generateViewId());
        // Width 0 with weights 1 and 2 gives the filter one third of the width and the grid two
        // thirds.
        root.addView(filterPane, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        root.addView(gridPane, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
        setContentView(root);

        Bundle filter = new Bundle();
        // The stored settings are read first and the query is put after, so the intent's query
        // replaces any stored one under QUERY_SELECTED.
        AppFilterFragment.readStoredFilterSettings(this, filter, true);
        filter.putString(AppFilterFragment.QUERY_SELECTED, getIntent().getStringExtra(EXTRA_QUERY));
        grid = AppExploreGridFragment.newInstance("example-client", "example-key",
                ExploreGridFragment.ExploreGridTileType.valueOf(getIntent().getStringExtra(EXTRA_TILE)), filter, false);
        AppFilterFragment filterFragment = AppFilterFragment.newInstance(null, true);
        filterFragment.setOnFilterChangedListener(this);
        // Both fragments go in one transaction. Their views exist only after it runs, which is why
        // RunExample polls getGrid().getView().
        getSupportFragmentManager().beginTransaction()
                .add(filterPane.getId(), filterFragment)
                .add(gridPane.getId(), grid)
                .commit();
    }

    /**
     * RunExample uses this to reach the grid fragment and its view.
     */
    public AppExploreGridFragment getGrid() {
        return grid;
    }

    @Override
    public void onFilterChanged(Bundle filter) {
        // The intent's query is put back on every change, so changing a filter never drops the
        // search.
        filter.putString(AppFilterFragment.QUERY_SELECTED, getIntent().getStringExtra(EXTRA_QUERY));
        grid.setFilter(filter);
    }
}
