/*
 * Reuses the app search with facets on, likes off, no order, page 0 and size 0, so only size=0 is
 * added for paging; the tag "filter" is set only when a filter is active.
 */
package com.peltenor.sdk.parcel.category;

import android.os.Bundle;

import com.peltenor.sdk.parcel.appcurl.SearchAppsBaseParcel;

public class GetCategoriesCountParcel extends SearchAppsBaseParcel {

    public GetCategoriesCountParcel() {
        super();
    }

    public GetCategoriesCountParcel(String registryId, Bundle parameters, boolean isFilterActive) {
        super(registryId, parameters, true, false, null, 0, 0);
        if (isFilterActive) {
            setUserTag("filter");
        }
    }
}
