/*
 * Builds the POST that sends the package names from a cursor of installed apps to the device's
 * "addAppByMarketID" operation, as a JSON body {"marketIDs":[...]}.
 */
package com.peltenor.sdk.parcel.app;

import android.database.Cursor;
import android.util.Log;

import com.peltenor.sdk.service.app.AppDataProvider.tApps;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AddApplicationsParcel extends ApplicationBaseParcel {
	private static final String LOG_TAG = AddApplicationsParcel.class.getSimpleName();
	
	public AddApplicationsParcel() {
	}

	/**
	 * Collects the package column of every row into "marketIDs", skipping null cells. A null or empty cursor
	 * throws IllegalArgumentException, and the cursor is closed either way.
	 */
	private static JSONObject cursorToJSON(final Cursor cursor) throws Exception {
		
		final JSONObject obj = new JSONObject();
		try {
			final JSONArray arr = new JSONArray(); 		
			if (cursor == null || !cursor.moveToFirst()) {
				throw new IllegalArgumentException();
			}
			
			do {
				
				if (!cursor.isNull(tApps.colPackage)) {
					arr.put(cursor.getString(tApps.colPackage));
				}
				
			} while (cursor.moveToNext());

			obj.put("marketIDs", arr);
				
			
		}
		catch (Exception ex) {
			Log.d(LOG_TAG, "cursorToJSON", ex);
			// Rethrowing means the constructor call fails and no parcel without a body is created.
			throw ex;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return obj;
	}
	
	/**
	 * The cursor is read and closed while the super call's arguments are evaluated, so the caller
	 * must not reuse it, and an empty cursor fails construction.
	 */
	public AddApplicationsParcel(
			final String application, 
			final String deviceId, 
			final Cursor installedApps) throws Exception 
	{
		
		super(application, 
			  Type.Post, 
			  deviceId,
			  "addAppByMarketID", 
			  cursorToJSON(installedApps));
	}
	
}
