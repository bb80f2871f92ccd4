package com.peltenor.sdk.service.app;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.peltenor.sdk.common.CommonUtils;

import java.util.Date;

/**
 * Class which store all data about
 * application and its usage
 * 
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class AppUsageModel {
	/**
	 * These values match RunningAppProcessInfo importance levels. UNKNOWN (0) means no status has
	 * been seen yet.
	 */
	public static final int UNKNOWN = 0;
	public static final int FOREGROUND = 100;
	public static final int PERCEPTIBLE = 130;
	public static final int VISIBLE = 200;
	public static final int USE_AS_SERVICE = 300;
	public static final int BACKGROUND = 400;

	/** The unique Process Id of application */
	private int pid = 0;
	/** Database id for local DB storage*/
	private int _id;
	/** The UID of the process for this application */
	private int uid;
	/** Name of application	*/
	private String appName = "";
	/** Name of application package like com.demo */
	private String packageName = "";
	/** Version of application */
	private String version = "";

	/** Date when application moved to foreground */
	private Date startForeground;
	/** Full application usage time in Foreground */
	private long useTime;
	/** System start up time of application */
	private Date startTime;
	/** Previous start time of application if it was changed */
	private Date oldStartTime;
	/** Statuses from {@link android.app.ActivityManager#RunningAppProcessInfo} */
	private int oldStatus = UNKNOWN;
	/**Statuses from {@link android.app.ActivityManager#RunningAppProcessInfo} */
	private int status = UNKNOWN;
	/** Full times of application launched */
	private int launchCount = 0;
	/** Date when application installed */
	private Date installedDate;

	public boolean isRunning() {
		return checkRun(status);

	}

	public boolean isWasRunning() {
		return checkRun(oldStatus);
	}

	/**
	 * Only foreground, perceptible and visible count as running; service and background do not.
	 */
	private boolean checkRun(int status) {
		if (status == VISIBLE || status == PERCEPTIBLE || status == FOREGROUND) {
			return true;
		}
		return false;
	}

	public boolean isStatusChanged() {
		// A non-positive oldStatus means this is the first real status, so moving from UNKNOWN is
		// not reported as a change.
		if (isStatusCorrect(oldStatus) && status != oldStatus) {
			return true;
		}
		return false;
	}

	public boolean isStartedDateChanged() {
		// oldStartTime only gets the previous startTime inside setStartTime, so a change is
		// reported from the second accepted value on.
		if (!CommonUtils.isDateNull(oldStartTime) && !startTime.equals(oldStartTime)) {
			return true;
		}

		return false;
	}

	private boolean isStatusCorrect(int status) {
		if (status > 0) {
			return true;
		} else {
			return false;
		}
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		// A pid of 0 is ignored, so an app without a matched process keeps its last known pid.
		if (pid != 0) {
			this.pid = pid;
		}
	}

	public int getDbId() {
		return _id;
	}

	public void setDbId(int _id) {
		this._id = _id;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		if (CommonUtils.isDateNull(startTime)) {
			return;
		}
		this.oldStartTime = this.startTime;
		this.startTime = startTime;
	}

	public Date getStartForeground() {
		return startForeground;
	}

	public void setStartForeground(Date dateNow) {
		// Adds the time since the previous mark. For example, marks at 10:00:00 and 10:00:30 add
		// 30000 ms. A null dateNow is still stored, which clears the mark so the next call adds
		// nothing.
		if (!CommonUtils.isDateNull(dateNow) && !CommonUtils.isDateNull(startForeground)) {
			long interval = dateNow.getTime() - startForeground.getTime();
			updateUseTime(interval);
		}
		startForeground = dateNow;
	}

	private void updateUseTime(long interval) {
		// Zero or negative intervals, such as the same instant or a clock set back, are logged and
		// not added.
		if (0l < interval) {
			useTime += interval;
		} else {
			Log.e("AppUsage", String.valueOf(interval));
		}
	}

	public long getUseTime() {
		return useTime;
	}

	public String getFormatUseTime() {
		return String.valueOf(useTime);
	}

	public void setUseTime(long useTime) {
		// Zero or negative values are ignored, so useTime cannot be reset to 0 here.
		if (useTime > 0) {
			this.useTime = useTime;
		}
	}

	public int getStatus() {
		return status;
	}

	public int getOldStatus() {
		return oldStatus;
	}

	public void setStatus(int status) {
		// Non-positive values are ignored. Setting the same value twice makes oldStatus equal
		// status, so isStatusChanged turns false.
		if (isStatusCorrect(status)) {
			oldStatus = this.status;
			this.status = status;
		}
	}

	public void incLaunchCount() {
		launchCount++;
	}

	public int getLaunchCount() {
		return launchCount;
	}

	public void setLaunchCount(int launchCount) {
		if (launchCount > 0) {
			this.launchCount = launchCount;
		}
	}

	public Date getInstalledDate() {
		return installedDate;
	}

	public void setInstalledDate(Date installedDate) {
		this.installedDate = installedDate;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("uid ");
		sb.append(uid);
		sb.append("\npid ");
		sb.append(pid);
		sb.append("\nname ");
		sb.append(appName);
		sb.append("\nused: ");
		sb.append(useTime);
		sb.append("\nstatus ");
		sb.append(status);
		sb.append("\nold status ");
		sb.append(oldStatus);
		return sb.toString();
	}
}
