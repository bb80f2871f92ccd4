package com.peltenor.sdk.service.app;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.FROYO)
public final class AppHelper {
	static final Pattern DATE_TIME = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2})");
	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static Date currentTime;

	public static Date getCurrentTime() {
		if (currentTime == null) {
			return new Date();
		}
		return currentTime;
	}

	private static void updateCurrentTime() {
		currentTime = new Date();
	}

	/**
	 * Stamps the shared current time before any other step, so getCurrentTime reflects this pass.
	 * The models in appList are changed in place. Returns null without a list or a process list.
	 */
	public static List<AppUsageModel> updateAppInformation(Context context, List<AppUsageModel> appList) {
		updateCurrentTime();
		List<RunningAppProcessInfo> runningApps = getRunningApps(context);
		List<AppUsageModel> updatedAppList = updateAppUsageWithProcessInfo(appList, runningApps);
		if (updatedAppList == null) {
			return null;
		}
		for (AppUsageModel app : updatedAppList) {
			// Apps with no matched process keep pid 0, get a null start time here, and
			// setStartTime ignores it.
			app.setStartTime(getProcessStartTime(app.getPid()));
		}

		return updatedAppList;
	}

	/**
	 * Obtains system time on which process was create or started
	 * according to pid
	 * 
	 * @param pid process id for which you want to obtain start time
	 * @return {@link java.util.Date} which was pid date
	 */
	public static Date getProcessStartTime(final int pid) {
		// pid 0 is the model default for "no running process". Any failure while reading or
		// parsing is logged and becomes null.
		if (pid > 0) {
			try {
				return parseDateFromString(parceAndGetLine(getProcFilesReader(pid)));
			} catch (Exception e) {
				Log.e("AppHelper/ProcessStartTime", "Can't get start time by pid " + pid);
			}
		}
		return null;
	}

	public static List<RunningAppProcessInfo> getRunningApps(Context context) {
		if (context == null) {
			return null;
		}
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return activityManager.getRunningAppProcesses();
	}

	public static List<AppUsageModel> getInstalledApps(Context context) {
		List<AppUsageModel> apps = new ArrayList<AppUsageModel>();

		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);

		for (PackageInfo pi : packs) {
			// Skips system-flagged packages and any package whose name contains "android"
			// anywhere, not just as a prefix.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || pi.packageName.contains("android")) {
				continue;
			}

			AppUsageModel info = new AppUsageModel();
			info.setUid(pi.applicationInfo.uid);
			info.setAppName(pi.applicationInfo.loadLabel(context.getPackageManager()).toString());
			info.setPackageName(pi.packageName);
			info.setVersion(pi.versionName);

			Date date = getInstallDate(context.getPackageManager(), pi.packageName);
			info.setInstalledDate(date);

			apps.add(info);
		}
		return apps;
	}

	private static List<AppUsageModel> updateAppUsageWithProcessInfo(List<AppUsageModel> appInstallList,
			List<RunningAppProcessInfo> appRunningList) {
		if (appInstallList == null || appRunningList == null) {
			return null;
		}

		for (AppUsageModel model : appInstallList) {
			HashMap<String, Integer> result = getPidAndStatus(appRunningList, model.getUid());
			if (!result.isEmpty()) {
				model.setPid(result.get("pid").intValue());
				model.setStatus(result.get("status").intValue());
			}
		}

		return appInstallList;

	}

	/**
	 * Several processes can share a uid; only the first match in the list is used. The map is
	 * empty when nothing matches.
	 */
	private static HashMap<String, Integer> getPidAndStatus(List<RunningAppProcessInfo> appRunningList, long uid) {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		for (RunningAppProcessInfo runApp : appRunningList) {
			if (uid == runApp.uid) {
				result.put("pid", runApp.pid);
				result.put("status", runApp.importance);
				break;
			}
		}
		return result;
	}

	public static Date getInstallDate(PackageManager packageManager, String packageName) {
		Date date = null;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			// Reflection is used because firstInstallTime only exists from API 9 while the class
			// targets API 8. On older systems, or for an unknown package, the date stays null.
			Field field = PackageInfo.class.getField("firstInstallTime");
			long timestamp = field.getLong(packageInfo);
			date = new Date(timestamp);
		} catch (Exception e) {}

		return date;
	}

	/**
	 * Call shell command to show information about pid like date of creation, etc.
	 * 
	 * @param pid int - use id of process
	 * @return {@link java.io.BufferedReader} after process
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private static BufferedReader getProcFilesReader(final int pid) throws IOException, InterruptedException {
		// ls -l on the process directory prints a modification time for each entry, in the
		// yyyy-MM-dd HH:mm form that DATE_TIME expects.
		Process process = Runtime.getRuntime().exec("ls -l /proc/" + pid);
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		process.waitFor();
		// parceAndGetLine reads and closes the process's output; its input and error pipes are unused.
		process.getOutputStream().close();
		process.getErrorStream().close();
		return reader;
	}

	/**
	 * Choose right line that we need
	 * 
	 * @throws IOException
	 */
	private static String parceAndGetLine(BufferedReader reader) throws IOException {
		try {
			String answer;

			while ((answer = reader.readLine()) != null) {
				if (TextUtils.isEmpty(answer)) {
					continue;
				} else if (answer.contains("root") || answer.contains("task") || answer.contains("stat")) {
					return answer;
				}
			}

			return "";
		} finally {
			reader.close();
		}

	}

	/**
	 * Gets date from string like "blahblahblah 2013-06-25 00:25 blahblahblah"
	 * @param inputString String from which we get date
	 * @return {@link java.util.Date} in string
	 * @throws ParseException
	 */
	private static Date parseDateFromString(final String inputString) throws ParseException {
		if (TextUtils.isEmpty(inputString)) {
			return null;
		}
		Matcher matcher = DATE_TIME.matcher(inputString);
		// Returns null when no date is found. A malformed match throws ParseException, which
		// getProcessStartTime catches.
		if (!matcher.find()) {
			return null;
		}
		String dateString = matcher.group(1);
		return DATE_FORMAT.parse(dateString);
	}
}
