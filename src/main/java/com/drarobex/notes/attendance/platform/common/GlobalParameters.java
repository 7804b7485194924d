/*
 * Process-wide static state for the attendance sync. It holds configuration such as the server
 * URL, device id and limits; run flags that keep sync work from overlapping; and counters for
 * attempts, failures and sent records. Nothing here is persisted, so every value lasts only as
 * long as the process and is shared by every caller. GlobalThreadRunner reads synced, the app
 * context and isThreadStarted before it schedules work, so setAppContext and setSynced(true) have
 * to come first.
 */
package com.drarobex.notes.attendance.platform.common;

import android.app.AlarmManager;
import android.content.Context;

import com.drarobex.notes.attendance.quartz.KonnectMeDataBase;

public class GlobalParameters {

	private static boolean networkAvailable;
	private static String serverUrl;
	private static String deviceId;
	private static Context appContext;
	/**
	 * Boxed; GlobalThreadRunner unboxes getSynced, so this must stay non-null.
	 */
	private static Boolean synced = false;
	/**
	 * Kept as a string and returned unchanged by getDefaultLimit.
	 */
	private static String defaultLimit = "40";

	public static String getDefaultLimit() {
		return defaultLimit;
	}

	public static void setNetworkAvailable(boolean networkAvailable) {
		GlobalParameters.networkAvailable = networkAvailable;
	}

	private static AlarmManager alarmManager;
	private static boolean alarmScheduled;
	private static long lastSyncTime;
	private static int syncFailCount;
	private static int attendanceWindow;
	public static int retryLimit;
	public static int syncAttempts;

	/**
	 * Cleared together by resetAttendanceCounters.
	 */
	public static int attendanceSent = 0;
	public static int attendanceFailed = 0;

	private static KonnectMeDataBase database;

	public static int batchSize = 0;
	public static int batchLimit = 0;

	private static boolean threadStarted = false;

	private static boolean attendanceSyncOn = false;
	private static boolean studentSyncOn = false;

	/**
	 * False when the device id had to fall back to the Wi-Fi MAC address.
	 */
	private static boolean androidIdAvailable;
	private static String appVersion;
	private static boolean splAttendance;

	public static String getDeviceId() {
		return deviceId;
	}

	public static void setDeviceId(String deviceId) {
		GlobalParameters.deviceId = deviceId;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static void setAppContext(Context appContext) {
		GlobalParameters.appContext = appContext;
	}

	public static Boolean getSynced() {
		return synced;
	}

	public static void setSynced(Boolean synced) {
		GlobalParameters.synced = synced;
	}

	/**
	 * Flag a caller sets around a sync run; nothing in this class sets or clears it by itself.
	 */
	private static boolean syncing;

	public static long getLastSyncTime() {
		return lastSyncTime;
	}

	public static void setLastSyncTime(long lastSyncTime) {
		GlobalParameters.lastSyncTime = lastSyncTime;
	}

	public static void setDatabase(KonnectMeDataBase database) {
		GlobalParameters.database = database;
	}

	public static KonnectMeDataBase getDatabase() {
		// With no database set, each call builds a new KonnectMeDataBase from appContext and does
		// not store it, so only setDatabase makes calls share one instance.
		return (database == null ? new KonnectMeDataBase(appContext) : database);
	}

	public static void setSyncing(boolean syncing) {
		GlobalParameters.syncing = syncing;
	}

	public static boolean isSyncing() {
		return syncing;
	}

	public static void setAlarmManager(AlarmManager alarmManager) {
		GlobalParameters.alarmManager = alarmManager;
	}

	public static void setAlarmScheduled(Boolean alarmScheduled) {
		GlobalParameters.alarmScheduled = alarmScheduled;
	}

	public static void setServerUrl(String serverUrl) {
		GlobalParameters.serverUrl = serverUrl;
	}

	public static String getServerUrl() {
		return GlobalParameters.serverUrl;
	}

	/**
	 * Every read and change of the failure count is logged with its current value.
	 */
	public static int getSyncFailCount() {
		KonnectEzUtil.logMessage("getSyncFailCount",
				"serverConnFailCount : " + syncFailCount);
		return syncFailCount;
	}

	public static void incrementSyncFailCount() {
		syncFailCount++;
		KonnectEzUtil.logMessage("incrementSyncFailCount",
				"serverConnFailCount : " + syncFailCount);
	}

	public static void resetSyncFailCount() {
		KonnectEzUtil.logMessage("resetAllSyncFailsCount",
				"server Communication success");
		syncFailCount = 0;
	}

	public static long getSyncTimeout() {
		// Integer arithmetic: a lastSyncTime of 600 gives 600/60 = 10, times 2 is 20, plus 10 is
		// 30; 599 gives 9*2+10 = 28, and 0 gives the floor value of 10.
		return (((getLastSyncTime() / 60) * 2) + 10);
	}

	public static int getAttendanceWindow() {
		return attendanceWindow;
	}

	public static void setAttendanceWindow(int attendanceWindow) {
		GlobalParameters.attendanceWindow = attendanceWindow;
	}

	public static void setRetryLimit(int retryLimit) {
		GlobalParameters.retryLimit = retryLimit;
	}

	/**
	 * Same value as the public retryLimit field, which callers may also write directly.
	 */
	public static int getRetryLimit() {
		return retryLimit;
	}

	public static void incrementSyncAttempts() {
		GlobalParameters.syncAttempts++;
	}

	public static int getSyncAttempts() {
		return GlobalParameters.syncAttempts;
	}

	public static void resetSyncAttempts() {
		syncAttempts = 0;
	}

	public static void resetAttendanceCounters() {
		GlobalParameters.attendanceSent = 0;
		GlobalParameters.attendanceFailed = 0;
	}

	public static boolean isThreadStarted() {
		return threadStarted;
	}

	public static void setThreadStarted(boolean threadStarted) {
		GlobalParameters.threadStarted = threadStarted;
	}

	public static boolean isAttendanceSyncOn() {
		return attendanceSyncOn;
	}

	public static void setAttendanceSyncOn(boolean attendanceSyncOn) {
		GlobalParameters.attendanceSyncOn = attendanceSyncOn;
	}

	public static boolean isStudentSyncOn() {
		return studentSyncOn;
	}

	public static void setStudentSyncOn(boolean studentSyncOn) {
		GlobalParameters.studentSyncOn = studentSyncOn;
	}

	public static void setAndroidIdAvailable(boolean androidIdAvailable) {
		GlobalParameters.androidIdAvailable = androidIdAvailable;
	}

	public static String getAppVersion() {
		return appVersion;
	}

	public static void setAppVersion(String appVersion) {
		GlobalParameters.appVersion = appVersion;
	}

	public static void setSplAttendance(boolean splAttendance) {
		GlobalParameters.splAttendance = splAttendance;
	}

	/**
	 * System setup counts as done once a master data sync has stored its Master_Sync_key
	 * setting; wiping the tables undoes it. False while neither a database nor a context is set.
	 */
	public static boolean isSystemSetupDone() {
		// When only appContext is set, getDatabase builds a fresh database just for this check.
		if (database == null && appContext == null) {
			return false;
		}
		return getDatabase().settingExists("Master_Sync_key");
	}

}
