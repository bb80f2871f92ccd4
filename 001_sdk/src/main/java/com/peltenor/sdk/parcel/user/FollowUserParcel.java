/*
 * POST to follow/<userId>, tagged with the user id, that also names the follower and following
 * list requests as affected by it.
 */
package com.peltenor.sdk.parcel.user;

import android.text.TextUtils;

import com.peltenor.sdk.parcel.RequestParcel;

public class FollowUserParcel extends RequestParcel {
    private final static String LOG_TAG = FollowUserParcel.class.getSimpleName();

    @SuppressWarnings("unused")
    public FollowUserParcel() {
    }

    public FollowUserParcel(String registryId, String userId) {
        super(registryId, Type.Post, ParamsType.Get, ResponseType.JSON);
        setUserTag(userId);
        setOperation("follow/" + userId);
    }

    @Override
    protected String getAffectedParcelsStatic() {
        String result = super.getAffectedParcelsStatic();
        // A comma is inserted only when the parent returned text, e.g. "A" becomes
        // "A,GetUserFollowersListParcel,GetUserFollowingListParcel", while an empty result gives
        // just the two names.
        result = (TextUtils.isEmpty(result) ? "" : (result + ","));
        result = result + "GetUserFollowersListParcel,GetUserFollowingListParcel";
        return result;
    }
}
