/*
 * Builds a POST request with a JSON body that reports which search results were shown, and it
 * needs no authentication level. The constructor checks the client credentials and merges the
 * plain and sponsored app ids into one impressions array. It adds the separate lists and the
 * search token only when they are non-empty.
 */
package com.peltenor.sdk.parcel.api2.app;

import android.text.TextUtils;
import android.util.Log;

import com.peltenor.sdk.IServerAuthLevel;
import com.peltenor.sdk.parcel.RequestParcel;
import com.peltenor.sdk.parcel.api2.Api2BaseRequestParcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report displayed search results
 * 
 */
public class AppSearchDisplayedParcel extends Api2BaseRequestParcel {
	private static final String TAG = AppSearchDisplayedParcel.class
			.getSimpleName();

	public AppSearchDisplayedParcel() {
		super();
	}

	public AppSearchDisplayedParcel(String connectionUid, String deviceUid,
			String clientId, String apiKey, String searchToken,
			JSONArray idsApps, JSONArray idsAppsSponsored) {
		super(connectionUid, deviceUid, Type.Post,
				RequestParcel.ParamsType.PostJSONBody, ResponseType.JSON);

		// Both credentials are required; a null or empty value throws before any JSON is built.
		if (TextUtils.isEmpty(clientId)) {
			throw new IllegalArgumentException("clientId empty");
		}

		if (TextUtils.isEmpty(apiKey)) {
			throw new IllegalArgumentException("apiKey empty");
		}

		setOperation("impression");

		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("clientId", clientId);
			jsonParams.put("apiKey", apiKey);

			// Plain ids come first and sponsored ids follow, with duplicates kept; ["a","b"] and
			// ["s"] give ["a","b","s"]. Both arrays must be non-null because their length() is
			// read.
			JSONArray impressions = new JSONArray();
			for (int i = 0; i < idsApps.length(); i++) {
				impressions.put(idsApps.getString(i));
			}

			for (int i = 0; i < idsAppsSponsored.length(); i++) {
				impressions.put(idsAppsSponsored.getString(i));
			}

			jsonParams.put("impressions", impressions);

			// Empty lists are left out, but "impressions" is always present, even as an empty
			// array.
			if (idsApps.length() > 0) {
				jsonParams.put("apps", idsApps);
			}

			if (idsAppsSponsored.length() > 0) {
				jsonParams.put("sponsoredApps", idsAppsSponsored);
			}

			if (!TextUtils.isEmpty(searchToken)) {
				jsonParams.put("searchToken", searchToken);
			}
		} catch (JSONException e) {
			// A failed put is only logged, and the parameters set below hold whatever keys were
			// added before the failure.
			Log.d(TAG, "JSON put", e);
		}

		setJSONParameters(jsonParams);
	}

	@Override
	public IServerAuthLevel.AuthLevel getAuthLevel() {
		return IServerAuthLevel.AuthLevel.None;
	}
}
