/*
 * Builds a GET request for the top tags of one category, with the category id both in the path and
 * as the user tag, plus optional filters.
 */
package com.peltenor.sdk.parcel.category;

import android.text.TextUtils;

import com.peltenor.sdk.parcel.RequestParcel;

public class GetCategoryTagsParcel extends RequestParcel {

    @SuppressWarnings("unused")
    public GetCategoryTagsParcel() {
    }

    public GetCategoryTagsParcel(String registryId, int categoryId, String platforms, String stores, String priceType, int size, int offset) {
        super(registryId, Type.Get, ParamsType.Get, ResponseType.JSON);
        setUserTag(Integer.toString(categoryId));
        setOperation("app/category/" + categoryId + "/toptags");
        // Store and platform exclude each other: a non-empty store wins and the platform value is
        // then dropped.
        if (!TextUtils.isEmpty(stores)) {
            addParameter("store", stores);
        } else if (!TextUtils.isEmpty(platforms)) {
            addParameter("platform", platforms);
        }
        if (!TextUtils.isEmpty(priceType)) {
            addParameter("price", priceType);
        }
        // Size and offset are added only when positive, so zero leaves each one out of the
        // request.
        if (size > 0) {
            addParameter("size", Integer.toString(size));
        }
        if (offset > 0) {
            addParameter("offset", Integer.toString(offset));
        }
    }
}
