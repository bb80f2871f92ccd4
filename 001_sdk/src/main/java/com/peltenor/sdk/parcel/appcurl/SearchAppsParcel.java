/*
 * App search that asks for likes but not facets, and tags the request with its page number as a
 * string, e.g. page 3 gives the tag "3".
 */
package com.peltenor.sdk.parcel.appcurl;

import android.os.Bundle;

public class SearchAppsParcel extends SearchAppsBaseParcel {
    private final static String LOG_TAG = SearchAppsParcel.class.getSimpleName();

    @SuppressWarnings("unused")
    public SearchAppsParcel() {
        super();
    }

    public SearchAppsParcel(String registryId, Bundle filterParameters, String order, int page, int resultsNumber) {
        super(registryId, filterParameters, false, true, order, page, resultsNumber);
        setUserTag(Integer.toString(page));
    }
}
