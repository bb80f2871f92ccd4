/*
 * Builds the POST to the device's "deleteAppByAppID" operation with a body {"appIDs":[...]},
 * taking the ids either from a cursor of app rows or from a ready JSON array. Both paths build the
 * body before the parent constructor runs, so a failure there means no parcel is created.
 */
package com.peltenor.sdk.parcel.app;

import android.database.Cursor;
import android.util.Log;

import com.peltenor.sdk.service.app.AppDataProvider.tApps;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeleteApplicationsParcel extends ApplicationBaseParcel {
	private static final String LOG_TAG = DeleteApplicationsParcel.class.getSimpleName();
	
	public DeleteApplicationsParcel() {
	}

	/**
	 * Gathers the app id column of each row into "appIDs", skipping null cells. A null or empty cursor
	 * throws IllegalArgumentException, and the cursor is closed in every case.
	 */
	private static JSONObject cursorToJSON(final Cursor cursor) throws Exception {
		
		final JSONObject obj = new JSONObject();
		try {
			final JSONArray arr = new JSONArray(); 		
			if (cursor == null || !cursor.moveToFirst()) {
				throw new IllegalArgumentException();
			}
			
			do {
				
				if (!cursor.isNull(tApps.colAppId)) {
					arr.put(cursor.getString(tApps.colAppId));
				}
				
			} while (cursor.moveToNext());

			obj.put("appIDs", arr);
				
			
		}
		catch (Exception ex) {
			Log.d(LOG_TAG, "cursorToJSON", ex);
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
	 * Wraps the given array unchanged under "appIDs"; unlike the cursor path it does not check for
	 * empty input.
	 */
	private static JSONObject jsonArrayToJSON(final JSONArray appIDs) throws Exception {
		final JSONObject obj = new JSONObject();
		try {
			obj.put("appIDs", appIDs);
		}
		catch (Exception ex) {
			Log.d(LOG_TAG, "jsonArrayToJSON", ex);
			throw ex;
		}
		return obj;
	}
	
	/**
	 * Reads and closes the cursor, so it is spent after this call; a null or empty cursor throws.
	 */
	public DeleteApplicationsParcel(
			final String application, 
			final String deviceId, 
			final Cursor installedApps) throws Exception 
	{
		
		super(application, 
			  Type.Post, 
			  deviceId,
			  "deleteAppByAppID", 
			  cursorToJSON(installedApps));
	}

	/**
	 * The array is passed as is, so an empty array sends an empty "appIDs" list.
	 */
	public DeleteApplicationsParcel(
			final String application, 
			final String deviceId, 
			final JSONArray installedApps) throws Exception 
	{
		
		super(application, 
			  Type.Post, 
			  deviceId,
			  "deleteAppByAppID", 
			  jsonArrayToJSON(installedApps));
	}
	
}
