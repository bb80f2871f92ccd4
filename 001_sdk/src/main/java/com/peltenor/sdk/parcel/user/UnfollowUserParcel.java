/*
 * DELETE on follow/<userId> that undoes a follow, tagged with the user id, and marks both the
 * follower and following list requests as affected.
 */
package com.peltenor.sdk.parcel.user;

import android.text.TextUtils;

import com.peltenor.sdk.parcel.RequestParcel;

public class UnfollowUserParcel extends RequestParcel {
    private final static String LOG_TAG = UnfollowUserParcel.class.getSimpleName();

    @SuppressWarnings("unused")
    public UnfollowUserParcel() {
    }

    public UnfollowUserParcel(String registryId, String userId) {
        super(registryId, Type.Delete, ParamsType.Get, ResponseType.JSON);
        setUserTag(userId);
        setOperation("follow/" + userId);
    }

    @Override
    protected String getAffectedParcelsStatic() {
        String result = super.getAffectedParcelsStatic();
        // Appends the two list names after any names the parent returns, and adds a comma only
        // when the parent's value is non-empty.
        result = (TextUtils.isEmpty(result) ? "" : (result + ","));
        result = result + "GetUserFollowersListParcel,GetUserFollowingListParcel";
        return result;
    }
}
