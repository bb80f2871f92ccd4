/*
 * Builds the POST that reports a click on a search result, either to a caller-given tracking URL
 * or to the "app-search-click" operation with parameters; it needs no authentication level.
 */
package com.peltenor.sdk.parcel.api2.app;

import android.os.Bundle;
import android.text.TextUtils;

import com.peltenor.sdk.IServerAuthLevel;
import com.peltenor.sdk.parcel.api2.Api2BaseRequestParcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report clicked on search item
 * 
 */
public class AppSearchClickedParcel extends Api2BaseRequestParcel {

	public AppSearchClickedParcel() {
	}

	/**
	 * The first argument fills the parent's application slot; setting the domain type after super
	 * replaces API2, so the tracking URL itself is used as the operation.
	 */
	public AppSearchClickedParcel(String connectionUid, String trackingURL) {
		super(connectionUid, Type.Post, ParamsType.Get,
				ResponseType.JSON);

		setDomainType(DomainType.OperationAsURL);
		setOperation(trackingURL);
	}
	
	public AppSearchClickedParcel(
			final String application,
			final String clientId, 
			final String apiKey,
			final int partnerId,
			final int channelId, 
			final Bundle optionalProperties, 
			final String appId,
			final String searchToken) 
	{
		super(
				application,
				Type.Post, 
				ParamsType.PostJSONBody, 
				ResponseType.JSON);
		
		// Required values are checked before any parameter is added, so an empty clientId, apiKey
		// or appId aborts construction.
		if (TextUtils.isEmpty(clientId)) {
			throw new IllegalArgumentException("clientId empty");
		}
		
		if (TextUtils.isEmpty(apiKey)) {
			throw new IllegalArgumentException("apiKey empty");
		}
		
		if (TextUtils.isEmpty(appId)) {
			throw new IllegalArgumentException("appId empty");
		}
		
		setOperation("app-search-click");
			
		addParameter("clientId", clientId);
		addParameter("apiKey", apiKey);
		// Zero or negative ids are treated as absent and the key is omitted.
		if (partnerId > 0) {
			addParameter("partnerId", Integer.toString(partnerId));
		}
		if (channelId > 0) {
			addParameter("channelId", Integer.toString(channelId));
		}
		
		// The bundle is sent as one JSON string, e.g. lang=en gives "properties" the value
		// {"lang":"en"}; a JSON error surfaces as IllegalArgumentException.
		if (optionalProperties != null && !optionalProperties.isEmpty()) {
			JSONObject obj;
			try {
				obj = new JSONObject();
				for(String key : optionalProperties.keySet()) {
					obj.put(key, optionalProperties.get(key));
				}	
				addParameter("properties", obj.toString());
			}
			catch (JSONException ex) {
				throw new IllegalArgumentException("optionalProperties: " + ex.getMessage());
			}
		}

		addParameter("appId", appId);

		if (!TextUtils.isEmpty(searchToken)) {
			addParameter("searchToken", searchToken);
		}
	}
	
	@Override
	public IServerAuthLevel.AuthLevel getAuthLevel() {
		return IServerAuthLevel.AuthLevel.None;
	}
}
