/*
 * POSTs to the users operation with a JSON body of the form {"ids": [...]} to fetch several
 * profiles in one call.
 */
package com.peltenor.sdk.parcel.user;

import android.util.Log;

import com.peltenor.sdk.parcel.RequestParcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserProfilesParcel extends RequestParcel {
    private final static String LOG_TAG = GetUserProfilesParcel.class.getSimpleName();

    @SuppressWarnings("unused")
    public GetUserProfilesParcel() {
    }

    public GetUserProfilesParcel(String registryId, JSONArray ids) {
        super(registryId, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
        setOperation("users");
        JSONObject json = new JSONObject();
        try {
            json.put("ids", ids);
        } catch (JSONException ex) {
            // If put throws, the error is only logged and the object is still set as the body,
            // which then lacks the ids key.
            Log.d(LOG_TAG, "obj.put", ex);
        }
        setJSONParameters(json);
    }
}
