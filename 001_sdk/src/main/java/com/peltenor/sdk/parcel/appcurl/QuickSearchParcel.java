/*
 * Builds a GET request to the appcurl/qs quick-search operation that carries the phrase plus an
 * optional platform filter and result count, and keeps the phrase as the user tag.
 */
package com.peltenor.sdk.parcel.appcurl;

import android.text.TextUtils;

import com.peltenor.sdk.parcel.RequestParcel;

public class QuickSearchParcel extends RequestParcel {

    @SuppressWarnings("unused")
    public QuickSearchParcel() {
    }

    public QuickSearchParcel(String registryId, String searchPhrase, int resultsNumber, String platforms) {
        super(registryId, Type.Get, ParamsType.Get, ResponseType.JSON);
        setOperation("appcurl/qs");
        addParameter("q", searchPhrase);
        if (!TextUtils.isEmpty(platforms)) {
            addParameter("platforms", platforms);
        }
        // A count of zero or below adds no size parameter, so the request then carries no size at
        // all.
        if (resultsNumber > 0) {
            addParameter("size", Integer.toString(resultsNumber));
        }
        setUserTag(searchPhrase);
    }
}
