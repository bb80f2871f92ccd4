/*
 * GET request for the app list of the given user, built as users/<userId>/apps with the user id
 * kept as the user tag.
 */
package com.peltenor.sdk.parcel.user;

import com.peltenor.sdk.parcel.RequestParcel;

public class GetUserAppListParcel extends RequestParcel {
    private final static String LOG_TAG = GetUserAppListParcel.class.getSimpleName();

    @SuppressWarnings("unused")
    public GetUserAppListParcel() {
    }

    public GetUserAppListParcel(String registryId, String userId) {
        super(registryId, Type.Get, ParamsType.Get, ResponseType.JSON);
        setUserTag(userId);
        setOperation("users/" + userId + "/apps");
    }
}
