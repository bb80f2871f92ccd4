/*
 * GET for a user profile at users/<userId>, which falls back to users/me when the id is null or
 * empty; the given id is kept as the user tag.
 */
package com.peltenor.sdk.parcel.user;

import android.text.TextUtils;

import com.peltenor.sdk.parcel.RequestParcel;

public class GetUserProfileParcel extends RequestParcel {
    private final static String LOG_TAG = GetUserProfileParcel.class.getSimpleName();

    @SuppressWarnings("unused")
    public GetUserProfileParcel() {
    }

    public GetUserProfileParcel(String registryId, String userId) {
        super(registryId, Type.Get, ParamsType.Get, ResponseType.JSON);
        setUserTag(userId);
        if (!TextUtils.isEmpty(userId)) {
            setOperation("users/" + userId);
        } else {
            setOperation("users/me");
        }
    }
}
