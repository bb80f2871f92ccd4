/*
 * Exercises the social, feed, category and app-list request parcels against the test base's cloud,
 * through a connector logged in by the base's loginAlice. Requests go two ways: the base's send
 * returns the raw reply string, while answer sends a parcel without a callback and waits for
 * onServerReponse, which this class overrides to collect replies in a list. answer clears that
 * list first and fails if the base recorded any error. It then returns the reply cast to the sent
 * type, so that type's handle and parsing methods can be used.
 */
package com.peltenor.sdk.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.peltenor.sdk.CloudTestBase;
import com.peltenor.sdk.PeltenorSDKConnector;
import com.peltenor.sdk.common.DeviceIdentity;
import com.peltenor.sdk.common.Platforms;
import com.peltenor.sdk.parcel.app.GetAppGeneralFeedsParcel;
import com.peltenor.sdk.parcel.app.GetAppListByIdParcel;
import com.peltenor.sdk.parcel.app.GetAppMainFeedsParcel;
import com.peltenor.sdk.parcel.app.GetEntityCommentsParcel;
import com.peltenor.sdk.parcel.app.GetPrivateAppListParcel;
import com.peltenor.sdk.parcel.app.UpdateAppPravicyParcel;
import com.peltenor.sdk.parcel.category.GetCategoriesCountParcel;
import com.peltenor.sdk.parcel.category.GetCategoryTagsParcel;
import com.peltenor.sdk.parcel.user.FollowUserParcel;
import com.peltenor.sdk.parcel.user.GetUserAppListParcel;
import com.peltenor.sdk.parcel.user.GetUserDevicesParcel;
import com.peltenor.sdk.parcel.user.GetUserFollowersListParcel;
import com.peltenor.sdk.parcel.user.GetUserFollowingListParcel;
import com.peltenor.sdk.parcel.user.GetUserProfileParcel;
import com.peltenor.sdk.parcel.user.GetUserProfilesParcel;
import com.peltenor.sdk.parcel.user.GetUsersWhoUseAppParcel;
import com.peltenor.sdk.parcel.user.SearchUsersParcel;
import com.peltenor.sdk.parcel.user.UnfollowUserParcel;
import com.peltenor.sdk.service.parcel.PushParcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialAndFeedsTest extends CloudTestBase {

    /** Replies of parcels sent without a callback, as the connector hands them back. */
    private final List<RequestParcel> parcels = new ArrayList<RequestParcel>();

    private PeltenorSDKConnector loggedIn() throws InterruptedException {
        // The anonymous subclass puts every callback-less reply into parcels; bind and loginAlice
        // come from the test base, and the connector returned is already logged in.
        PeltenorSDKConnector connector = bind(new PeltenorSDKConnector(app, "client", "key") {
            @Override
            public void onServerReponse(RequestParcel theParcel) {
                parcels.add(theParcel);
            }
        });
        loginAlice(connector);
        return connector;
    }

    @SuppressWarnings("unchecked")
    private <T extends RequestParcel> T answer(PeltenorSDKConnector connector, T parcel) throws Exception {
        parcels.clear();
        connector.sendRequestToServer(parcel, null);
        // Waits for either a reply or an error, so a failing request ends the wait instead of
        // hanging; the errors must then be empty.
        waitFor(() -> !parcels.isEmpty() || !errors.isEmpty());
        assertEquals(Collections.emptyList(), errors);
        // Only the first reply is taken and cast unchecked to T, which holds as long as the
        // connector hands back a parcel of the sent class.
        return (T) parcels.get(0);
    }

    @Test
    public void followListsAndUnfollowAreNotServedStale() throws Exception {
        PeltenorSDKConnector connector = loggedIn();
        assertEquals("[]", new JSONObject(send(connector, new GetUserFollowingListParcel("any", null))).getJSONArray("result").toString());
        send(connector, new FollowUserParcel("any", "2"));
        JSONArray following = new JSONObject(send(connector, new GetUserFollowingListParcel("any", null))).getJSONArray("result");
        assertEquals("bobby", following.getJSONObject(0).getString("username"));
        JSONArray followers = new JSONObject(send(connector, new GetUserFollowersListParcel("any", "2"))).getJSONArray("result");
        assertEquals("alice", followers.getJSONObject(0).getString("username"));
        send(connector, new UnfollowUserParcel("any", "2"));
        assertEquals(0, new JSONObject(send(connector, new GetUserFollowingListParcel("any", null))).getJSONArray("result").length());
        // All three following-list reads reached the server, so none was answered from a cache
        // after follow or unfollow changed the list.
        assertEquals(3, Collections.frequency(cloud.getRequests(), "GET /0/users/me/following"));
    }

    @Test
    public void profilesAndUserSearchPage() throws Exception {
        PeltenorSDKConnector connector = loggedIn();
        assertEquals("Bob Brown", new JSONObject(send(connector, new GetUserProfileParcel("any", "2"))).getString("name"));
        JSONArray profiles = new JSONObject(send(connector, new GetUserProfilesParcel("any", new JSONArray().put(1).put(3)))).getJSONArray("result");
        assertEquals("carol", profiles.getJSONObject(1).getString("username"));

        Bundle filter = new Bundle();
        filter.putString("query", "a");
        List<JSONObject> found = new ArrayList<JSONObject>();
        // Two pages of size one: handle appends each page's users to found, and its return value
        // stays 2 while each page adds only one user.
        assertEquals(2, answer(connector, new SearchUsersParcel("any", filter, "username", 0, 1)).handle(found));
        assertEquals(2, answer(connector, new SearchUsersParcel("any", filter, "username", 1, 1)).handle(found));
        assertEquals("alice", found.get(0).getString("username"));
        assertEquals("carol", found.get(1).getString("username"));
    }

    @Test
    public void deviceAppsFeedsPrivacyAndPush() throws Exception {
        // Each installed package needs an ApplicationInfo as well, giving the app monitoring three
        // apps to report.
        for (String name : new String[] { "com.example.chess", "com.example.sudoku", "com.example.notes3" }) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        PeltenorSDKConnector connector = loggedIn();
        // The device shows up in the cloud only some time after login, so the test waits for it
        // before asking for the user's devices.
        waitFor(() -> cloud.getDevice(service.getDeviceUID()) != null);
        GetUserDevicesParcel devices = answer(connector, new GetUserDevicesParcel("any", null));
        devices.getReponseJSON();
        assertTrue(devices.getPlatforms().contains(Platforms.Android));
        assertTrue(devices.getDeviceNames().contains(DeviceIdentity.getModel()));

        // Turning monitoring on makes the service post the installed apps by market id; the app
        // list is then polled until it holds at least the three installed apps.
        connector.enableApplicationsMonitoring(true);
        waitFor(() -> cloud.getRequests().contains("POST /0/dm/" + service.getDeviceUID() + "/addAppByMarketID"));
        waitFor(() -> {
            try {
                return new JSONObject(send(connector, new GetUserAppListParcel("any", "1"))).getJSONArray("result").length() >= 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(send(connector, new GetUsersWhoUseAppParcel("any", "101")).contains("\"alice\""));

        ArrayList<JSONObject> feed = new ArrayList<JSONObject>();
        // The general feed pages by id: handle returns the last id of a page, which goes into the
        // next request as its start, giving two pages of two items in descending id order.
        long lastId = answer(connector, new GetAppGeneralFeedsParcel("any", null, 2, 0, "1")).handle(feed);
        answer(connector, new GetAppGeneralFeedsParcel("any", null, 2, lastId, "1")).handle(feed);
        assertEquals(4, feed.size());
        assertTrue(feed.get(1).getLong("id") > feed.get(2).getLong("id"));
        ArrayList<JSONObject> main = new ArrayList<JSONObject>();
        // The main feed pages the same way with the value handle returns, and after both pages the
        // last item collected is the one with id 1.
        long lastDate = answer(connector, new GetAppMainFeedsParcel("any", null, 3, 0, null, "install")).handle(main);
        answer(connector, new GetAppMainFeedsParcel("any", null, 3, lastDate, null, "install")).handle(main);
        assertTrue(main.size() >= 4);
        assertEquals(new JSONObject(main.get(main.size() - 1).toString()).getLong("id"), 1);
        // Restricting the general feed to app 101, with count and start both 0, gives a single
        // entry.
        assertEquals(1, new JSONObject(send(connector, new GetAppGeneralFeedsParcel("any", "101", 0, 0, null))).getJSONArray("result").length());

        String device = service.getDeviceUID();
        // The private list for this device starts empty and, after app 101 is marked private,
        // holds exactly that id.
        assertEquals(0, answer(connector, new GetPrivateAppListParcel("any", device)).getReponseJSON().getJSONArray("result").length());
        send(connector, new UpdateAppPravicyParcel("any", device, null, new JSONArray().put(101)));
        assertEquals("[101]", answer(connector, new GetPrivateAppListParcel("any", device)).getReponseJSON().getJSONArray("result").toString());

        // A push sent to this same device answers with result 1.
        assertEquals(1, new JSONObject(send(connector, new PushParcel("any", device, "hello", null))).getInt("result"));
    }

    @Test
    public void commentsCategoryTagsCountsAndAppsInPortions() throws Exception {
        PeltenorSDKConnector connector = loggedIn();
        ArrayList<JSONObject> comments = new ArrayList<JSONObject>();
        answer(connector, new GetEntityCommentsParcel("any", "app", "101")).handle(comments);
        assertEquals(2, comments.size());

        // Category tags take a count and an offset last: two from offset 0 give both tags, and one
        // from offset 1 with the paid filter gives a single tag.
        JSONArray tags = new JSONObject(send(connector, new GetCategoryTagsParcel("any", 1, null, null, null, 2, 0))).getJSONArray("result");
        assertEquals("[\"puzzle\",\"board\"]", tags.toString());
        JSONArray paidTags = new JSONObject(send(connector, new GetCategoryTagsParcel("any", 1, "2", null, "paid", 1, 1))).getJSONArray("result");
        assertEquals(1, paidTags.length());

        // An empty filter bundle yields no result rows but still a total and per-category facet
        // counts.
        JSONObject counts = new JSONObject(send(connector, new GetCategoriesCountParcel("any", new Bundle(), false)));
        assertEquals(0, counts.getJSONArray("result").length());
        assertEquals(42, counts.getInt("total"));
        assertEquals(14, counts.getJSONObject("facets").getJSONArray("categories").getJSONObject(0).getInt("count"));

        JSONArray ids = new JSONArray();
        // Builds 150 consecutive ids starting at 101.
        for (int i = 0; i < 150; i++) {
            ids.put(101 + i);
        }
        final List<String> replies = new ArrayList<String>();
        // sendRequestInPortions splits the ids over several requests: 150 ids give two POSTs and
        // two replies to the callback, and together the replies hold 42 apps.
        GetAppListByIdParcel.sendRequestInPortions("any", ids, null, connector, replies::add);
        waitFor(() -> replies.size() == 2);
        int apps = 0;
        for (String reply : replies) {
            apps += new JSONObject(reply).getJSONArray("result").length();
        }
        assertEquals(42, apps);
        assertEquals(2, Collections.frequency(cloud.getRequests(), "POST /0/apps"));
    }
}
