/*
 * Static helpers for an Android attendance app: file logging, device identification, date strings,
 * connectivity checks, switching between Wi-Fi and mobile data, server token refresh and small UI
 * builders. logMessage sends each line to both logcat and a file on external storage, and
 * createLogFilePath must set that file's path before the first write; deleteOldLogs trims the
 * folder. The network methods share counters and flags held in GlobalParameters.
 * fallbackNetworkOnSyncFailure and switchToPreferredNetwork count failures or attempts and, at the
 * retry limit, call switchMobileData and switchWifi (directly or through rollBackNetwork) to move
 * to the other network. refreshToken posts the device id to the login service and either stores
 * the new token or logs the user out.
 */
package com.drarobex.notes.attendance.platform.common;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.attendance.quartz.AsyncPingServer;
import com.drarobex.notes.attendance.quartz.CommonSettingsActivity;
import com.drarobex.notes.attendance.quartz.JsonDataProvider;
import com.drarobex.notes.attendance.quartz.KonMeUtil;
import com.drarobex.notes.attendance.quartz.KonnectMeDataBase;
import com.drarobex.notes.attendance.quartz.LoginActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"ResourceAsColor", "SimpleDateFormat"})
public class KonnectEzUtil {
    // Holds the last value computed by getDeviceId; with a null context that call leaves it
    // unchanged, and it is null before any call.
    public static String deviceId;
    // Set by createLogFilePath and read by writeToLogFile, so it must be set before the first
    // write; a null path makes the File constructor throw.
    static String logFilePath;

    //Konnect Log tool
    public static void logMessage(String tag, String message) {
        // Any failure here is swallowed, so logging never throws to callers and a line can be lost
        // silently.
        try {
            Log.w(tag, message);
            //All logs to Log File
            writeToLogFile(tag + ": \t" + message);
        } catch (Exception e) {
        }
    }

