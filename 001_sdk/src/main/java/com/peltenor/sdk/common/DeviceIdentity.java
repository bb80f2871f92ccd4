/*
 * Gathers device facts: the telephony device id, OS and app version strings, model and maker, and
 * a screen-size tablet test. getDeviceUID returns a stable UUID string, computed once by
 * getDeviceUIDEx and then kept in PreferencesManager under DEVICE_UID. getDeviceUIDEx prefers the
 * hardware serial and falls back to the Android ID and the telephony id.
 */
package com.peltenor.sdk.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.FROYO)
public final class DeviceIdentity {
	public static final double TABLET_SIZE_INCHES = 6.0; 
	
	/**
	 * Any exception, including one from a missing telephony service, gives null.
	 */
	public static String getIMEI(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception ex) {
			imei = null;
		}

		return imei;
	}
	
    public static String getDeviceUID(Context context) {
    	String savedID = PreferencesManager.getStringValue(context, PreferencesManager.DEVICE_UID);
        // An empty stored value, which is also what a missing key reads as, triggers a fresh
        // computation and a write. Later calls therefore return the same string.
        if (TextUtils.isEmpty(savedID)) {
    		savedID = getDeviceUIDEx(context);
        	PreferencesManager.setStringValue(context, PreferencesManager.DEVICE_UID, savedID);
        }
        
    	return savedID;
    }
    
	public static String getDeviceUIDEx(Context context) {
        UUID deviceUuid = null;
        try {
            // SystemProperties is reached through reflection, and any failure there drops to the
            // fallback below.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get",String.class);
                String serial = (String)get.invoke(c, "ro.serialno");
                // The serial is cut into four parts of length/4 characters, the last taking the
                // rest; a 10-character serial gives parts of 2, 2, 2 and 4. Each part's hash fills
                // one 32-bit quarter of the UUID. The 0xFFFFFFFFL masks stop the sign extension of
                // hash2 and hash4 from reaching the upper halves. A serial of fewer than 4
                // characters uses the fallback.
                if (!TextUtils.isEmpty(serial) && (serial.length() / 4) > 0)
                {
                	int len = serial.length() / 4;
                	long hash1 = serial.substring(0, len).hashCode();
                	long hash2 = serial.substring(len, len * 2).hashCode();
                	long hash3 = serial.substring(len * 2, len * 3).hashCode();
                	long hash4 = serial.substring(len * 3).hashCode();
                	long mostSigBits = (hash1 << 32) | (hash2 & 0xFFFFFFFFL);
                	long leastSigBits = (hash3 << 32) | (hash4 & 0xFFFFFFFFL);
            		deviceUuid = new UUID(mostSigBits, leastSigBits);
                }
            } catch(Exception e) {
            	deviceUuid = null;
            } 
        if (deviceUuid == null) {
        	String tmDevice = "";
        	String androidId = "";
        	try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            	// A null device id, or a failing lookup, leaves tmDevice empty, and hash2 then
            	// reuses the Android ID hash.
            	if (tm.getDeviceId() != null) tmDevice +=  tm.getDeviceId(); 
        	} catch (Exception ex) {
        		tmDevice = "";
        	}
        	androidId +=  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        	long hash1 = androidId.hashCode();
        	long hash2 = TextUtils.isEmpty(tmDevice) ? androidId.hashCode() : tmDevice.hashCode();       	
        	// Mixes the two hashes with shifts and bitwise NOT. Unlike the serial branch, no
        	// 0xFFFFFFFFL mask is applied.
        	long mostSigBits = hash1 << 32 | ~hash2;
        	long leastSigBits = ~(hash2 << 32) | hash1;
    		deviceUuid = new UUID(mostSigBits, leastSigBits);          	
        } 
        return deviceUuid.toString();
    }
    
	public static String getOSVersion() {
		// Formatted as the release name, an underscore, then the SDK level.
		return Build.VERSION.RELEASE + "_" + Integer.toString(Build.VERSION.SDK_INT);
	}
	
	public static String getAppVersion(Context context) {
		String app_ver = "1.0";
		try {
		    // Yields versionName, a dot, then versionCode. If the package lookup fails, "1.0" is
		    // kept.
		    app_ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		    app_ver += "." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; 
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("getAppVersion", e.getMessage());
		}
		return app_ver;
	}
	
	public static String getModel() {
		return Build.BRAND + " " + Build.MODEL;
	}
	
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getFirmware() {
		return Build.PRODUCT;
	}
	
    public static boolean isTablet(Activity context) {		
		DisplayMetrics metrics= new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // Divides the pixel diagonal by densityDpi to estimate inches. For example, 1280x800 at
        // 160 dpi gives about 1509 / 160 = 9.4, and 6.0 or more counts as a tablet.
        double inches = Math.sqrt(metrics.widthPixels*metrics.widthPixels + metrics.heightPixels*metrics.heightPixels) / metrics.densityDpi;
        if (inches >= TABLET_SIZE_INCHES)
        	return true;
        return false;
    }
}
