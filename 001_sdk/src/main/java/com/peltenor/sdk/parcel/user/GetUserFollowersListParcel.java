/*
 * GET for a user's followers; with a null or empty id it asks for users/me/followers instead, and
 * the given id, even if empty, is still set as the user tag.
 */
package com.peltenor.sdk.parcel.user;

import android.text.TextUtils;

import com.peltenor.sdk.parcel.RequestParcel;

public class GetUserFollowersListParcel extends RequestParcel {
    private final static String LOG_TAG = GetUserFollowersListParcel.class.getSimpleName();

    @SuppressWarnings("unused")
    public GetUserFollowersListParcel() {
    }

    public GetUserFollowersListParcel(String registryId, String userId) {
        super(registryId, Type.Get, ParamsType.Get, ResponseType.JSON);
        setUserTag(userId);
        if (!TextUtils.isEmpty(userId)) {
            setOperation("users/" + userId + "/followers");
        } else {
            setOperation("users/me/followers");
        }
    }
}
