package com.peltenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.peltenor.sdk.parcel.RequestParcel;
import com.peltenor.sdk.parcel.app.GetAppFullDetailsParcel;
import com.peltenor.sdk.parcel.app.GetAppListByIdParcel;
import com.peltenor.sdk.parcel.category.GetCategoriesParcel;
import com.peltenor.sdk.parcel.user.GetUserProfileParcel;
import com.peltenor.sdk.service.receiver.NetworkActivityReceiver;
import com.peltenor.sdk.ui.PeltenorSDKConnectorUI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest extends CloudTestBase {

    /**
     * The list is shared by all calls in a test, and reply() takes entries in arrival order.
     */
    private List<String> replies = new ArrayList<String>();

    /**
     * It fails if any error was recorded, then removes and parses the oldest reply.
     */
    private JSONObject reply() throws Exception {
        waitFor(() -> !replies.isEmpty() || !errors.isEmpty());
        assertEquals(Collections.emptyList(), errors);
        return new JSONObject(replies.remove(0));
    }

    @Test
    public void v1CallsGetTheirRepliesOnTheMainThread() throws Exception {
        PeltenorSDKConnector connector = bind();
        Bundle filter = new Bundle();
        filter.putString(PeltenorSDKConnector.FILTER_QUERY, "chess");
        // The assertions expect a total of 3 matches with only two results returned, ordered by
        // descending pi.
        connector.searchApplications(filter, "pi+desc", 0, 2, replies::add);
        JSONObject json = reply();
        assertEquals(3, json.getInt("total"));
        JSONArray result = json.getJSONArray("result");
        assertEquals(2, result.length());
        assertTrue(result.getJSONObject(0).getInt("pi") >= result.getJSONObject(1).getInt("pi"));

        connector.quickSearchApplications("radio", 5, "2", replies::add);
        assertEquals("Lo-Fi Radio", reply().getJSONArray("result").getJSONObject(0).getString("title"));

        connector.getApplicationDetails("107", replies::add);
        assertEquals("Quick Notes", reply().getString("title"));

        connector.getCategories(replies::add);
        assertEquals("Games", reply().getJSONArray("result").getJSONObject(0).getString("name"));

        // An unknown id produces no reply, and the not-found error goes to the listener instead.
        connector.getApplicationDetails("999", replies::add);
        waitFor(() -> !errors.isEmpty());
        assertEquals(app.getString(R.string.airm_error_not_found), errors.get(0));
        assertTrue(replies.isEmpty());
    }

    @Test
    public void v2SearchPagesSponsoredResultsAndReportsClicksAndImpressions() throws Exception {
        // The v2 calls are on PeltenorSDKConnectorUI, and the generic bind helper returns it with
        // its own type.
        PeltenorSDKConnectorUI connector = bind(new PeltenorSDKConnectorUI(app, "client", "key"));
        Bundle filter = new Bundle();
        filter.putIntArray("platforms", new int[] { 2 });
        filter.putStringArray("tags", new String[] { "puzzle" });
        // The first page holds four results, the last one sponsored. The request at offset 3
        // returns three with none sponsored. Sponsored entries therefore come on top of the
        // organic page, and total 6 matches the two pages of three.
        connector.searchApplications(0, 0, null, filter, 0, 3, 0, 1, false, replies::add);
        JSONObject first = reply();
        JSONArray results = first.getJSONArray("results");
        assertEquals(4, results.length());
        assertTrue(results.getJSONObject(3).getBoolean("sponsored"));
        assertEquals(6, first.getInt("total"));
        connector.searchApplications(0, 0, null, filter, 3, 3, 1, 1, false, replies::add);
        JSONArray second = reply().getJSONArray("results");
        assertEquals(3, second.length());
        assertTrue(!second.getJSONObject(0).optBoolean("sponsored"));

        // The searchToken from the first page ties the later click and impression reports to that
        // search.
        String token = first.getString("searchToken");
        connector.searchApplicationClick(0, 0, null, results.getJSONObject(0).getString("id"), token, replies::add);
        assertEquals(results.getJSONObject(0).getString("nativeId"), reply().getString("nativeId"));
        connector.searchApplicationClick(results.getJSONObject(1).getString("trackingUrl"), replies::add);
        assertEquals(results.getJSONObject(1).getInt("store"), reply().getInt("store"));
        assertEquals(2, cloud.getClicks().size());

        // One organic id and one sponsored id are reported, so the reply counts 2.
        connector.searchApplicationsDisplayed(token, new JSONArray().put(results.getJSONObject(0).getString("id")),
                new JSONArray().put(results.getJSONObject(3).getString("id")), replies::add);
        assertEquals(2, reply().getInt("result"));
        assertEquals(token, cloud.getImpressions().get(0).getString("searchToken"));
    }

    @Test
    public void backToBackCallsAllReplyAndTheCacheAnswersRepeatsUntilLogout() throws Exception {
        PeltenorSDKConnector connector = bind();
        // Ten requests go out in a row without waiting, and all ten replies must arrive.
        for (int id = 101; id <= 110; id++) {
            connector.getApplicationDetails(Integer.toString(id), replies::add);
        }
        waitFor(() -> replies.size() == 10 || !errors.isEmpty());
        assertEquals(Collections.emptyList(), errors);

        String first = send(connector, new GetCategoriesParcel("any"));
        String second = send(connector, new GetCategoriesParcel("any"));
        assertEquals(first, second);
        assertEquals(1, Collections.frequency(cloud.getRequests(), "GET /0/appcurl/categories"));

        loginAlice(connector);
        waitFor(() -> cloud.getDevice(service.getDeviceUID()) != null);
        Thread.sleep(200);
        String[] ids = { "101", "102" };
        // POST /0/apps is seen once, so a repeated id list is cached while logged in too.
        assertEquals(send(connector, new GetAppListByIdParcel("any", ids, false, false)),
                send(connector, new GetAppListByIdParcel("any", ids, false, false)));
        assertEquals(1, Collections.frequency(cloud.getRequests(), "POST /0/apps"));

        send(connector, new GetUserProfileParcel("any", null));
        connector.logoutPeltenorServer(true);
        connector.sendRequestToServer(new GetUserProfileParcel("any", null), replies::add);
        waitFor(() -> Collections.frequency(cloud.getRequests(), "GET /0/users/me") == 2);
    }

    @Test
    public void failuresReachTheEventListener() throws Exception {
        try {
            new PeltenorSDKConnector(app, "", "key");
            fail("empty clientId accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new PeltenorSDKConnector(app, "client", null);
            fail("empty apiKey accepted");
        } catch (IllegalArgumentException expected) {
        }

        PeltenorSDKConnector unbound = new PeltenorSDKConnector(app, "client", "key");
        unbound.setEventListener(listener);
        // Before any bind, the error is already recorded when the call returns, so it can be
        // removed without waiting.
        unbound.loginToPeltenorServer(Constants.ACCOUNT_TYPE.PELTENOR, "alice@example.com", null, "alice-secret", null);
        assertEquals(app.getString(R.string.airm_error_not_bound_to_service), errors.remove(0));
        // stopped before its delayed bind: it never binds
        unbound.onStop();
        // Two seconds of looper time is enough for the delayed bind to have fallen due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(unbound.isServiceBound());

        PeltenorSDKConnector connector = bind();
        // stopped twice it is unbound, and a start binds it again
        connector.onStop();
        connector.onStop();
        assertFalse(connector.isServiceBound());
        // A start binds again after the double stop.
        connector.onStart();
        waitFor(connector::isServiceBound);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        connector.getApplicationDetails("101", replies::add);
        waitFor(() -> !errors.isEmpty());
        assertEquals(app.getString(R.string.airm_error_no_internet_connection), errors.get(0));
    }

    @Test
    public void queuedParcelTimesOutThenGoesOutWhenTheNetworkReturns() throws Exception {
        PeltenorSDKConnector connector = bind();
        loginAlice(connector);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        RequestParcel parcel = new GetAppFullDetailsParcel("any", "102");
        // Enqueue makes the parcel wait for a connection instead of failing at once, as the last
        // part of this test shows.
        parcel.setNoConnectionReaction(RequestParcel.NoConnectionReaction.Enqueue);
        connector.sendRequestToServer(parcel, replies::add);
        // 200 ms of real time lets the request reach the service. Then 65 s of looper time passes
        // while no reply exists, which produces the timed-out error.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals(app.getString(R.string.airm_error_server_timed_out), errors.remove(0));
        assertTrue(replies.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The receiver is called as the system would call it on CONNECTIVITY_ACTION. The service
        // start it causes is handed over by deliverStartedServices, after which the queued parcel
        // goes out and gets its reply.
        new NetworkActivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        deliverStartedServices();
        assertNotNull(reply().getString("title"));
    }
}
