/*
 * Static helpers for the attendance scheduling code: formatting the current local date and time as
 * strings, parsing and comparing those strings, measuring the screen, checking the network type,
 * and arming or cancelling AlarmManager broadcasts. Date strings use a few fixed patterns
 * ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd-MM-yyyy", "HH:mm"), and several methods depend on a
 * getter here producing the same pattern their input uses. changeThreadPoolDelay ties the parts
 * together: it looks up an operation-settings row by the current HH:mm time, cancels the repeating
 * alarm, re-arms it with the row's interval, and sets a one-shot alarm at the row's wake-up time.
 * Each cancel finds its alarm by rebuilding an equal PendingIntent, with the same receiver class
 * and request code 0.
 */
package com.drarobex.notes.attendance.quartz;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.platform.common.SecurityHelper;
import com.drarobex.notes.attendance.quartz.common.vo.OperationSettingsData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint({"ResourceAsColor", "SimpleDateFormat"})
public class KonMeUtil {
    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDateTime() {
        String currentDateTime;
        int NoOfDays = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, NoOfDays);
        Date currenDate = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        currentDateTime = simpleDateFormat.format(currenDate);
        return currentDateTime;
    }

    @SuppressLint("SimpleDateFormat")
    public static String convertDateFormat(String date, String givenFormat,
                                           String targetFormat) {
        SimpleDateFormat dfForParsing = new SimpleDateFormat(givenFormat);
        SimpleDateFormat dfFortarFormat = new SimpleDateFormat(targetFormat);
        Date dateToChange;
        String toRequiredFormat;
        try {
            dateToChange = dfForParsing.parse(date);
            toRequiredFormat = dfFortarFormat.format(dateToChange);
        } catch (Exception e) {
            toRequiredFormat = null;
            KonnectEzUtil.logMessage("changeDateFormat", "Error:" + e);
        }
        return toRequiredFormat;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDateDmy() {
        String currentDateTime;
        int NoOfDays = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, NoOfDays);
        Date currenDate = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "dd-MM-yyyy");
        currentDateTime = simpleDateFormat.format(currenDate);
        return currentDateTime;
    }

    // 24-hour "HH:mm" with no seconds. changeThreadPoolDelay uses it as the settings lookup key,
    // so calls at 14:05:00 and at 14:05:59 both give "14:05".
    public static String getCurrentTime() {
        String currentDateTime;
        Calendar calendar = Calendar.getInstance();
        Date currenDate = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        currentDateTime = simpleDateFormat.format(calendar.getTime());
        return currentDateTime;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDate() {
        String currentDateTime;
        int NoOfDays = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, NoOfDays);
        Date currenDate = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        currentDateTime = simpleDateFormat.format(currenDate);
        return currentDateTime;
    }

    // Four-digit year as text, read from local now.
    public static String getCurrentYear() {
        String CurrentYear;
        int NoOfDays = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, NoOfDays);
        Date currenDate = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
        CurrentYear = simpleDateFormat.format(currenDate);
        return CurrentYear;
    }

    // Two-digit month, "01" to "12", zero-padded by the "MM" pattern.
    public static String getCurrentMonth() {
        String currentMonth;
        int NoOfDays = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, NoOfDays);
        Date currenDate = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM");
        currentMonth = simpleDateFormat.format(currenDate);
        return currentMonth;
    }

    // Shows a titled dialog whose single Ok button only dismisses it. The call returns at once
    // without waiting for the user, so code after it keeps running.
    public static void showAlertDialog(Context context, String title, String msg) {
        new AlertDialogWrapper.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).show();
    }

    @SuppressLint("SimpleDateFormat")
    public static int compareDates(String currentDate, String dateToCompare) {

        String pickedDate = currentDate;
        Date convertedPickedDate = null;
        Log.i("dateIssue", "pickeddate" + pickedDate);
        Log.i("dateIssue", "currentdate" + dateToCompare);
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");

        // Each leaf of the nested comparison below assigns 1, 2 or 3, so the initial 0 is never
        // returned.
        int ret = 0;
        try {
            convertedPickedDate = df.parse(pickedDate);
        } catch (ParseException e) {
            Log.i("dateIssue", "parseexception" + e.getMessage());
            KonnectEzUtil.logMessage("ParseException", e.getMessage());
        }
        Calendar pickedDateCal = Calendar.getInstance();
        pickedDateCal.setTime(convertedPickedDate);

        int pickedDay = pickedDateCal.get(Calendar.DAY_OF_MONTH);
        int pickedMonth = pickedDateCal.get(Calendar.MONTH) + 1;
        int pickedYear = pickedDateCal.get(Calendar.YEAR);

        String currentDateString = dateToCompare;
        Date convertedCurrDate = null;
        try {
            convertedCurrDate = df.parse(currentDateString);
        } catch (ParseException e) {
            KonnectEzUtil.logMessage("ParseException", e.getMessage());
        }
        // The same Calendar is reused for the second date; the first date's day, month and year
        // were already copied out above.
        pickedDateCal.setTime(convertedCurrDate);

        int currentDay = pickedDateCal.get(Calendar.DAY_OF_MONTH);
        int currentMonth = pickedDateCal.get(Calendar.MONTH) + 1;
        int currentYear = pickedDateCal.get(Calendar.YEAR);

        if (pickedYear >= currentYear) {
            if (pickedYear == currentYear) {
                if (pickedMonth >= currentMonth) {
                    if (pickedMonth == currentMonth) {
                        if (pickedDay >= currentDay) {
                            if (pickedDay == currentDay) {
                                ret = 2;// Current Date is equal with the Picked date.
                            } else {
                                ret = 3;// currentpicked date is greater than current date
                            }
                        } else {
                            ret = 1;// CurrentDate is Above
                        }
                    } else {
                        ret = 3;// currentpicked date is greater than current date
                    }
                } else {
                    ret = 1;// CurrentDate is Above
                }
            } else {
                ret = 3;// currentpicked date is greater than current date
            }
        } else {
            ret = 1;// CurrentDate is Above
        }

        return ret;

    }

    // Reads the QUARTZ-ACCESS setting and passes its integer value to SecurityHelper under the
    // same key. An absent setting leaves the level untouched, and a non-numeric value throws
    // NumberFormatException to the caller.
    public static void applyQuartzAccess(KonnectMeDataBase db) {
        String key = "QUARTZ-ACCESS";
        String value = db.getSettingValue(key);
        if (value != null) {
            SecurityHelper.setSecurityLevel(key, Integer.parseInt(value));
        }

    }

    // Physical screen diagonal in inches from pixel counts and the reported dpi on each axis. For
    // example, 1080 by 1920 pixels at 480 dpi on both axes gives 2.25 by 4 inches and a diagonal
    // of about 4.59.
    public static double getScreenDiagonalInches(Context context) {
        // Grab the screen's resolution (in pixels)
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float horizontalPixels = dm.widthPixels;
        float verticalPixels = dm.heightPixels;
        float pixelsPerInchX = dm.xdpi;
        float pixelsPerInchY = dm.ydpi;

        // Then calculate the resolution (in inches) along each axis
        float horizontalInches = horizontalPixels / pixelsPerInchX;
        float verticalInches = verticalPixels / pixelsPerInchY;

        // Then use the Pythagorean theorem to calculate the physical screen diagonal
        double screenDiagonal = Math.sqrt(Math.pow(horizontalInches, 2)
                + Math.pow(verticalInches, 2));

        return screenDiagonal;
    }

    // True only when dbDate parses as "yyyy-MM-dd HH:mm:ss" and lies at least 21600000 ms (6 ×
    // 3600000) before now. Null, empty or unparsable input gives false, while hasDateChanged
    // treats bad input as changed. A timestamp in the future gives a negative diff and also false.
    public static boolean isDateStale(String dbDate) {
        if (null != dbDate && !dbDate.isEmpty()) {

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            Date today = new Date();
            try {
                date = format.parse(dbDate);
            } catch (ParseException e) {
                KonnectEzUtil.logMessage("ParseException", e.getMessage());
                return false;
            }

            long diff = today.getTime() - date.getTime();

            // Stale once six hours have passed
           if (diff >= 21600000L) {
                return true;
            } else {
                return false;
            }


        }

        return false;

    }

    // Compares only the calendar day, so a timestamp from late yesterday counts as changed minutes
    // later. There is no null guard here. An empty or unparsable string is logged and counts as
    // changed.
    public static boolean hasDateChanged(String dbDate) {


        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;

        try {
            date = format.parse(dbDate);
        } catch (ParseException e) {
            KonnectEzUtil.logMessage("ParseException", e.getMessage());
            return true;
        }
        // Reformatting with getCurrentDate's pattern is what turns the equality check below into a
        // same-day test; with any other pattern the strings would never match and every call would
        // report a change.
        format = new SimpleDateFormat("yyyy-MM-dd");
        dbDate = format.format(date);
        String todayDate = KonMeUtil.getCurrentDate();

        KonnectEzUtil.logMessage("", "DB date" + dbDate + "Today's Date:" + todayDate);
        return !dbDate.equals(todayDate);

    }

    // `when` is the repeat interval in milliseconds, and the first run comes one interval from now.
    // Inexact repeating lets the system shift deliveries.
    public static void setRepeatingAlarm(Context context, long when) {
        KonnectEzUtil.logMessage("setRepeatingAlarmForRegularThread", "Entered");
        // The receiver class and request code 0 identify this alarm; cancelRepeatingAlarm rebuilds
        // the same pair so AlarmManager can match and remove it.
        Intent i = new Intent(context, RegularThreadRunnerReciever.class);

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes do not move the alarm,
        // and it wakes the device. changeThreadPoolDelay passes seconds × 1000 as when.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + when, when, pi);
        KonnectEzUtil.logMessage("setRepeatingAlarmForRegularThread", "ALARM Set Successfully");
    }


    // Removes the alarm armed by setRepeatingAlarm by matching an equal PendingIntent; when none
    // is armed the cancel has no effect.
    public static void cancelRepeatingAlarm(Context context) {


        KonnectEzUtil.logMessage("", "INSIDE cancelRepeatingAlarmForRegularThread");
        Intent i = new Intent(context, RegularThreadRunnerReciever.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        KonnectEzUtil.logMessage("", "Cancelled Regular Alarm Successfully");
    }

    // Counterpart of setThreadPoolTimer. It uses the same SetThreadDelayTiming receiver and
    // request code 0, so it removes that one-shot alarm.
    public static void cancelFrequencyChangeAlarm(Context context) {
        KonnectEzUtil.logMessage("cancelFrequencyChangeAlarm", "Entered");
        Intent i = new Intent(context, SetThreadDelayTiming.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        KonnectEzUtil.logMessage("cancelFrequencyChangeAlarm", "Cancelled Successfully");
    }

    // Unlike setRepeatingAlarm, when here is an absolute wall-clock time in epoch milliseconds for
    // RTC_WAKEUP, and the alarm fires once. Setting it again with the matching PendingIntent
    // replaces the earlier alarm. The AlarmManager is also stored in GlobalParameters.
    public static void setThreadPoolTimer(Context context, long when) {
        KonnectEzUtil.logMessage("", "INSIDE THREADPOOL TIMER SETTER");
        Intent i = new Intent(context, SetThreadDelayTiming.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, when, pi);
        KonnectEzUtil.logMessage("Alarm", "ALARM SUCCESS");

        GlobalParameters.setAlarmManager(am);
    }






    // Turns an "HH:mm" string into epoch milliseconds for that clock time on today's date, at the
    // last millisecond of the minute, so "07:30" becomes today at 07:30:59.999. A time already
    // passed today still maps to today, so the result can lie in the past.
    public static long toWakeupMillis(String nextwakertime){


        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Date date = null;

        try {
            date = format.parse(nextwakertime);
        } catch (ParseException e) {
            KonnectEzUtil.logMessage("ParseException", e.getMessage());
        }
        // Hour and minute are re-extracted as text and parsed to ints so that only those two
        // fields are copied onto a Calendar holding today's date.
        format = new SimpleDateFormat("HH");
        String hour = format.format(date);
        format = new SimpleDateFormat("mm");
        String minute = format.format(date);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        KonnectEzUtil.logMessage("calendar nextWakeuptime", ""+  calendar.getTimeInMillis());
        KonnectEzUtil.logMessage("endtime", ""+ nextwakertime);

       return calendar.getTimeInMillis();

    }
    // Does nothing until GlobalParameters reports setup done. A null context is replaced by the
    // app context, and a null db by a new database on that context. The repeating alarm is
    // cancelled before being re-armed, so only the new interval stays active.
    public static void changeThreadPoolDelay(Context context, KonnectMeDataBase db) {

        KonnectEzUtil.logMessage("ChangeThreadPoolDelay", "Entered");
        if(!GlobalParameters.isSystemSetupDone()){
            KonnectEzUtil.logMessage("ChangeThreadPoolDelay","Returning without running alarms");
          return;
       }else{

            KonnectEzUtil.logMessage("ChangeThreadPoolDelay","System synch done, going to Run Alarms");

            if (null == context) {
                context = GlobalParameters.getAppContext();
            }

            if (null == db) {
                db = new KonnectMeDataBase(context);
            }
            KonMeUtil.cancelRepeatingAlarm(context);
            OperationSettingsData opSettings = null;
            String currentTime = KonMeUtil.getCurrentTime();

            // The row is chosen by the current "HH:mm", so the result depends on the minute in
            // which this call runs.
            opSettings = db.getOperationSettings(currentTime);
            KonnectEzUtil.logMessage("ChangeThreadPoolDelay", "Frequency:" + opSettings.getOperationTime());
            GlobalParameters.setLastSyncTime(opSettings.getOperationTime());
            KonnectEzUtil.logMessage("ChangeThreadPoolDelay", "Setting the time at:" + opSettings.getValue().toString());



            // getOperationTime is treated as seconds; 300 becomes a 300000 ms repeat. The row's
            // value is the "HH:mm" wake-up time for the one-shot alarm.
            KonMeUtil.setRepeatingAlarm(context, opSettings.getOperationTime()*1000L);
            KonMeUtil.setThreadPoolTimer(context,toWakeupMillis(opSettings.getValue()));


        }

    }

    // True only when an active network exists, is of mobile type and is connected. A null
    // ConnectivityManager or no active network gives false.
    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result= cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType()== ConnectivityManager.TYPE_MOBILE && cm.getActiveNetworkInfo().isConnected();
        KonnectEzUtil.logMessage("ismobiledata","ismobiledata : "+result);
        return result;

    }

    // Same test as isMobileDataConnected, but for the Wi-Fi network type.
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI && cm.getActiveNetworkInfo().isConnected();
        KonnectEzUtil.logMessage("iswifidataconnection", "iswifidataconnection : " + result);
        return result;


    }

}
