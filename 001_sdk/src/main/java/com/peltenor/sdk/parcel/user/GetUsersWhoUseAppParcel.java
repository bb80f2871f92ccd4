/*
 * GET listing the users of one app, built as app/<appId>/users with the app id as the user tag.
 */
package com.peltenor.sdk.parcel.user;

import com.peltenor.sdk.parcel.RequestParcel;

public class GetUsersWhoUseAppParcel extends RequestParcel {
    private final static String LOG_TAG = GetUsersWhoUseAppParcel.class.getSimpleName();

    @SuppressWarnings("unused")
    public GetUsersWhoUseAppParcel() {
    }

    public GetUsersWhoUseAppParcel(String registryId, String appId) {
        super(registryId, Type.Get, ParamsType.Get, ResponseType.JSON);
        setUserTag(appId);
        setOperation("app/" + appId + "/users");
    }
}
