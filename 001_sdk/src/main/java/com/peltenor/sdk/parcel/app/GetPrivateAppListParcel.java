/*
 * Same device application-list request as its parent, but the response's "hiddenApps" array is
 * rewrapped as {"result": [...]} so it reads like the other list replies.
 */
package com.peltenor.sdk.parcel.app;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetPrivateAppListParcel extends GetApplicationListParcel {
	private static final String TAG = GetPrivateAppListParcel.class.getSimpleName();

	public GetPrivateAppListParcel() {
	}

	public GetPrivateAppListParcel(
			final String application, 
			final String deviceId) throws Exception 
	{

		super(application, deviceId);
	}
	
	@Override
	public JSONObject getReponseJSON() {		
		JSONObject obj = super.getReponseJSON();
		try {
			if (obj != null && obj.has("hiddenApps")) {
				final JSONArray arr = obj.getJSONArray("hiddenApps");
				// The wrapped object is stored in jsonResponse as well as returned; if reading the
				// array fails, the original object is returned.
				jsonResponse = new JSONObject();
				jsonResponse.put("result", arr);
				
				obj = jsonResponse;
			}
		}
		catch (Exception ex) {
			Log.d(TAG, "getReponseJSON", ex);
		}	
		return obj;
	}
	
}
