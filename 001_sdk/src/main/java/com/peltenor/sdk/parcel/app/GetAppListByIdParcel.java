/*
 * Requests app records for a list of ids through the "apps" operation, putting at most 99 ids in
 * the JSON body under "ids" and extra flags as query parameters. sendRequestInPortions splits
 * longer lists into several such requests, each sent through the connector with the same callback.
 */
package com.peltenor.sdk.parcel.app;

import android.text.TextUtils;
import android.util.Log;

import com.peltenor.sdk.PeltenorSDKConnector;
import com.peltenor.sdk.parcel.RequestParcel;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAppListByIdParcel extends RequestParcel {
	/**
	 * Upper limit of ids per request; both constructors drop any ids past it.
	 */
	final public static int MAX_COUNT = 99;
	public GetAppListByIdParcel() {
	}

	public GetAppListByIdParcel(
			final String application,
			final String[] ids, 
			final boolean withLikes,
			final boolean withReview) throws Exception 
	{
		
		super(
				application,
				Type.Post, 
				ParamsType.Get, 
				ResponseType.JSON);
		
		setOperation("apps");
		
		final JSONObject obj = new JSONObject();
		final JSONArray arr = new JSONArray();
		int count = 0;	
		for (String id : ids) {
			arr.put(id);
			
			count ++;
			// Checked after adding, so exactly 99 ids go in and the rest of the array is ignored.
			if (count >= MAX_COUNT) {
				break;
			}
		}
		obj.put("ids", arr);		
		
		if (withLikes) {
			addParameter("withLikes", "true");
		}
		
		if (withReview) {
			addParameter("withReview", "true");
		}
		
		setJSONParameters(obj);
	}
	
	public GetAppListByIdParcel(
			final String application,
			final JSONArray arr, 
			final boolean withLikes) throws Exception 
	{
		
		super(
				application,
				Type.Post, 
				ParamsType.Get, 
				ResponseType.JSON);
		
		setOperation("apps");
		
		final JSONObject obj = new JSONObject();
		// Shorter arrays are used as given; longer ones are copied with getInt, so those ids must
		// be numeric.
		if (arr.length() > MAX_COUNT) {
			final JSONArray arr1 = new JSONArray();
			for (int index = 0; index < arr.length() && index < MAX_COUNT; index ++) {
				arr1.put(arr.getInt(index));					
			}
			
			obj.put("ids", arr1);	
		}
		else {
			obj.put("ids", arr);		
		}
		
		if (withLikes) {
			addParameter("withLikes", "true");
		}
		
		setJSONParameters(obj);
	}

	
    public static void sendRequestInPortions(
    		final String connectionUID,
    		final JSONArray arr, 
    		final String userTag,
    		final PeltenorSDKConnector connector,
    		final PeltenorSDKConnector.IServerResponseCallback callback) 
    {
    	Log.d(LOG_TAG, "sendRequestInPortions: " + arr.toString());
    	
    	try {
    		// Lists of 99 or more are cut into batches of up to 99; e.g. 250 ids give requests of
    		// 99, 99 and 52. A new batch starts only while index is below the total, which is
    		// capped at 1000.
    		if (arr.length() >= GetAppListByIdParcel.MAX_COUNT) {
    			int total = arr.length();
    			
    			if (total > 1000) {
    				total = 1000;
    			}
    			
				for (int index = 0; index < total;) {
					JSONArray arr1 = new JSONArray();

					int cnt = 0;
					while (cnt < GetAppListByIdParcel.MAX_COUNT && index < arr.length()) {
						arr1.put(arr.getInt(index));
						cnt ++;
						index ++;
					}

					if (arr1.length() > 0) {
						final GetAppListByIdParcel appCacheParcel = new GetAppListByIdParcel(
								connectionUID, 
								arr1, 
								true);

						if (!TextUtils.isEmpty(userTag)) {
							appCacheParcel.setUserTag(userTag);
						}

						connector.sendRequestToServer(appCacheParcel, callback);
					}
				}
    		}
    		else {
				final GetAppListByIdParcel appCacheParcel = new GetAppListByIdParcel(
						connectionUID, 
						arr, 
						true);

				if (!TextUtils.isEmpty(userTag)) {
					appCacheParcel.setUserTag(userTag);
				}

				connector.sendRequestToServer(appCacheParcel, callback);
    		}
    	}
    	catch (Exception ex) {
    		// Errors are only logged here, so the caller gets no signal of them from this method.
    		Log.d(LOG_TAG, "sendRequestInPortions", ex);
    	}
    }

}
