package com.peltenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest extends CloudTestBase {

    @Test
    public void searchApplicationsV1ReturnsFilteredOrderedPage() throws Exception {
        List<String> errors = new ArrayList<String>();
        PeltenorSDKConnector connector = bind(errors);
        final List<String> replies = new ArrayList<String>();
        Bundle filter = new Bundle();
        filter.putString(PeltenorSDKConnector.FILTER_QUERY, "chess");
        connector.searchApplications(filter, "pi+desc", 0, 2, replies::add);
        waitFor(() -> !replies.isEmpty() || !errors.isEmpty());
        assertEquals(new ArrayList<String>(), errors);
        JSONObject json = new JSONObject(replies.get(0));
        assertEquals(3, json.getInt("total"));
        assertEquals(2, json.getJSONArray("result").length());
        assertTrue(json.getJSONArray("result").getJSONObject(0).getInt("pi")
                >= json.getJSONArray("result").getJSONObject(1).getInt("pi"));
    }
}
