/*
 * Requests the categories operation through the Appcurl base, so it inherits GET parameters, a
 * JSON reply and rejection when offline.
 */
package com.peltenor.sdk.parcel.category;

import com.peltenor.sdk.parcel.appcurl.AppCurlParcel;

public class GetCategoriesParcel extends AppCurlParcel {
    private final static String LOG_TAG = GetCategoriesParcel.class.getSimpleName();

    public GetCategoriesParcel() {
        super();
    }

    public GetCategoriesParcel(String registryId) {
        super(registryId, Type.Get);
        setOperation("categories");
    }
}
