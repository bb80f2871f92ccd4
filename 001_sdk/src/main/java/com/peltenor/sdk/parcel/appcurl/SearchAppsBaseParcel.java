/*
 * Shared setup for app searches. The constructor passes the registry id and GET type to the
 * Appcurl base, then initParameters turns the filter bundle and flags into query parameters on the
 * search operation.
 */
package com.peltenor.sdk.parcel.appcurl;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Set;

public abstract class SearchAppsBaseParcel extends AppCurlParcel {

    @SuppressWarnings("unused")
    public SearchAppsBaseParcel() {
        super();
    }

    private void initParameters(Bundle filterParameters, boolean withFacets, boolean withLikes, String order, int page, int resultsNumber) {
        setOperation("search");
        setNoConnectionReaction(NoConnectionReaction.Reject);
        if (filterParameters != null) {
            Set<String> keys = filterParameters.keySet();
            for (String key : keys) {
                // Each bundle value is sent in its toString form, so every value in the bundle
                // must be non-null.
                addParameter(key, filterParameters.get(key).toString());
            }
        }
        if (withFacets) {
            addParameter("withFacets", "true");
        }
        if (withLikes) {
            addParameter("withLikes", "true");
        }
        // Page is added only when positive, so page 0 sends no page parameter.
        if (page > 0) {
            addParameter("page", Integer.toString(page));
        }
        // Unlike page, size is always added, so a count of 0 is sent as size=0.
        addParameter("size", Integer.toString(resultsNumber));
        if (!TextUtils.isEmpty(order)) {
            addParameter("order", order);
        }
    }

    public SearchAppsBaseParcel(String registryId, Bundle filterParameters, boolean withFacets, boolean withLikes, String order, int page, int resultsNumber) {
        super(registryId, Type.Get);
        initParameters(filterParameters, withFacets, withLikes, order, page, resultsNumber);
    }
}
