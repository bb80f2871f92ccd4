/*
 * Builds a GET for entityType + "/" + entityId + "/comments", e.g. "app/7/comments", and handle
 * copies each item of the reply's "result" array into the caller's list.
 */
package com.peltenor.sdk.parcel.app;

import android.util.Log;

import com.peltenor.sdk.parcel.RequestParcel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetEntityCommentsParcel extends RequestParcel {
	private static final String LOG_TAG = GetEntityCommentsParcel.class.getSimpleName();

	public GetEntityCommentsParcel() {
	}

	public GetEntityCommentsParcel(
			final String application,
			final String entityType,
			final String entityId) 
	{
		
		super(
				application,
				Type.Get, 
				ParamsType.Get, 
				ResponseType.JSON);
		
		setOperation(new StringBuilder()
							.append(entityType)
							.append('/')
							.append(entityId)
							.append('/')
							.append("comments")
							.toString());
		
	}
	
	/**
	 * Appends to feedList without clearing it; a non-success result throws, and a reply without
	 * "result" adds nothing.
	 */
	public void handle(final ArrayList<JSONObject> feedList) throws Exception {
		if (!ResultCode.Success.equals(getResultCode())) {
			throw new IllegalArgumentException("resultCode");
		}
		
		if (getReponseJSON().has("result")) {
			try {
				final JSONArray arr = getReponseJSON().getJSONArray("result");
				for (int index = 0; index < arr.length(); index ++) {
					final JSONObject obj = arr.getJSONObject(index);
					feedList.add(obj);
				}
				
			}
			catch (Exception ex) {
				// Rethrown after logging so the caller sees parse errors, though items before the
				// bad one are already in the list.
				Log.d(LOG_TAG, "handle", ex);
				throw ex;
			}
		
		} 		
	}	
	

}
