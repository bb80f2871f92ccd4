/*
 * Builds the unauthenticated "app-search" POST whose whole JSON body is assembled here from
 * credentials, optional properties, a filter bundle and paging values. Id and paging keys are
 * added only when positive, numbers go as strings, and the finished object is handed to
 * setJSONParameters in one call at the end.
 */
package com.peltenor.sdk.parcel.api2.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.sdk.IServerAuthLevel;
import com.peltenor.sdk.parcel.api2.Api2BaseRequestParcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSearchParcel extends Api2BaseRequestParcel {
	private static final String TAG = AppSearchParcel.class.getSimpleName();

	public AppSearchParcel() {
	}
	
	public AppSearchParcel(
			final String application,
			final String clientId, 
			final String apiKey,
			final int partnerId,
			final int channelId, 
			final Bundle optionalProperties, 
			final Bundle filter,
			final int offset, 
			final int size) 
	{
		// Passing zeros and false means no adOffset, adSize or sponsoredOnly key is sent.
		this(application, clientId, apiKey, partnerId, channelId, optionalProperties, filter, offset, size, 0, 0, false);
	}

	/**
	 * Also pages the sponsored results: adOffset and adSize are sent when above zero, and
	 * sponsoredOnly only when true.
	 */
	public AppSearchParcel(
			final String application,
			final String clientId, 
			final String apiKey,
			final int partnerId,
			final int channelId, 
			final Bundle optionalProperties, 
			final Bundle filter,
			final int offset, 
			final int size,
			final int adOffset,
			final int adSize,
			final boolean sponsoredOnly) 
	{
		super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
		
		// Checked before the body is built, so missing credentials throw instead of producing a
		// request.
		if (TextUtils.isEmpty(clientId)) {
			throw new IllegalArgumentException("clientId empty");
		}

		if (TextUtils.isEmpty(apiKey)) {
			throw new IllegalArgumentException("apiKey empty");
		}

		try {
			final JSONObject params = new JSONObject();
			setOperation("app-search");
			
			params.put("clientId", clientId);
			params.put("apiKey", apiKey);
			
			if (partnerId > 0) {
				params.put("partnerId", Integer.toString(partnerId));
			}
			if (channelId > 0) {
				params.put("channelId", Integer.toString(channelId));
			}
			
			if (optionalProperties != null && !optionalProperties.isEmpty()) {
				JSONObject obj;
				try {
					obj = new JSONObject();
					for(String key : optionalProperties.keySet()) {
						obj.put(key, optionalProperties.get(key));
					}	
					// The properties go as a string holding JSON, not a nested object, e.g. a
					// bundle with lang=en gives "properties":"{\"lang\":\"en\"}".
					params.put("properties", obj.toString());
				}
				catch (JSONException ex) {
					throw new IllegalArgumentException("optionalProperties: " + ex.getMessage());
				}
			}

			// Filter values are sent as strings, and null values are skipped; arrays (String[],
			// int[]) go as JSON arrays of their elements; string "tags" and "categories" are split
			// on commas into a JSON array, e.g. "a,b" becomes ["a","b"].
			if (filter != null && !filter.isEmpty()) {
				for(String key : filter.keySet()) {
					final Object value = filter.get(key);
					if (value != null) {
						// The array test runs first, so a String[] under "tags" is kept as given
						// and only a plain string is split.
						if (value instanceof String[] || value instanceof int[]) {
							params.put(key, new JSONArray(value));
						}
						else if ("tags".equals(key) || 
							"categories".equals(key))  
						{
							final String[] values = value.toString().split(",");
							final JSONArray arr = new JSONArray();
							for (String v : values) {
								arr.put(v);
							}
							params.put(key, arr);
						}
						else {
							params.put(key, value.toString());
						}
					}
				}
			}

			// Offset 0 leaves the key out; e.g. offset 20 and size 10 send "offset":"20" and
			// "size":"10".
			if (offset > 0) {
				params.put("offset", Integer.toString(offset));
			}
			
			if (size > 0) {
				params.put("size", Integer.toString(size));
			}

			if (adOffset > 0) {
				params.put("adOffset", Integer.toString(adOffset));
			}

			if (adSize > 0) {
				params.put("adSize", Integer.toString(adSize));
			}

			if (sponsoredOnly) {
				// Unlike the other values this is a JSON boolean, not a string.
				params.put("sponsoredOnly", true);
			}
			setJSONParameters(params);
		}
		catch (JSONException ex) {
			// A JSON error is only logged, so setJSONParameters is skipped and the parcel keeps no
			// JSON body.
			Log.d(TAG, "AppSearchParcel", ex);
		}
	}
	
	@Override
	public IServerAuthLevel.AuthLevel getAuthLevel() {
		return IServerAuthLevel.AuthLevel.None;
	}
}
