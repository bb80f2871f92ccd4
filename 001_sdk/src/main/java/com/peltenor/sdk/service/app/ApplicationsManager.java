/*
 * Every database touch (scan, usage update, sync, reply handling and close) runs under the
 * dataProvider monitor, so alarm-driven scans and asynchronous replies never interleave. A scan
 * reconciles the stored rows with AppHelper's list of installed packages and then refreshes usage.
 * A sync sends at most one parcel of each kind and records its class name in pendingParcels until
 * replyReceived clears it. Replies write back the cloud app ids, remove confirmed deletions and
 * stamp the last sync time.
 */
package com.peltenor.sdk.service.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.sdk.Constants;
import com.peltenor.sdk.parcel.RequestParcel;
import com.peltenor.sdk.parcel.app.AddApplicationsParcel;
import com.peltenor.sdk.parcel.app.DeleteApplicationsParcel;
import com.peltenor.sdk.parcel.app.UpdateAppStatisticsParcel;
import com.peltenor.sdk.service.LocalOperationManager;
import com.peltenor.sdk.service.PeltenorSDKService;
import com.peltenor.sdk.service.app.AppDataProvider.tApps;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps apps.db in step with the installed applications, counts their launches and foreground
 * time, and, while the service is logged in, syncs the list and the statistics with the cloud.
 * Scans run on creation, on the repeating ACTION_SCAN_APPLICATIONS alarm and on screen intents.
 */
