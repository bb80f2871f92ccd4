/*
 * Posts the device's "privacy" operation with the public and hidden app lists, and adds
 * GetPrivateAppListParcel to the parcels this request reports as affected.
 */
package com.peltenor.sdk.parcel.app;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateAppPravicyParcel extends ApplicationBaseParcel {
	private static final String LOG_TAG = UpdateAppPravicyParcel.class.getSimpleName();

	public UpdateAppPravicyParcel() {
	}

	private static JSONObject listsToJSON(
			final JSONArray publicApps, 
			final JSONArray privateApps) throws Exception {
				
		final JSONObject obj = new JSONObject();
		try {
			// A null or empty list leaves its key out, so two empty lists send {}; the private
			// list goes under "hiddenApps".
			if (publicApps != null && publicApps.length() > 0) {
				obj.put("publicApps", publicApps);
			}
			if (privateApps != null && privateApps.length() > 0) {
				obj.put("hiddenApps", privateApps);
			}
			
		}
		catch (Exception ex) {
			Log.d(LOG_TAG, "cursorToJSON", ex);
			throw ex;
		}
		
		return obj;
	}
	
	public UpdateAppPravicyParcel(
			final String application, 
			final String deviceId, 
			final JSONArray publicApps,
			final JSONArray privateApps) throws Exception 
	{
		
		super(application, 
			  Type.Post, 
			  deviceId,
			  "privacy", 
			  listsToJSON(publicApps, privateApps));
	}
	
	@Override
	protected String getAffectedParcelsStatic() {
		final String superParcels = super.getAffectedParcelsStatic();
		// Appends to the parent's comma-separated list, e.g. "A" becomes
		// "A,GetPrivateAppListParcel", and an empty or null list gives just the name.
		return new StringBuilder(TextUtils.isEmpty(superParcels) ? "" : superParcels + ",")	
									.append("GetPrivateAppListParcel")
									.toString();
	}

}
