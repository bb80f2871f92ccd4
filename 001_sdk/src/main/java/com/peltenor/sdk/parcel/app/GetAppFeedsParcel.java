/*
 * Base for paged feed GET requests: the constructor adds optional "size" and "byUser" query
 * parameters, and handle collects the response's "result" items and returns the id of the last one
 * kept. Subclasses set the operation and the field name read as that id.
 */
package com.peltenor.sdk.parcel.app;

import android.text.TextUtils;
import android.util.Log;

import com.peltenor.sdk.parcel.RequestParcel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GetAppFeedsParcel extends RequestParcel {
	private static final String LOG_TAG = GetAppFeedsParcel.class.getSimpleName();
	/**
	 * Name of the response field read as a long in handle; subclasses change it, e.g. to "id".
	 */
	protected String idName = "date";

	
	public String getIdName() {
		return idName;
	}

	public void setIdName(final String idName) {
		this.idName = idName;
	}

	public GetAppFeedsParcel() {
	}

	public GetAppFeedsParcel(
			final String application,
			final String appId,
			final int size, final String userId) {
		super(application, Type.Get, ParamsType.Get, ResponseType.JSON);
		
		if (size > 0) {
			addParameter("size", Integer.toString(size));
		}
		
		if (!TextUtils.isEmpty(userId)) {
			addParameter("byUser", userId);
		}

	}
	
	public long handle(final ArrayList<JSONObject> feedList) throws Exception {
		if (!ResultCode.Success.equals(getResultCode())) {
			throw new IllegalArgumentException("resultCode");
		}

		// Stays 0 when no item has the id field, and items without it are not added; e.g. items
		// with date 5 then 3 return 3, the last in order.
		long lastId = 0;
		
		if (getReponseJSON().has("result")) {
			try {
				final JSONArray arr = getReponseJSON().getJSONArray("result");
				for (int index = 0; index < arr.length(); index ++) {
					final JSONObject obj = arr.getJSONObject(index);
					if (obj.has(idName)) {
						lastId = obj.getLong(idName);
						feedList.add(obj);
					}
				}
				
			}
			catch (Exception ex) {
				Log.d(LOG_TAG, "handle", ex);
				throw ex;
			}
		
		} 
		
		return lastId;
	}	
	

}
