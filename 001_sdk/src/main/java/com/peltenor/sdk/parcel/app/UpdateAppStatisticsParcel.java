package com.peltenor.sdk.parcel.app;

import android.database.Cursor;
import android.util.Log;

import com.peltenor.sdk.service.app.AppDataProvider;
import com.peltenor.sdk.service.app.AppDataProvider.tApps;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateAppStatisticsParcel extends ApplicationBaseParcel {
	private static final String LOG_TAG = UpdateAppStatisticsParcel.class.getSimpleName();

	public UpdateAppStatisticsParcel() {
	}

	/**
	 * Adds one "statistics" entry per row; a row with a null app id still adds an empty object.
	 * The install and uninstall dates are parsed with the provider's timestamp format into epoch
	 * milliseconds, and a null date gives 0.
	 */
	private static JSONObject cursorToJSON(
			final AppDataProvider dataProvider, 
			final Cursor cursor)throws Exception
	{
		final JSONObject obj = new JSONObject();
		try {
			final JSONArray arr = new JSONArray(); 		
			if (cursor == null || !cursor.moveToFirst()) {
				throw new IllegalArgumentException();
			}
			
			do {
				final JSONObject app = new JSONObject();
				
				if (!cursor.isNull(tApps.colAppId)) {
					app.put("appID", cursor.getString(tApps.colAppId));
					app.put("foregroundTime", cursor.getLong(tApps.colActiveTime));
					app.put("activeTime", cursor.getLong(tApps.colActiveTime));
					app.put("launchCounts", cursor.getLong(tApps.colLaunchCount));
					app.put("appVersion", cursor.getString(tApps.colVersion));
					
					app.put("installDate", 
							(cursor.isNull(tApps.colInstallDate) ? 0 : dataProvider.getTimestampFormat().parse(cursor.getString(tApps.colInstallDate)).getTime()));
					app.put("deinstallDate", 
							(cursor.isNull(tApps.colUninstallDate) ? 0 : dataProvider.getTimestampFormat().parse(cursor.getString(tApps.colUninstallDate)).getTime()));

				}
				
				arr.put(app);
				
			} while (cursor.moveToNext());			

			obj.put("statistics", arr);				
			
		}
		catch (Exception ex) {
			// Errors are logged and rethrown, so no partial or empty body is sent; the cursor is
			// still closed.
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
	
	public UpdateAppStatisticsParcel(
			final String application, 
			final String deviceId,
			final AppDataProvider dataProvider,
			final Cursor cursor) throws Exception 
	{
		
		super(application, 
			  Type.Post, 
			  deviceId,
			  "statistic", 
			  cursorToJSON(dataProvider, cursor));
	}
}
