/*
 * Checks shared SDK helpers under Robolectric. An app-search request must turn its filter bundle
 * into JSON arrays and keep its parameters through parcelling, a generic copy and its string form.
 * The market helpers must pick the store client's own intent when that client's package is
 * installed, and a web intent otherwise. The collection and int-array preference helpers must
 * handle null, empty and duplicate input. Each test builds its own objects and only touches the
 * shared Application, its package manager and its preferences, which Robolectric resets between
 * tests.
 */
package com.peltenor.sdk.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcel;

import com.peltenor.sdk.parcel.RequestParcel;
import com.peltenor.sdk.parcel.api2.Api2BaseRequestParcel;
import com.peltenor.sdk.parcel.api2.app.AppSearchDisplayedParcel;
import com.peltenor.sdk.parcel.api2.app.AppSearchParcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Robolectric's Application for the current test; the package manager and shared preferences
     * reached through it are what the market and preference checks read and change.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void searchParcelSendsArrayElementsAndSurvivesParcelling() throws Exception {
        Bundle filter = new Bundle();
        filter.putStringArray("tags", new String[] { "chess", "board" });
        filter.putIntArray("stores", new int[] { 2, 5 });
        // Unlike the two array entries this is one comma-separated string, yet the JSON must still
        // hold it as an array: "1,11" becomes ["1","11"], kept as strings rather than numbers.
        filter.putString("categories", "1,11");
        AppSearchParcel parcel = new AppSearchParcel("app", "client", "key", 0, 0, null, filter, 24, 24, 3, 1, true);
        JSONObject json = parcel.getJSONParameters();
        assertEquals("[\"chess\",\"board\"]", json.getJSONArray("tags").toString());
        assertEquals("[2,5]", json.getJSONArray("stores").toString());
        assertEquals("[\"1\",\"11\"]", json.getJSONArray("categories").toString());
        // The three trailing constructor arguments (3, 1, true) surface as adOffset, adSize and
        // sponsoredOnly.
        assertEquals("3", json.getString("adOffset"));
        assertEquals("1", json.getString("adSize"));
        assertEquals(true, json.getBoolean("sponsoredOnly"));
        // The shorter constructor, without ad arguments, leaves adSize out of the parameters
        // altogether instead of sending a default.
        assertEquals(false, new AppSearchParcel("app", "client", "key", 0, 0, null, null, 0, 24).getJSONParameters().has("adSize"));

        // Round trip through a real Parcel: write, rewind to position 0 so reading starts at the
        // first byte, then rebuild through the base RequestParcel CREATOR.
        Parcel out = Parcel.obtain();
        parcel.writeToParcel(out, 0);
        out.setDataPosition(0);
        RequestParcel read = RequestParcel.CREATOR.createFromParcel(out);
        assertEquals(json.toString(), read.getJSONParameters().toString());
        // The base CREATOR yields a plain RequestParcel; CreateParcelAs must map it back to the
        // concrete AppSearchParcel class and keep its parameters, uid and API2 domain.
        RequestParcel copy = RequestParcel.CreateParcelAs(read);
        assertEquals(AppSearchParcel.class, copy.getClass());
        assertEquals(json.toString(), copy.getJSONParameters().toString());
        assertEquals(parcel.getUid(), copy.getUid());
        assertEquals(RequestParcel.DomainType.API2, copy.getDomainType());

        // A displayed-results request carries the device id as a header under HEADER_DEVICE_UID,
        // not as a parameter.
        AppSearchDisplayedParcel displayed = new AppSearchDisplayedParcel("app", "device-1", "client", "key", "s1",
                new JSONArray().put("101"), new JSONArray());
        assertEquals("device-1", displayed.getHeader().get(Api2BaseRequestParcel.HEADER_DEVICE_UID));
        assertEquals(RequestParcel.DomainType.API2, displayed.getDomainType());

        // the string form reads back the header, the parameters and what follows them
        displayed.addParameter("page", "2");
        displayed.setUserTag("tag");
        displayed.setReponse("{\"result\":2}");
        // RequestParcel's String constructor parses what toString produced and builds a base
        // RequestParcel, not the displayed subclass, so only base getters are checked.
        RequestParcel back = new RequestParcel(displayed.toString());
        assertEquals("device-1", back.getHeader().get(Api2BaseRequestParcel.HEADER_DEVICE_UID));
        assertEquals("2", back.getParameter("page"));
        assertEquals("tag", back.getUserTag());
        assertEquals(displayed.getResponseReceived(), back.getResponseReceived());
    }

    @Test
    public void marketsChooseTheClientOrTheWeb() throws Exception {
        // The second assertion ties the API_ store constants to enum ordinals, so reordering the
        // enum entries would change the store numbers.
        assertEquals(SoftwareMarkets.Wandoujia, SoftwareMarkets.getMarketByStore(Platforms.Android, SoftwareMarkets.API_WANDOUJIA));
        assertEquals(SoftwareMarkets.Wandoujia.ordinal(), SoftwareMarkets.API_WANDOUJIA);
        // The same market is found both from a store web URL and from a bare id in that market's
        // id format.
        assertEquals(SoftwareMarkets.Amazon, SoftwareMarkets.getMarket(Platforms.Android, "https://www.amazon.com/gp/x"));
        assertEquals(SoftwareMarkets.Amazon, SoftwareMarkets.getMarketByMarketId(Platforms.Android, "B00ASIN"));

        Intent web = SoftwareMarkets.installApplication(app, "B00ASIN", SoftwareMarkets.API_AMAZON, "amazon.com/dp/B00ASIN");
        assertEquals("http://amazon.com/dp/B00ASIN", web.getDataString());
        assertNull(SoftwareMarkets.installApplication(app, "", SoftwareMarkets.API_AMAZON, "amazon.com"));

        // Installing the store client's package in the shadow package manager switches
        // installApplication to the client's own URI scheme: an id in the market's id format goes
        // in as asin, a package name as p.
        PackageInfo amazon = new PackageInfo();
        amazon.packageName = "com.amazon.venezia";
        shadowOf(app.getPackageManager()).installPackage(amazon);
        assertEquals("amzn://apps/android?asin=B00ASIN",
                SoftwareMarkets.installApplication(app, "B00ASIN", SoftwareMarkets.API_AMAZON, null).getDataString());
        assertEquals("amzn://apps/android?p=com.example.chess",
                SoftwareMarkets.installApplication(app, "com.example.chess", SoftwareMarkets.API_AMAZON, null).getDataString());
        // An unknown store number, here 99, still falls back to the web URL even though a client
        // package is installed.
        assertEquals("http://example.com",
                SoftwareMarkets.installApplication(app, "x", 99, "example.com").getDataString());
    }

    @Test
    public void collectionsAndStoredIntArrays() {
        // appendCollection treats a null array as empty and returns a new array one element
        // longer.
        assertArrayEquals(new String[] { "a" }, CommonUtils.appendCollection(null, "a"));
        assertArrayEquals(new String[] { "a", "b" }, CommonUtils.appendCollection(new String[] { "a" }, "b"));
        // removeFromCollection drops every copy of the value and keeps the order of the rest; a
        // null array gives an empty array rather than null.
        assertArrayEquals(new String[] { "a", "c" }, CommonUtils.removeFromCollection(new String[] { "a", "b", "c", "b" }, "b"));
        assertArrayEquals(new String[0], CommonUtils.removeFromCollection(null, "b"));

        // With nothing stored yet the supplied default, here null, comes back.
        assertNull(PreferencesManager.getIntArrayValue(app, "stores", null));
        PreferencesManager.setIntArrayValue(app, "stores", new int[] { 2, 3 });
        assertArrayEquals(new int[] { 2, 3 }, PreferencesManager.getIntArrayValue(app, "stores", null));
        // An empty array is stored and read back as empty, distinct from null; storing null makes
        // the read return the default again.
        PreferencesManager.setIntArrayValue(app, "stores", new int[0]);
        assertArrayEquals(new int[0], PreferencesManager.getIntArrayValue(app, "stores", null));
        PreferencesManager.setIntArrayValue(app, "stores", null);
        assertNull(PreferencesManager.getIntArrayValue(app, "stores", null));
    }
}
