/*
 * Builds a paged user search from a filter bundle. After the request succeeds, handle copies the
 * result entries into a caller's list and returns the total from the reply. The page number is the
 * user tag, and the request is rejected when offline.
 */
package com.peltenor.sdk.parcel.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.sdk.parcel.RequestParcel;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUsersParcel extends RequestParcel {
    private final static String LOG_TAG = SearchUsersParcel.class.getSimpleName();

    @SuppressWarnings("unused")
    public SearchUsersParcel() {
    }

    public SearchUsersParcel(String registryId, Bundle filterParameters, String order, int page, int resultsNumber) {
        super(registryId, Type.Get, ParamsType.Get, ResponseType.JSON);
        setOperation("search/user");
        setNoConnectionReaction(NoConnectionReaction.Reject);
        setUserTag(Integer.toString(page));
        if (filterParameters != null) {
            Set<String> keys = filterParameters.keySet();
            for (String key : keys) {
                // Bundle values are sent in their toString form, so none of them may be null.
                addParameter(key, filterParameters.get(key).toString());
            }
        }
        if (page > 0) {
            addParameter("page", Integer.toString(page));
        }
        // Size is always sent, even when it is zero, while page is sent only when positive.
        addParameter("size", Integer.toString(resultsNumber));
        if (!TextUtils.isEmpty(order)) {
            addParameter("order", order);
        }
    }

    /**
     * Appends to the given list rather than replacing it, and returns total, which can exceed the
     * count appended, e.g. total 57 with a page of 20 entries.
     */
    public int handle(List<JSONObject> jsonObjects) throws Exception {
        // Calling this before a successful result throws IllegalArgumentException instead of
        // returning 0.
        if (!ResultCode.Success.equals(getResultCode())) {
            throw new IllegalArgumentException("resultCode");
        }
        int result = 0;
        // When result or total is missing, 0 is returned and the list is left untouched.
        if (getReponseJSON() != null && getReponseJSON().has("result") && getReponseJSON().has("total")) {
            result = getReponseJSON().getInt("total");
            // A total of 0 or below skips reading the result array entirely.
            if (result > 0) {
                try {
                    JSONArray json = getReponseJSON().getJSONArray("result");
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonObject = json.getJSONObject(i);
                        jsonObjects.add(jsonObject);
                    }
                } catch (Exception ex) {
                    Log.d(LOG_TAG, "handle", ex);
                    // The exception is rethrown after logging, and entries added before it stay in
                    // the caller's list.
                    throw ex;
                }
            }
        }
        return result;
    }
}
