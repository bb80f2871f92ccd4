/*
 * Typed get and set wrappers keyed by name. Each call reopens the file by PREFS_NAME, and each
 * setter commits before returning. Int arrays are stored as comma-joined strings. DEVICE_UID is
 * the key under which DeviceIdentity caches its generated id.
 */
package com.peltenor.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in one preferences file, opened MODE_PRIVATE.
 */
public final class PreferencesManager {
	public final static String PREFS_NAME = "com.peltenor.sdk_preferences";
	public final static String DEVICE_UID = "DEVICE_UID";
	
	public static String getStringValue(Context context, String valueName) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as "", which getDeviceUID treats as not yet stored.
		return settings.getString(valueName, "");
	}

	public static void setStringValue(Context context, String valueName, String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(valueName, value);
		// commit writes synchronously; its boolean result is not checked.
		editor.commit();
	}
	
	public static boolean getBooleanValue(Context context, String valueName, boolean defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(valueName, defaultValue);
	}

	public static void setBooleanValue(Context context, String valueName, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(valueName, value);
		editor.commit();
	}	
	
	public static long getLongValue(Context context, String valueName, long defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getLong(valueName, defaultValue);
	}

	public static void setLongValue(Context context, String valueName, long value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(valueName, value);
		editor.commit();
	}	

	public static int getIntValue(Context context, String valueName, int defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(valueName, defaultValue);
	}

	public static void setIntValue(Context context, String valueName, int value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(valueName, value);
		editor.commit();
	}	

	/**
	 * Stored as a comma-joined string; a null array removes the value.
	 */
	public static void setIntArrayValue(Context context, String valueName, int[] value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (value == null) {
			editor.remove(valueName);
		} else {
			// Example: {3, 1, 4} is stored as "3,1,4", and an empty array is stored as "".
			StringBuilder sb = new StringBuilder();
			for (int item : value) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(item);
			}
			editor.putString(valueName, sb.toString());
		}
		editor.commit();
	}

	public static int[] getIntArrayValue(Context context, String valueName, int[] defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Reads through getString, so the key must hold a string, as setIntArrayValue writes.
		String value = settings.getString(valueName, null);
		// A missing key returns defaultValue, an empty string returns an empty array, and anything
		// else is split on commas.
		if (value == null) {
			return defaultValue;
		}
		if (value.length() == 0) {
			return new int[0];
		}
		String[] items = value.split(",");
		int[] result = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			// An item that is not an integer throws NumberFormatException to the caller.
			result[i] = Integer.parseInt(items[i]);
		}
		return result;
	}
}
