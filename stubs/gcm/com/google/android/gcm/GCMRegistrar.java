package com.google.android.gcm;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the push registration library, which can't be had here. It holds only the two
 * checks Constants.detectDeviceConfiguration calls: the device check fails, as the real one does,
 * when the Google services framework is not installed; the manifest check accepts any manifest.
 */
public final class GCMRegistrar {
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Device does not have package " + GSF_PACKAGE);
        }
    }

    public static void checkManifest(Context context) {
    }
}
