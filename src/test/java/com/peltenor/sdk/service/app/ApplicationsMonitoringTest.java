package com.peltenor.sdk.service.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.peltenor.sdk.CloudTestBase;
import com.peltenor.sdk.PeltenorSDKConnector;
import com.peltenor.sdk.parcel.app.GetApplicationListParcel;
import com.peltenor.sdk.service.PeltenorSDKService;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsMonitoringTest extends CloudTestBase {

    private void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private String appId(String packageName) throws Exception {
        AppDataProvider provider = new AppDataProvider(app);
        Cursor c = provider.getAppByPackage(null, packageName);
        try {
            return c.moveToFirst() ? c.getString(AppDataProvider.tApps.colAppId) + "|" + c.getString(AppDataProvider.tApps.colName) : null;
        } finally {
            c.close();
            provider.close();
        }
    }

    private int launchCount(String packageName) throws Exception {
        AppDataProvider provider = new AppDataProvider(app);
        Cursor c = provider.getAppByPackage(null, packageName);
        try {
            c.moveToFirst();
            return c.getInt(AppDataProvider.tApps.colLaunchCount);
        } finally {
            c.close();
            provider.close();
        }
    }

    private void scan(String action) {
        service.onStartCommand(new Intent(app, PeltenorSDKService.class).setAction(action), 0, 1);
    }

    /** The statistics the server kept for that package's app id, oldest first. */
    private JSONArray statistics(String packageName) throws Exception {
        JSONObject device = cloud.getDevice(service.getDeviceUID());
        JSONArray result = new JSONArray();
        String id = appId(packageName);
        for (int i = 0; device != null && i < device.getJSONArray("statistics").length(); i++) {
            JSONObject entry = device.getJSONArray("statistics").getJSONObject(i);
            if (id != null && id.startsWith(entry.getString("appID") + "|")) {
                result.put(entry);
            }
        }
        return result;
    }

    @Test
    public void installedAppsAreStoredSentOnLoginAndDeletedWhenRemoved() throws Exception {
        install("com.example.chess", 10071);
        install("com.example.homebrew", 10072);
        PeltenorSDKConnector connector = bind();
        connector.enableApplicationsMonitoring(true);
        assertTrue(connector.isApplicationsMonitoringEnabled());
        assertEquals("null|chess", appId("com.example.chess"));
        assertEquals("null|homebrew", appId("com.example.homebrew"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        loginAlice(connector);
        waitFor(() -> {
            try {
                return appId("com.example.homebrew").startsWith("1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("101|chess", appId("com.example.chess"));
        String listed = send(connector, new GetApplicationListParcel("any", service.getDeviceUID()));
        assertTrue(listed, listed.contains("com.example.chess") && listed.contains("com.example.homebrew"));

        shadowOf(app.getPackageManager()).deletePackage("com.example.chess");
        scan(PeltenorSDKService.ACTION_SCAN_APPLICATIONS);
        waitFor(() -> {
            try {
                return appId("com.example.chess") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        String after = send(connector, new GetApplicationListParcel("other", service.getDeviceUID()));
        assertFalse(after, after.contains("com.example.chess"));
        assertTrue(after, after.contains("com.example.homebrew"));
        assertEquals(1, Collections.frequency(cloud.getRequests(), "POST /0/dm/" + service.getDeviceUID() + "/deleteAppByAppID"));

        serviceController.destroy();
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void launchesAndForegroundTimeReachTheStatisticsAndDisablingCloses() throws Exception {
        install("com.example.homebrew", 10072);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.example.homebrew", 4242, null);
        process.uid = 10072;
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));

        PeltenorSDKConnector connector = bind();
        connector.enableApplicationsMonitoring(true);
        loginAlice(connector);
        waitFor(() -> {
            try {
                return statistics("com.example.homebrew").length() > 0 && new AppDataProvider(app).getLastSync(null) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject first = statistics("com.example.homebrew").getJSONObject(0);
        assertEquals(1, first.getInt("launchCounts"));
        assertEquals(0, first.getLong("activeTime"));

        Thread.sleep(300);
        scan(Intent.ACTION_SCREEN_OFF);
        waitFor(() -> {
            try {
                return statistics("com.example.homebrew").length() > 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject second = statistics("com.example.homebrew").getJSONObject(1);
        assertEquals(1, second.getInt("launchCounts"));
        assertTrue(second.toString(), second.getLong("activeTime") >= 300);

        // the process ends between scans, the host's own process runs on; then it starts again
        shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 4000, null)));
        scan(PeltenorSDKService.ACTION_SCAN_APPLICATIONS);
        scan(PeltenorSDKService.ACTION_SCAN_APPLICATIONS);
        assertEquals(1, launchCount("com.example.homebrew"));
        process.pid = 4343;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        scan(PeltenorSDKService.ACTION_SCAN_APPLICATIONS);
        assertEquals(2, launchCount("com.example.homebrew"));
        // no stored list to update: nothing is returned
        assertNull(AppHelper.updateAppInformation(app, null));

        connector.enableApplicationsMonitoring(false);
        assertFalse(connector.isApplicationsMonitoringEnabled());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