public class ApplicationsManager extends LocalOperationManager {
	private static final String TAG = ApplicationsManager.class.getSimpleName();
	/**
	 * This value is passed both as the first delay and as the period. Inexact repeating lets the
	 * system batch the alarm with others.
	 */
	private static final long SCAN_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	/**
	 * This object is also the lock for every database access in this class, close included.
	 */
	private final AppDataProvider dataProvider;
	/**
	 * Class names of the sync parcels sent and not answered yet, so a scan does not send the same
	 * rows twice.
	 */
	private final Set<String> pendingParcels = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Screen broadcasts can only be received by a registered receiver; each one goes to the
	 * service as a start intent of the same action.
	 */
	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		// startService creates the service if it is not running, then delivers the forwarded
		// action to it.
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent serviceIntent = new Intent(context, PeltenorSDKService.class);
			serviceIntent.setAction(intent.getAction());
			context.startService(serviceIntent);
		}
	};

	public ApplicationsManager(PeltenorSDKService service) {
		super(service);
		dataProvider = new AppDataProvider(service);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// The receiver stays registered for the lifetime of this manager, and close unregisters
		// it.
		service.registerReceiver(screenReceiver, filter);

		// ELAPSED_REALTIME does not wake the device, so a scan that falls due during sleep runs at
		// the next wake. The first alarm is one interval away because the constructor scans right
		// below.
		getAlarmManager().setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + SCAN_INTERVAL, SCAN_INTERVAL, getScanIntent());

		// The first scan treats the screen as on. The sync that follows sends whatever the scan
		// changed, and only if logged in.
		scanApplications(false);
		syncApplications();
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
	}

	private PendingIntent getScanIntent() {
		Intent intent = new Intent(service, PeltenorSDKService.class);
		intent.setAction(PeltenorSDKService.ACTION_SCAN_APPLICATIONS);
		// The request code, component and action are the same on every call, so the PendingIntent
		// built in close matches the one the alarm was set with and cancel finds it.
		return PendingIntent.getService(service, PeltenorSDKService.PELTENOR_REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Rescans on the alarm and on screen-on, screen-off and user-present; with the screen off no
	 * application counts as in the foreground.
	 */
	public void handleAlarmOrScreenIntent(Intent intent) {
		// For example, ACTION_SCREEN_OFF gives screenOff true, while ACTION_SCREEN_ON,
		// ACTION_USER_PRESENT and the alarm action give false.
		scanApplications(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()));
		syncApplications();
	}

	@Override
	public void close() {
		try {
			// The alarm restarts the service after it ends; only switching monitoring off stops it.
			if (!service.isApplicationsMonitoringEnabled()) {
				getAlarmManager().cancel(getScanIntent());
			}
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. The catch lets close still reach the database and super.close.
			service.unregisterReceiver(screenReceiver);
		} catch (Exception ex) {
			Log.d(TAG, "close", ex);
		}
		// The provider is closed under the lock, so a scan or reply already in progress finishes
		// first.
		synchronized (dataProvider) {
			dataProvider.close();
		}
		super.close();
	}

	/**
	 * Stores new packages, gives vanished ones an uninstall date (a row the cloud never knew is
	 * dropped), updates names and versions, then the usage of the stored applications.
	 */
	private void scanApplications(boolean screenOff) {
		synchronized (dataProvider) {
			try {
				// Every row changed in this scan gets the same timestamp string, formatted by the
				// provider's own format.
				String now = dataProvider.getTimestampFormat().format(new Date());
				// The map is keyed by package. Each package found in the table is removed from it,
				// so what remains after the loop is new installs.
				Map<String, AppUsageModel> installed = new HashMap<String, AppUsageModel>();
				for (AppUsageModel app : AppHelper.getInstalledApps(service)) {
					installed.put(app.getPackageName(), app);
				}

				Cursor c = dataProvider.getAllApplications(null);
				// Changes are collected here and written only after the cursor is closed, not
				// while iterating it.
				Map<String, ContentValues> changes = new HashMap<String, ContentValues>();
				Set<Integer> dropped = new HashSet<Integer>();
				try {
					while (c.moveToNext()) {
						String packageName = c.getString(tApps.colPackage);
						AppUsageModel app = installed.remove(packageName);
						ContentValues values = new ContentValues();
						// When the package is gone from the device, a row with no cloud app id
						// goes to dropped, and a known one gets the uninstall date once. A row
						// already dated is left alone, so for it values stays empty.
						if (app == null) {
							if (c.isNull(tApps.colUninstallDate)) {
								if (c.isNull(tApps.colAppId)) {
									dropped.add(c.getInt(tApps.colId));
								} else {
									values.put(tApps.COLUMNS[tApps.colUninstallDate], now);
								}
							}
						} else if (!c.isNull(tApps.colUninstallDate)
								|| !TextUtils.equals(app.getVersion(), c.getString(tApps.colVersion))
								|| !TextUtils.equals(app.getAppName(), c.getString(tApps.colName))) {
							values.putNull(tApps.COLUMNS[tApps.colUninstallDate]);
							values.put(tApps.COLUMNS[tApps.colVersion], app.getVersion());
							values.put(tApps.COLUMNS[tApps.colName], app.getAppName());
							values.put(tApps.COLUMNS[tApps.colSynced], 0);
						}
						if (values.size() > 0) {
							// Every change carries its package name, the column the cloud replies
							// later match rows by.
							values.put(tApps.COLUMNS[tApps.colPackage], packageName);
							changes.put(packageName, values);
						}
					}
				} finally {
					c.close();
				}

				// For new installs, the uid becomes colSystemAppId and the install date falls back
				// to the scan time when AppHelper has none. No colAppId is set yet.
				for (AppUsageModel app : installed.values()) {
					ContentValues values = new ContentValues();
					values.put(tApps.COLUMNS[tApps.colSystemAppId], app.getUid());
					values.put(tApps.COLUMNS[tApps.colName], app.getAppName());
					values.put(tApps.COLUMNS[tApps.colPackage], app.getPackageName());
					values.put(tApps.COLUMNS[tApps.colVersion], app.getVersion());
					values.put(tApps.COLUMNS[tApps.colInstallDate], app.getInstalledDate() == null ? now
							: dataProvider.getTimestampFormat().format(app.getInstalledDate()));
					changes.put(app.getPackageName(), values);
				}

				for (ContentValues values : changes.values()) {
					dataProvider.addOrUpdateApplication(values);
				}
				// Rows are deleted by row id after all inserts and updates.
				for (Integer id : dropped) {
					deleteRows(tApps.COLUMNS[tApps.colId], Integer.toString(id));
				}

				// Usage runs after the table reflects the current packages, so new rows get their
				// usage in the same scan.
				updateUsage(screenOff);
			} catch (Exception ex) {
				Log.d(TAG, "scanApplications", ex);
			}
		}
	}

	/**
	 * A stored application that runs now and did not before, or whose process started anew, is
	 * counted as launched; time in the foreground is added from one scan to the next. Only an
	 * application with a matched process has a pid; one without is stored as not running.
	 */
	private void updateUsage(boolean screenOff) throws Exception {
		// AppHelper returns the stored models with live process data. A null list means nothing is
		// written this time.
		List<AppUsageModel> apps = dataProvider.getAllApplicationAsModels(null);
		List<AppUsageModel> updated = AppHelper.updateAppInformation(service, apps);
		if (updated == null) {
			return;
		}
		Date now = AppHelper.getCurrentTime();
		for (AppUsageModel app : updated) {
			int launchCount = app.getLaunchCount();
			long useTime = app.getUseTime();
			boolean running = app.getPid() > 0;
			// For example, an app stored as not running that now runs adds 1. An app that ran
			// before with the same start time adds nothing. An app whose process restarted between
			// scans (start date changed) adds 1.
			if (running && app.isRunning() && (!app.isWasRunning() || app.isStartedDateChanged())) {
				app.incLaunchCount();
			}
			// Screen off forces foreground to false, so an app in front when the screen goes dark
			// stops accruing foreground time.
			boolean foreground = running && !screenOff && app.getStatus() == AppUsageModel.FOREGROUND;
			// The start is set to now when the app was or is in the foreground, then cleared when
			// it is not in the foreground now. A foreground app therefore gets a fresh start each
			// scan, and one that left ends with null.
			if (app.getStartForeground() != null || foreground) {
				app.setStartForeground(now);
			}
			if (!foreground) {
				app.setStartForeground(null);
			}

			ContentValues values = new ContentValues();
			values.put(tApps.COLUMNS[tApps.colId], app.getDbId());
			// A row without a running process is stored as UNKNOWN, whatever status AppHelper
			// reported.
			values.put(tApps.COLUMNS[tApps.colStatus], running ? app.getStatus() : AppUsageModel.UNKNOWN);
			values.put(tApps.COLUMNS[tApps.colStartTime], app.getStartTime() == null ? null
					: dataProvider.getTimestampFormat().format(app.getStartTime()));
			values.put(tApps.COLUMNS[tApps.colStartForegroundTime], app.getStartForeground() == null ? null
					: dataProvider.getTimestampFormat().format(app.getStartForeground()));
			// The counts are compared with the values read before incLaunchCount and
			// setStartForeground ran. Only a real change rewrites them and flags the row for the
			// next statistics sync.
			if (launchCount != app.getLaunchCount() || useTime != app.getUseTime()) {
				values.put(tApps.COLUMNS[tApps.colLaunchCount], app.getLaunchCount());
				values.put(tApps.COLUMNS[tApps.colActiveTime], app.getUseTime());
				values.put(tApps.COLUMNS[tApps.colSynced], 0);
			}
			dataProvider.addOrUpdateApplication(values);
		}
	}

	/**
	 * The value is bound to the placeholder. For example, "42" gives a delete of rows where column
	 * = "42". The database goes back through closeDatbase even if delete throws.
	 */
	private void deleteRows(String column, String value) {
		SQLiteDatabase database = dataProvider.getWritableDatabase();
		try {
			database.delete(tApps.NAME, column + "=?", new String[] { value });
		} finally {
			dataProvider.closeDatbase(database);
		}
	}

	/**
	 * Sends new applications, uninstalled ones and changed statistics, only while logged in.
	 */
	private void syncApplications() {
		// When not logged in, the method returns quietly, and loginStatusChanged syncs on the next
		// login.
		if (service == null || !service.isLoggedIn()) {
			return;
		}
		synchronized (dataProvider) {
			try {
				String deviceId = service.getDeviceUID();
				// Each kind is skipped while one of its parcels awaits a reply, so an alarm that
				// fires during a slow request does not resend the same rows.
				if (!pendingParcels.contains(AddApplicationsParcel.class.getSimpleName())) {
					Cursor c = dataProvider.getJustInstalledApplications(null);
					// hasRows closes an empty cursor. A non-empty one is handed to the parcel.
					if (hasRows(c)) {
						send(new AddApplicationsParcel(APP_CLASS_NAME, deviceId, c));
					}
				}
				if (!pendingParcels.contains(DeleteApplicationsParcel.class.getSimpleName())) {
					Cursor c = dataProvider.getDeletedApplications(null);
					if (hasRows(c)) {
						send(new DeleteApplicationsParcel(APP_CLASS_NAME, deviceId, c));
					}
				}
				if (!pendingParcels.contains(UpdateAppStatisticsParcel.class.getSimpleName())) {
					Cursor c = dataProvider.getUpdatedApplications(null);
					if (hasRows(c)) {
						// Row ids are collected and marked with colSynced 1 before the parcel is
						// sent. A later change sets 0 again, and that row goes out in the next
						// round.
						Set<String> ids = new HashSet<String>();
						while (c.moveToNext()) {
							ids.add(c.getString(tApps.colId));
						}
						RequestParcel parcel = new UpdateAppStatisticsParcel(APP_CLASS_NAME, deviceId, dataProvider, c);
						for (String id : ids) {
							ContentValues values = new ContentValues();
							values.put(tApps.COLUMNS[tApps.colId], Integer.parseInt(id));
							values.put(tApps.COLUMNS[tApps.colSynced], 1);
							dataProvider.addOrUpdateApplication(values);
						}
						send(parcel);
					}
				}
			} catch (Exception ex) {
				Log.d(TAG, "syncApplications", ex);
			}
		}
	}

	/**
	 * A cursor without rows is closed here, as no parcel is built over it.
	 */
	private static boolean hasRows(Cursor c) {
		// A null cursor gives false as well.
		if (c != null && c.getCount() > 0) {
			return true;
		}
		if (c != null) {
			c.close();
		}
		return false;
	}

	private void send(RequestParcel parcel) {
		// The name is recorded before sending, so even a reply that arrives at once finds the
		// pending mark there to clear.
		pendingParcels.add(parcel.getParcelClassName());
		service.sendRequest(parcel);
	}

	/**
	 * Replies to the sync parcels: app ids fill the new rows, deleted rows go, and a statistics
	 * reply stamps the last sync.
	 */
	@Override
	public void replyReceived(RequestParcel parcel) {
		// The mark is cleared on any result code, so a failed kind can be sent again on the next
		// sync.
		pendingParcels.remove(parcel.getParcelClassName());
		if (!RequestParcel.ResultCode.Success.equals(parcel.getResultCode())) {
			return;
		}
		synchronized (dataProvider) {
			try {
				JSONObject json = parcel.getReponseJSON();
				// A missing body or result array makes the add and delete branches do nothing. The
				// statistics branch does not read it.
				JSONArray result = json == null ? null : json.optJSONArray("result");
				// For example, the entry {"marketID":"com.example.game","appID":"17"} sets
				// colAppId "17" on the row of that package and marks it unsynced.
				if (AddApplicationsParcel.class.getSimpleName().equals(parcel.getParcelClassName()) && result != null) {
					for (int i = 0; i < result.length(); i++) {
						JSONObject pair = result.getJSONObject(i);
						ContentValues values = new ContentValues();
						values.put(tApps.COLUMNS[tApps.colPackage], pair.getString("marketID"));
						values.put(tApps.COLUMNS[tApps.colAppId], pair.getString("appID"));
						values.put(tApps.COLUMNS[tApps.colSynced], 0);
						dataProvider.addOrUpdateApplication(values);
					}
					// The method syncs again at once, now that the add kind is no longer pending.
					// The monitor is reentrant, so nesting syncApplications here does not block.
					syncApplications();
				} else if (DeleteApplicationsParcel.class.getSimpleName().equals(parcel.getParcelClassName()) && result != null) {
					for (int i = 0; i < result.length(); i++) {
						// Each entry of result is a cloud app id, and the rows holding it are
						// deleted.
						deleteRows(tApps.COLUMNS[tApps.colAppId], result.getString(i));
					}
				} else if (UpdateAppStatisticsParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
					// The last sync is stamped with the time the reply is handled, not the time it
					// was sent.
					dataProvider.setLastSync(new Date());
				}
			} catch (Exception ex) {
				Log.d(TAG, "replyReceived", ex);
			}
		}
	}

	/**
	 * A login starts a sync.
	 */
	@Override
	public void loginStatusChanged(Constants.ACCOUNT_TYPE accountType, boolean isLoggedIn, String extToken,
			String loginToken) {
		// A logout changes nothing here.
		if (isLoggedIn) {
			syncApplications();
		}
	}

	/**
	 * Third-party tokens are renewed by the application's own connector, not here.
	 */
	@Override
	public void renewThirdPartyLoginToken(Constants.ACCOUNT_TYPE accountType, String fbAccessToken, String fbUserId,
			Handler.Callback callback) {
	}
}
