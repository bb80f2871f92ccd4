package com.peltenor.sdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peltenor.sdk.CloudTestBase;
import com.peltenor.sdk.common.Platforms;
import com.peltenor.sdk.common.PreferencesManager;
import com.peltenor.sdk.common.SoftwareMarkets;
import com.peltenor.sdk.ui.fragment.AppExploreGridFragment;
import com.peltenor.sdk.ui.fragment.AppFilterFragment;
import com.peltenor.sdk.ui.fragment.ExploreGridFragment;
import com.peltenor.sdk.ui.data.ACDataProvider;
import com.peltenor.sdk.ui.sort.AppExploreSortOrder;
import com.peltenor.sdk.ui.view.SelfResizableListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PeltenorSDKUIApplication.class)
public class GridAndFilterTest extends CloudTestBase {

    private ActivityController<FragmentActivity> host;
    private AppExploreGridFragment grid;

    /** Shows the grid, with the given fragments added before it in the same activity. */
    private void showGrid(Bundle filter, Fragment... before) throws InterruptedException {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        grid = AppExploreGridFragment.newInstance("client", "key", ExploreGridFragment.ExploreGridTileType.Large, filter, false);
        FragmentTransaction transaction = host.get().getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : before) {
            transaction.add(android.R.id.content, fragment);
        }
        transaction.add(android.R.id.content, grid).commitNow();
        waitFor(() -> adapter() != null && adapter().getCount() > 0);
    }

    private GridView gridView() {
        return (GridView) grid.getView().findViewById(android.R.id.list);
    }

    private ListAdapter adapter() {
        return gridView().getAdapter();
    }

    private View card(int position) {
        return adapter().getView(position, null, gridView());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int total() {
        return Integer.parseInt(((TextView) grid.getView().findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void gridShowsCardsAndLoadsTheNextPageNearTheEnd() throws Exception {
        showGrid(null);
        assertEquals(25, adapter().getCount());
        View first = card(0);
        assertEquals("Chess Master", text(first, R.id.airm_title));
        assertEquals("$0.99", text(first, R.id.airm_price1));
        assertEquals(View.GONE, first.findViewById(R.id.airm_textSponsoredLabel).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.airm_layoutScreenshot).getVisibility());
        View sponsored = card(24);
        assertEquals(View.VISIBLE, sponsored.findViewById(R.id.airm_textSponsoredLabel).getVisibility());
        assertEquals("Free", text(card(1), R.id.airm_price1));
        assertEquals(36, total());
        waitFor(() -> text(card(0), R.id.airm_textCategories).equals("Games, Board"));

        // the trigger position is bound twice before the page arrives
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < adapter().getCount(); i++) {
                card(i);
            }
        }
        waitFor(() -> adapter().getCount() == 38);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(38, adapter().getCount());
        assertEquals("Focus Timer", text(card(35), R.id.airm_title));

        // the chosen sort order outlives a recreation
        grid.setCurrentSortOrder(AppExploreSortOrder.get(1));
        host.recreate();
        grid = (AppExploreGridFragment) host.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals(1, grid.getCurrentSortOrder().getOrdinal());
    }

    @Test
    public void facetTagChipsNarrowTheSearch() throws Exception {
        Bundle filter = new Bundle();
        filter.putString("query", "puzzle");
        showGrid(filter);
        int before = total();
        ViewGroup tags = (ViewGroup) grid.getView().findViewById(R.id.airm_layoutTags1);
        waitFor(() -> tags.getChildCount() > 0);
        TextView chip = null;
        for (int i = 0; i < tags.getChildCount(); i++) {
            if ("chess".equals(((TextView) tags.getChildAt(i)).getText().toString())) {
                chip = (TextView) tags.getChildAt(i);
            }
        }
        assertNotNull(chip);
        chip.performClick();
        waitFor(() -> total() < before);
        assertEquals(1, total());
        assertEquals("Chess Puzzles Pro", text(card(0), R.id.airm_title));
    }

    @Test
    public void cardClickOpensTheStoreOrTheWebAndPauseReportsImpressions() throws Exception {
        showGrid(new Bundle());
        View view = card(0);
        gridView().performItemClick(view, 0, 0);
        waitFor(() -> shadowOf(host.get()).peekNextStartedActivity() != null);
        Intent web = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString(), web.getDataString().startsWith("https://play.google.com/"));

        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(vending);
        gridView().performItemClick(view, 0, 0);
        waitFor(() -> shadowOf(host.get()).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.example.chess", shadowOf(host.get()).getNextStartedActivity().getDataString());

        host.pause();
        waitFor(() -> !cloud.getImpressions().isEmpty());
        JSONObject impression = cloud.getImpressions().get(0);
        assertTrue(impression.toString(), impression.getJSONArray("apps").toString().contains("101"));
        assertTrue(impression.has("searchToken"));
    }

    @Test
    public void filterTogglesReachTheListenerThePreferencesAndTheGrid() throws Exception {
        // stored platforms are kept when no price is stored
        PreferencesManager.setIntArrayValue(app, "platforms", new int[] { Platforms.iOS.ordinal() });
        Bundle stored = new Bundle();
        AppFilterFragment.readStoredFilterSettings(app, stored, true);
        assertArrayEquals(new int[] { Platforms.iOS.ordinal() }, stored.getIntArray("platforms"));
        PreferencesManager.setIntArrayValue(app, "platforms", null);

        final List<Bundle> filters = new ArrayList<Bundle>();
        AppFilterFragment filter = AppFilterFragment.newInstance(null, true);
        filter.setOnFilterChangedListener(filters::add);
        // the filter opens before the grid has fetched the categories
        showGrid(new Bundle(), filter);
        ListView categories = (ListView) filter.getView().findViewById(android.R.id.list);
        waitFor(() -> categories.getCount() == 4);

        filter.getView().findViewById(R.id.btnMarketAmazon).performClick();
        Bundle stores = filters.get(filters.size() - 1);
        assertEquals(2, stores.getIntArray("stores").length);
        assertEquals(2, PreferencesManager.getIntArrayValue(app, "stores", null).length);

        // both prices are selected by default; deselecting free leaves paid
        filter.getView().findViewById(R.id.btnPriceFree).performClick();
        Bundle paid = filters.get(filters.size() - 1);
        assertEquals("paid", paid.getString("price"));
        grid.setFilter(paid);
        waitFor(() -> total() == 6);
        for (int i = 0; i < adapter().getCount(); i++) {
            JSONObject item = (JSONObject) adapter().getItem(i);
            assertTrue(item.toString(), Double.parseDouble(item.getString("price")) > 0);
            int store = item.getInt("store");
            assertTrue(store == SoftwareMarkets.GooglePlay.ordinal() || store == SoftwareMarkets.Amazon.ordinal());
        }

        View row = categories.getAdapter().getView(2, null, categories);
        assertEquals("Productivity", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        categories.performItemClick(row, 2, categories.getAdapter().getItemId(2));
        assertEquals(2, filters.get(filters.size() - 1).getIntArray("categories")[0]);
        assertTrue(categories.isItemChecked(2));
        categories.performItemClick(row, 2, categories.getAdapter().getItemId(2));
        assertFalse(filters.get(filters.size() - 1).containsKey("categories"));
        assertFalse(categories.isItemChecked(2));

        // three stores mean every store to the search, but the preferences keep all three
        filter.getView().findViewById(R.id.btnMarketNook).performClick();
        assertFalse(filters.get(filters.size() - 1).containsKey("stores"));
        assertEquals(3, PreferencesManager.getIntArrayValue(app, "stores", null).length);
    }

    @Test
    public void categoriesDatabaseUpgradesFromOldVersionsAndTakesTheDefaultDatabase() throws Exception {
        SQLiteDatabase old = app.openOrCreateDatabase("ac.db", 0, null);
        old.execSQL("CREATE TABLE [categories] ([_id] INT NOT NULL, [updated] TIMESTAMP NOT NULL, [name] TEXT NOT NULL, "
                + "[count] INT NOT NULL DEFAULT 0, [filter_count] INT NOT NULL DEFAULT 0)");
        old.setVersion(3);
        old.close();

        ACDataProvider provider = new ACDataProvider(app);
        ContentValues cv = new ContentValues();
        cv.put(ACDataProvider.tCategories.COLUMNS[ACDataProvider.tCategories.colName], "Travel");
        int id = provider.addOrUpdateCategory(null, 0, 3, cv);
        Cursor c = provider.getAllCategories(null, 3);
        assertTrue(c.moveToFirst());
        assertEquals("Travel", c.getString(ACDataProvider.tCategories.colName));
        c.close();
        provider.deleteCategory(null, id);
        c = provider.getCategory(null, id);
        assertFalse(c.moveToFirst());
        c.close();
        provider.close();
    }

    @Test
    public void selfResizableListGrowsToItsRowsWhenDrawnBeforeItsFirstLayout() {
        SelfResizableListView list = new SelfResizableListView(app, null);
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        list.setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
        list.draw(canvas);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 100, list.getMeasuredHeight());
        list.draw(canvas);
        assertTrue(list.getLayoutParams().height > 0);
    }
}