    //Get DeviceID
    public static String getDeviceId(Context context) {
        // With a null context no lookup happens, and the cached deviceId is returned as it is.
        if (context != null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null or empty ANDROID_ID falls back to the Wi-Fi MAC address, and GlobalParameters
            // records which of the two sources was used.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getMacAddress(context);
                GlobalParameters.setAndroidIdAvailable(false);
            } else {
                GlobalParameters.setAndroidIdAvailable(true);
            }
        }
        return deviceId;
    }

    //get Mac Address of Device
    public static String getMacAddress(Context context) {

        // The address is read from the current Wi-Fi connection info, so the context must be able
        // to supply the Wi-Fi service.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        //return MAC address of device
        return wm.getConnectionInfo().getMacAddress();


    }

    //check network connectivity
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    //Get current date with time
    @SuppressLint("SimpleDateFormat")
    public static String getDateTime() {
        // Gives the current local time in the default zone, in the 24-hour pattern that
        // getTimeDifferenceMins parses.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 0);
        Date result = c.getTime();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(result);
    }

    //Get current date
    @SuppressLint("SimpleDateFormat")
    public static String getDate() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 0);
        Date result = c.getTime();

        // Day-first pattern, so unlike getDateTime these strings do not sort chronologically as
        // text.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        return df.format(result);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getFileTimestamp() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 0);
        Date result = c.getTime();

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        return df.format(result);
    }

    public static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount returns false, and then file logging and
        // log cleanup are skipped.
        if (state.equals(Environment.MEDIA_MOUNTED))
            return true;
        return false;
    }

    //Create Log file
    public static String createLogFilePath(Boolean deleteOldFile) {
        // The Logs folder is made only when storage is mounted, and mkdir creates just that one
        // level.
        if (isSdCardMounted()) {
            File logDir = new File((Environment.getExternalStorageDirectory() + "/Logs"));
            if (!logDir.exists()) {
                logDir.mkdir();
            }
        }
        // The path is assigned even without mounted storage, because writeToLogFile checks the
        // mount itself. Each call gives a new name of the form Logs/KEZ_yyyyMMdd_HH_mm_ss.txt, so
        // later lines go to a new file, which is created on the first write.
        logFilePath = Environment.getExternalStorageDirectory() + "/Logs/KEZ_" + getFileTimestamp() + ".txt";
        return logFilePath;
    }

    /**
     * Delete all the logs apart from the 3 most recently modified files.
     */
    public static void deleteOldLogs() {

        if (!isSdCardMounted()) {
            return;
        }

        File[] files;
        File dir = new File((Environment.getExternalStorageDirectory() + "/Logs"));
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // deleted.
        files = dir.listFiles();

        if (files != null) {
            // Sorts newest first by last-modified time, so indices 0 to 2 hold the kept files.
            // With 5 files, indices 3 and 4 are deleted; with 3 or fewer, none are. Every entry in
            // the folder counts, whatever its name.
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                        return -1;
                    } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            int i = 3;
            if (files.length > i) {
                for (; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    //Add log to File
    public static void writeToLogFile(String sAppend) {

        if (!isSdCardMounted()) {
            return;
        }

        // Creating the file is a no-op when it already exists; failures go to the Crashlytics log
        // and not to the caller.
        File file = new File(logFilePath);
        try {
            boolean bIsFileCreated = file.createNewFile();
        } catch (IOException e) {
            Crashlytics.log(e.toString());
        } catch (Exception e) {
            Crashlytics.log(e.toString());
        }
        if (file.exists()) {
            // Overwrite the file once it reaches 2 MB
            boolean isAppend = false;
            // 2097152 bytes is 2 MiB. A 1.5 MiB file is appended to, while a file of 2 MiB or more
            // is reopened in overwrite mode and restarts with only the new line.
            float faSize = (float) file.length();
            if (faSize < 2097152.0f) {
                isAppend = true;
            }
            try {
                FileWriter writer = new FileWriter(file, isAppend);
                try {
                    // Each line gets a getDateTime prefix and a trailing newline; the finally
                    // block closes the writer even when the write fails.
                    writer.write(getDateTime() + " " + sAppend + "\n");
                } finally {
                    writer.close();
                }
            } catch (Exception e) {
                Crashlytics.log(e.toString());
            }
        }
        else{
            // Reached only when the file still does not exist after the first attempt; this line
            // is not written, and creation is tried again for later writes.
            try {
                boolean bIsFileCreated = file.createNewFile();
            } catch (IOException e) {
                Crashlytics.log(e.toString());
            } catch (Exception e) {
                Crashlytics.log(e.toString());
            }
        }
    }

    //Get Time difference
    public static long getTimeDifferenceMins(String initialTime, String presentTime) {
        // Returns the whole minutes, truncated, by which presentTime comes before initialTime.
        // Equal times, a presentTime after initialTime, or unparsable input all give 0.
        long iDiff = 0;
        SimpleDateFormat srcDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date1 = srcDf.parse(initialTime);
            Date date2 = srcDf.parse(presentTime);

            // Example: initialTime at 10:30:00 and presentTime at 10:00:00 on the same day differ
            // by 1,800,000 ms, which gives 30; swapping them gives 0.
            if (date2.before(date1)) {
                //Comparing two Date objects gives a difference in milliseconds.
                long difference = Math.abs(date1.getTime() - date2.getTime());
                long differenceMins = TimeUnit.MILLISECONDS.toMinutes(difference);
                iDiff = differenceMins;
            }

        } catch (ParseException e) {
            KonnectEzUtil.logMessage("getTimeDifrence_Mins", "ParseException" + e.getMessage());
            return 0;

        }

        return iDiff;
    }

    //Check communication with Server
    public static void checkServerCommunication() {
        // Each non-empty value in the database's first row is read as the time an unsent record
        // was stored, in the form that getTimeDifferenceMins parses.
        String currdatetime = KonMeUtil.getCurrentDateTime();
        ArrayList<String> colValues = new ArrayList<String>();
        // With no database, or no first row, the student sync flag is left unchanged.
        if (GlobalParameters.getDatabase() == null) {
            return;
        }
        if (GlobalParameters.getDatabase().getFirstRowValues() == null) {
            return;
        }
        colValues = GlobalParameters.getDatabase().getFirstRowValues();
        int count = 0;
        for (int i = 0; i < colValues.size(); i++) {
            if (!TextUtils.isEmpty(colValues.get(i))) {
                String recIntime = colValues.get(i);
                // The current time goes first, so the result is how many minutes ago the record
                // was stored. For example, a record 45 minutes old with a sync timeout of 30 turns
                // the flag on.
                long iDiff = getTimeDifferenceMins(currdatetime, recIntime);
                KonnectEzUtil.logMessage("checkServerCommunicationStatus", "UnSend Record exist : iDiff : " + iDiff + "  SyncFailsLimit : " + GlobalParameters.getSyncTimeout());
                if (iDiff > GlobalParameters.getSyncTimeout()) {
                    KonnectEzUtil.logMessage("checkServerCommunicationStatus", "setUnSyncDataStatus :" + true);
                    GlobalParameters.setStudentSyncOn(true);
                }
            } else {
                // The flag is turned off only when every value is empty. If some values are
                // non-empty but none exceeds the timeout, or the row is empty, the flag keeps its
                // previous value.
                count++;
                if (count == colValues.size()) {
                    KonnectEzUtil.logMessage("checkServerCommunicationStatus", "setUnSyncDataStatus :" + false);
                    GlobalParameters.setStudentSyncOn(false);
                }
            }
        }
    }

    //Enable Mobile Data
    public static void switchMobileData(Context context, boolean mobileDataEnabled) {
        ConnectivityManager conman;
        Class conmanClass;
        Object iConnectivityManager;
        KonnectEzUtil.logMessage("setMobileDataEnabled", "Inside setMobileDataEnabled context");

        // Runs only when the SIM is ready and GlobalParameters.isSyncing is true; otherwise the
        // method only logs and nothing changes.
        if (isSimCardPresent(context) && GlobalParameters.isSyncing()) {
            conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                // Toggle mobile data through the hidden connectivity service method
                conmanClass = Class.forName(conman.getClass().getName());
                // Reads the private mService field of the manager and calls that object's
                // setMobileDataEnabled(boolean). A missing field or method, an access error or an
                // invocation failure lands in the catch and is only logged.
                Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
                iConnectivityManagerField.setAccessible(true);
                iConnectivityManager = iConnectivityManagerField.get(conman);
                Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
                Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);
                setMobileDataEnabledMethod.invoke(iConnectivityManager, mobileDataEnabled);
                KonnectEzUtil.logMessage("setMobileDataEnabled", "setMobileDataEnabledMethod:" + mobileDataEnabled);
            } catch (Exception e) {
                KonnectEzUtil.logMessage("setMobileDataEnabled", "Exception" + e.getMessage());
            }
        } else {
            KonnectEzUtil.logMessage("setMobileDataEnabled", "No simcard ");
            KonnectEzUtil.logMessage("setMobileDataEnabled", "Simcard slot" + GlobalParameters.isSyncing());
        }
    }

    //Enable WIFI
    public static void switchWifi(Context context, boolean wifiEnabled) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Applies the requested state without checking the current state or the return value, and
        // logs it either way.
        wifiManager.setWifiEnabled(wifiEnabled);
        KonnectEzUtil.logMessage("setWifiEnabled", "setWifiEnabled: " + wifiEnabled);
    }

    //Check simcard availability
    public static boolean isSimCardPresent(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts as present; locked, unknown and other states fall through
        // and return false without logging.
        switch (tm.getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                KonnectEzUtil.logMessage("isSimCardPresent", "No Simcard");
                return false;
            case TelephonyManager.SIM_STATE_READY:
                KonnectEzUtil.logMessage("isSimCardPresent", "Simcard present");
                return true;
        }
        return false;
    }

    /***
     * ON MAX SYNC ATTEMPT FAILURE ROLLBACK TO  IDEAL STATE
     * who ever is not available enable what ever is avialable
     ***/
    public static void fallbackNetworkOnSyncFailure() {
        KonnectEzUtil.logMessage("syncFailedChangeNetwork", "Inside syncFailedChangeNetwork");

        if (!GlobalParameters.isSyncing()) {
            KonnectEzUtil.logMessage("syncFailedChangeNetwork", "No simcard slot");
            return;
        }

        // An attendance window of 0 turns switching off, and any other value turns it on.
        if (GlobalParameters.getAttendanceWindow() != 0) {
            // Mobile data is checked before Wi-Fi, and both branches share one fail counter.
            // Example: with a retry limit of 3 on mobile, the third call turns mobile data off and
            // Wi-Fi on, then resets the count to 0. With neither network connected, nothing is
            // counted.
            if (KonMeUtil.isMobileDataConnected(GlobalParameters.getAppContext())) {
                GlobalParameters.incrementSyncFailCount();
                if (GlobalParameters.getSyncFailCount() >= GlobalParameters.getRetryLimit()) {
                    KonnectEzUtil.logMessage("syncFailedChangeNetwork", "setMobileDataEnabled false");
                    switchMobileData(GlobalParameters.getAppContext(), false);
                    switchWifi(GlobalParameters.getAppContext(), true);
                    GlobalParameters.resetSyncFailCount();
                }
            } else if (KonMeUtil.isWifiConnected(GlobalParameters.getAppContext())) {
                GlobalParameters.incrementSyncFailCount();
                if (GlobalParameters.getSyncFailCount() >= GlobalParameters.getRetryLimit()) {
                    KonnectEzUtil.logMessage("syncFailedChangeNetwork", "setMobileDataEnabled true");
                    switchMobileData(GlobalParameters.getAppContext(), true);
                    switchWifi(GlobalParameters.getAppContext(), false);
                    KonnectEzUtil.logMessage("syncFailedChangeNetwork", "setWifiEnabled false");
                    GlobalParameters.resetSyncFailCount();
                }
            }
        } else {
            KonnectEzUtil.logMessage("syncFailedChangeNetwork", "DataPrefrences" + GlobalParameters.getAttendanceWindow());
        }
    }

    /***
     * ON MAX SYNC ATTEMPT FAILURE ROLLBACK TO  IDEAL STATE
     * who ever is not available enable what ever is available
     * validate  aliveCheck.
     ***/
    public static void switchToPreferredNetwork(Context context) {
        KonnectEzUtil.logMessage("changetoPrefNetworkConnection", "Inside changetoPrefNetworkConnection");

        // Acts only for a non-zero attendance window while syncing; window 1 counts mobile as the
        // wrong network and window 2 counts Wi-Fi, and any other value does nothing.
        if (GlobalParameters.getAttendanceWindow() != 0 && GlobalParameters.isSyncing()) {
            // An empty string, meaning no active network, matches neither case, so for window 1 or
            // 2 the attempt counter is reset.
            String networkType = getActiveNetworkType();
            KonnectEzUtil.logMessage("networkType", "" + networkType);
            switch (GlobalParameters.getAttendanceWindow()) {
                case 1: {
                    // Compared with the type name reported by the platform, "mobile" here
                    // ignoring case and "WIFI" below.
                    if (networkType.equalsIgnoreCase("mobile")) { //Active Network is Data card check for Ping to VPS
                        KonnectEzUtil.logMessage("WIFI", "Pref wifi but using mobile");
                        // Uses the sync-attempt counter, which is separate from the fail counter
                        // of fallbackNetworkOnSyncFailure. Example: with a retry limit of 3, the
                        // third call in a row on mobile switches to Wi-Fi and starts
                        // AsyncPingServer with 2.
                        GlobalParameters.incrementSyncAttempts();
                        if (GlobalParameters.getSyncAttempts() >= GlobalParameters.getRetryLimit()) {
                            // Without a ready SIM the method returns before switching, and the
                            // counter stays at or above the limit.
                            if (!isSimCardPresent(context)) {
                                KonnectEzUtil.logMessage("setMobileDataEnabled", "No simcard ");
                                return;
                            }
                            rollBackNetwork(1, context);
                            new AsyncPingServer(context, 2).execute();
                        }
                    } else {
                        GlobalParameters.resetSyncAttempts();
                    }
                    break;
                }
                case 2: {
                    // This is a case-sensitive match on the platform's type name. Reaching the
                    // limit turns mobile data on and Wi-Fi off, then pings with 1.
                    if (networkType.equals("WIFI")) {//Active Network is WIFI check for Ping to VPS
                        KonnectEzUtil.logMessage("MOBILEDATA", "Pref MOBILEDATA but using Wifi");
                        GlobalParameters.incrementSyncAttempts();
                        if (GlobalParameters.getSyncAttempts() >= GlobalParameters.getRetryLimit()) {
                            if (!isSimCardPresent(context)) {
                                KonnectEzUtil.logMessage("setMobileDataEnabled", "No simcard ");
                                return;
                            }
                            rollBackNetwork(2, context);
                            new AsyncPingServer(context, 1).execute();
                        }
                    } else {
                        GlobalParameters.resetSyncAttempts();
                    }
                    break;
                }
            }
        } else {
            KonnectEzUtil.logMessage("changetoPrefNetworkConnection", "data Prefrence is " + GlobalParameters.getAttendanceWindow());
            KonnectEzUtil.logMessage("changetoPrefNetworkConnection", "Simcard slot :" + GlobalParameters.isSyncing());
        }
    }

    //Rollback to previously working Network
    public static void rollBackNetwork(int lastWorkingNet, Context context) {
        KonnectEzUtil.logMessage("rollBackLastConnectedNetwork", "rollBackLastConnectedNetwork");
        // 1 turns mobile data off and Wi-Fi on, 2 does the reverse, and any other value changes
        // nothing. The mobile-data half still depends on the SIM and syncing checks inside
        // switchMobileData, while Wi-Fi is always toggled.
        switch (lastWorkingNet) {
            case 1: {
                switchMobileData(context, false);
                switchWifi(context, true);
                break;
            }
            case 2: {
                switchMobileData(context, true);
                switchWifi(context, false);
                break;
            }
        }
    }

    //Refresh token
    public static boolean refreshToken(Context context) throws IOException, JSONException, DeviceNotRegisteredException {
        // Returns true only when the logout path starts the login screen. Otherwise it returns
        // false, including when there is no network. IO and JSON errors propagate to the caller, and
        // a refusal of the device (any response_code but 200) as DeviceNotRegisteredException.
        if (KonnectEzUtil.isNetworkConnected(GlobalParameters.getAppContext())) {
            KonnectEzUtil.logMessage("getNewToken", "getNewToken Api call");
            String loginURl;
            // The env string resource selects the dev or prod login base, and the operate path is
            // appended to it.
            String initUrlData = context.getResources().getString(R.string.env);
            if (initUrlData.equals("dev")) {
                loginURl = context.getResources().getString(R.string.dev_login);
            } else {
                loginURl = context.getResources().getString(R.string.prod_login);
            }
            loginURl = loginURl + "liteschooldata/operate";
            JSONObject jsonData = new JSONObject();
            jsonData.put("deviceid", GlobalParameters.getDeviceId());

            JsonDataProvider jsonDataProvider = new JsonDataProvider(context);
            String loginResponse = jsonDataProvider.postRequest(loginURl, "new_token_uololiteschool", jsonData.toString());
            JSONObject jsonLoginData = new JSONObject(loginResponse);
            // optInt logs 0 when the field is missing, while getInt on the next line throws
            // JSONException in that case.
            KonnectEzUtil.logMessage("getNewToken", "response_code: " + jsonLoginData.optInt("response_code"));
            int responseCode = jsonLoginData.getInt("response_code");
            // Because of this check, the switch below only ever sees 200.
            if (responseCode != 200) {
                throw new DeviceNotRegisteredException("DEVICE_NOT_REGISTERED:" + responseCode);
            }
            switch (responseCode) {
                case 200: {
                    // Mode 0 is Context.MODE_PRIVATE; both the new token and the values cleared at
                    // logout go to the UserDetails file.
                    SharedPreferences.Editor userPrefrence = context.getSharedPreferences("UserDetails",
                            0).edit();
                    JSONObject loginresponseObj = jsonLoginData.getJSONObject("response");
                    String newToken = (loginresponseObj.getString("newtoken"));
                    // A null or empty newtoken takes the else branch.
                    if (!TextUtils.isEmpty(newToken) && !newToken.equals("")) {
                        userPrefrence.putString("token", newToken);
                        userPrefrence.apply();
                        GlobalParameters.setThreadStarted(true);
                    } else {
                        // Logout happens only while attendance sync is off. It turns that flag on,
                        // so a second empty token does nothing until the flag is cleared again.
                        // With the flag already on, nothing changes and false is returned.
                        if (!GlobalParameters.isAttendanceSyncOn()) {
                            KonnectEzUtil.logMessage("getNewToken", "Logout");
                            //Clear Database
                            KonnectMeDataBase db = new KonnectMeDataBase(context);
                            String status = null;
                            db.clearAllTables();
                            status = db.getSettingValue(com.drarobex.notes.attendance.quartz.common.CommonConstants.SYS_SETT_KEY);
                            // Only the exact value "1" marks the data as synced; null or any other
                            // value clears the flag.
                            if (status != null && status.equals("1")) {
                                GlobalParameters.setSynced(true);
                            } else {
                                GlobalParameters.setSynced(false);
                            }
                            userPrefrence.putString("user_id", "");
                            userPrefrence.putString("token", "");

                            userPrefrence.apply();
                            CommonSettingsActivity.downloadCount = 0;
                            GlobalParameters.setAttendanceSyncOn(true);
                            KonMeUtil.cancelFrequencyChangeAlarm(context);
                            Intent initiateLogin = new Intent(context, LoginActivity.class);
                            // NEW_TASK lets a non-activity context start the screen, and CLEAR_TOP
                            // removes activities above an existing LoginActivity.
                            initiateLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(initiateLogin);
                            return true;
                        }
                    }
                }
                // Case 200 falls through to here when it did not return, and ends at return false.
                default: {
                    break;
                }
            }

            return false;

        } else {
            return false;
        }
    }

    // Returns an empty string when there is no active network, because getActiveNetworkInfo
    // returns null then.
    public static String getActiveNetworkType() {

        // Uses the application context from GlobalParameters, so no caller context is needed; the
        // result is a type name such as WIFI or MOBILE.
        ConnectivityManager manager = (ConnectivityManager) GlobalParameters.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
        if (activeInfo == null) {
            return "";
        }
        return activeInfo.getTypeName();
    }

    public static ProgressDialog createProgressDialog(Context mContext, String loadingString) {
        // The dialog is returned without being shown, so the caller must call show().
        // loadingString is inserted into HTML, so any markup in it is rendered.
        ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setTitle(Html.fromHtml("<b>Please wait<b>"));
        dialog.setMessage(Html.fromHtml("<big><b> " + loadingString + " </b></big>"));
        // Only outside touches are blocked; the dialog's other cancel paths keep their defaults.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    //Get Month Start date Time
    public static String getMonthStartDateTime() {
        Calendar c = Calendar.getInstance();
        // Moves to day 1 at 00:00:00 of the current month. Milliseconds are left as they are, but
        // the pattern drops them, so the result reads yyyy-MM-01 00:00:00.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        Date monthStartDate = c.getTime();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(monthStartDate);
    }

    //show toast
    public static void showCustomToast(Context context, String message) {
        // The toast sits below the action bar, at its resolved height plus 8 px, or at just 8 px
        // if the theme lacks actionBarSize. Example: 56dp at density 3 gives 168 px, so the y
        // offset is 176.
        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        actionBarHeight += 8;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the layout must contain a TextView with id CustomToast, or
        // setTextColor fails on the null lookup.
        View layout = inflater.inflate(R.layout.customtoastleadpro, null);
        String str = "#ad2488";
        layout.setBackgroundColor(Color.parseColor(str));
        TextView custom = (TextView) layout.findViewById(R.id.CustomToast);
        custom.setTextColor(Color.WHITE);
        // The font comes from TypefaceProvider's cache, so its asset loads only once per process.
        Typeface faceTypeface = TypefaceProvider.getTypeface(context, "OpenSans-Regular");
        custom.setTypeface(faceTypeface);
        Toast mToast = new Toast(context);
        mToast.setView(layout);
        // FILL_HORIZONTAL stretches the toast across the screen width at the top.
        mToast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, actionBarHeight);
        mToast.setDuration(Toast.LENGTH_LONG);
        custom.setText(message);
        mToast.show();
    }
}
