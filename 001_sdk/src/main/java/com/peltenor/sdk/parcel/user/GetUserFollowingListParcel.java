/*
 * GET for the users that a user follows; with a null or empty id it asks for users/me/following
 * instead, and the given id is still set as the user tag.
 */
package com.peltenor.sdk.parcel.user;

import android.text.TextUtils;

import com.peltenor.sdk.parcel.RequestParcel;

public class GetUserFollowingListParcel extends RequestParcel {
    private final static String LOG_TAG = GetUserFollowingListParcel.class.getSimpleName();

    @SuppressWarnings("unused")
    public GetUserFollowingListParcel() {
    }

    public GetUserFollowingListParcel(String registryId, String userId) {
        super(registryId, Type.Get, ParamsType.Get, ResponseType.JSON);
        setUserTag(userId);
        if (!TextUtils.isEmpty(userId)) {
            setOperation("users/" + userId + "/following");
        } else {
            setOperation("users/me/following");
        }
    }
}
