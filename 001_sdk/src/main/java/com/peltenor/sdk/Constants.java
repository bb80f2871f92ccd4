/*
 * Holds the SDK's shared constants and works out, once per process, whether Google Cloud Messaging
 * works and which app store to assume. detectDeviceConfiguration resets USE_GOOGLE_API and MARKET
 * to their defaults, probes the device and manifest through GCMRegistrar, then picks a market.
 * Both fields are public statics, so their values before detection are only these defaults.
 */
package com.peltenor.sdk;

import android.content.Context;
import android.util.Log;

import com.peltenor.sdk.common.SoftwareMarkets;
import com.google.android.gcm.GCMRegistrar;

public class Constants {

    public static final String GOOGLE_PLAY_CLIENT_PACKAGE = "com.android.vending";
    public static final String AMAZON_STORE_CLIENT_PACKAGE = "com.amazon.venezia";
    public static final String NOOK_STORE_CLIENT_PACKAGE = "com.bn.sdk.shop";
    public static final String PELTENOR_SERVICE_PACKAGE = "com.peltenor.appcurl";
    
    public static final boolean isServiceBoundToApplication = true;

    public static final boolean PRODUCTION = false;

    public enum ACCOUNT_TYPE {
        PELTENOR,
        FACEBOOK,
        GOOGLE
    };

    public static final String[] REST_URL = new String[]{
            "https://api.service.example/0/"
            , "https://api.service.example/0/appcurl/"
            , "https://api.service.example/a2/"
    };

    public static final String PELTENOR_ACCOUNT_TYPE = "com.peltenor";
    public static final String PELTENOR_ACCOUNT_APP_DEVELOPER = "com.peltenor.sdk.PELTENOR_ACCOUNT_DEVELOPER";
    public static final String PELTENOR_ACCOUNT_APP_SECRET = "com.peltenor.sdk.PELTENOR_ACCOUNT_APP_SECRET";
    public static final int MIN_LOGIN_LENGTH = 5;
    public static final int MIN_PASSWORD_LENGTH = 5;
    
    /**
     * This is the same class object that static synchronized methods lock on, so the nested blocks
     * in detectDeviceConfiguration re-enter a monitor the method already holds.
     */
    private static final Object LOCK = Constants.class;
    public static boolean USE_GOOGLE_API = true;
    public static SoftwareMarkets MARKET = SoftwareMarkets.GooglePlay;

    /**
     * Set only after detection finishes. Later calls return at once and keep the first result.
     * Detection holds LOCK throughout, so a second caller waits for the first to finish.
     */
    private static boolean deviceConfigurationDetected = false;

    public static synchronized void detectDeviceConfiguration(final Context context) {
        synchronized(LOCK) {
            if (deviceConfigurationDetected)
                return; // already detected

            // to avoid an crash on non-google device
            USE_GOOGLE_API = true;
            MARKET = SoftwareMarkets.GooglePlay;
        }

        // If either check throws, USE_GOOGLE_API becomes false and market selection falls through
        // to the installed store clients.
        try {
            // try to detect device
            GCMRegistrar.checkDevice(context);
            // check if manifest is configured properly
            GCMRegistrar.checkManifest(context);
        } catch(Exception ex) {
            // hide the error
            synchronized(LOCK) { USE_GOOGLE_API = false; }
            Log.d(Constants.class.getSimpleName(), "Google API is not available: " + ex);
        }

        // try to detect software market
        if (USE_GOOGLE_API) {
            MARKET = SoftwareMarkets.GooglePlay;
        }
        else if (SoftwareMarkets.isApplicationInstalled(context, NOOK_STORE_CLIENT_PACKAGE)) {
            MARKET = SoftwareMarkets.Nook;
        }
        else if (SoftwareMarkets.isApplicationInstalled(context, AMAZON_STORE_CLIENT_PACKAGE)) {
            MARKET = SoftwareMarkets.Amazon;
        }
        else {
            // Reached when GCM failed and neither store client is installed, so GooglePlay is the
            // default.
            MARKET = SoftwareMarkets.GooglePlay;
        }

        // Set only at the end, so a call that throws past the catch leaves detection to be retried
        // next time.
        synchronized(LOCK) { deviceConfigurationDetected = true; }
    }
}
