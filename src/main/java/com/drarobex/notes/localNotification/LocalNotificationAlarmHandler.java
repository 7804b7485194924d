package com.drarobex.notes.localNotification;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.LocalNotifcationutils;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotificationAlarmHandler {
    static Context appContext;
    public static int windowMinutes = 15;

    public static void handleAlarm(Context context) {

        windowMinutes = NoteUtils.getSyncAlarmFrequency(context) / 2;

        SharedPreferences prefs = NoteUtils.getPrefs(context);
        long lastEODNoteFiredTime = prefs.getLong("last_executed", 0);
        if (lastEODNoteFiredTime == 0) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "last time eod fired at is zero ... continuing...");
        } else {
            if (hasHalfHourPassed(prefs)) {
                UoloLogger.debug("LocalNotificationAlarmHandler", "half an hour passed...continuing");
            } else {
                UoloLogger.debug("LocalNotificationAlarmHandler", "not half an hour passed....");
                return;
            }
        }

        appContext = App.getInstance();
        UoloLogger.debug("LocalNotificationAlarmHandler", "Alaram fired for local notification");

        boolean localNotificationEnabled = areNotificationsEnabled(context);
        if (!localNotificationEnabled) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "local notifications not enabled..returning from function");
            return;
        }
        boolean isAlaramTime = isNowAlarmTime();
        boolean isNormalSnooze = isTimeSet(context, "snooze_time");

        if (!isAlaramTime && !isNormalSnooze) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "not one of alarm timings..returning from function");
            return;
        }
        NoteRepository noteRepository = new NoteRepository(context);
        int unreadNoteCount = noteRepository.getUnreadCount();

        if (unreadNoteCount == 0) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "no unread notes....returning from function");
            return;
        }

        if (isNormalSnooze) {
            clearSnooze(context);
            UoloLogger.debug("LocalNotificationAlarmHandler", "snooze is there ... showing notification");
            showNotification(context, unreadNoteCount, true);
            return;
        }

        boolean hasMinGapPassed = hasMinGapPassed();
        boolean hasShoozeSetPreviously = isSnoozeSet();
        boolean isEodAlertHours = isEodAlertTime(context, "eodtime");
        if (isAlaramTime && hasMinGapPassed && !hasShoozeSetPreviously && !isEodAlertHours) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "alaram time .. showing notification");
            showNotification(context, unreadNoteCount, false);
            return;
        }

        if (isEodAlertHours) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "showing eod notification...eod alert time");
            clearSnooze(context);
            showEodNotification(context, unreadNoteCount);
            return;
        }
    }

    static boolean hasHalfHourPassed(SharedPreferences prefs) {
        long lastEODNoteFiredTime = prefs.getLong("last_executed", 0);
        long now = (new Date()).getTime();
        long diff = now - lastEODNoteFiredTime;
        final long millisInAnHour = 60 * 30 * 1000;
        if (diff > millisInAnHour)
            return true;
        else
            UoloLogger.debug("LocalNotificationAlarmHandler", "last time eod fired at..." + lastEODNoteFiredTime);
        return false;


    }

    static void clearSnooze(Context context) {
        UoloLogger.debug("LocalNotificationAlarmHandler", "clearing normal snooze...");
        removePref(context, "snooze_time");
    }

    static void removePref(Context context, String property)

    {
        SharedPreferences prefs = NoteUtils.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.contains(property)) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "find the snooze key and removing it..");
            editor.remove(property);
            editor.commit();
        }
    }

    public static void showNotification(Context context, int unreadCount, boolean isSnoozeRelated) {
        NotificationBuildUtils.showUnreadNotification(context, unreadCount, isSnoozeRelated);
    }

    public static void showEodNotification(Context context, int unreadCount) {
        NotificationBuildUtils.showEodNotification(context, unreadCount);
    }

    public static boolean areNotificationsEnabled(Context context) {
        SharedPreferences sharedPrefs = NoteUtils.getPrefs(context);
        String enabled = sharedPrefs.getString("localnotifyswitch", "1");
        int isEnabled = Integer.parseInt(enabled);
        boolean isNoteEnable = isEnabled == 1;
        boolean isLocalNotificationEnabled = isNoteEnable && LocalNotifcationutils.isLocalNotificationEnabled(context);

        if (isNoteEnable && isLocalNotificationEnabled)
            return true;
        else
            return false;
    }


    public static boolean isNowAlarmTime() {

        String alarmTimeJSONString = NoteUtils.getPrefs(appContext).getString("alarmtimes", null);

        JSONArray alarmTimeJSON;
        int hours;
        int mins;
        try {
            alarmTimeJSON = new JSONArray(alarmTimeJSONString);
        } catch (Exception e) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "getting error in isNowAlaram Time. StackTrace:" + e.toString());
            return false;
        }
        //get minutes of day from hours and minutes
        for (int alarmNumber = 0; alarmNumber < alarmTimeJSON.length(); alarmNumber++) {
            try {
                JSONObject eachAlaramTimeObject = alarmTimeJSON.getJSONObject(alarmNumber);
                hours = Integer.parseInt(eachAlaramTimeObject.getString("hour"));
                mins = Integer.parseInt(eachAlaramTimeObject.getString("minutes"));

            } catch (Exception e) {
                UoloLogger.debug("LocalNotificationAlarmHandler", "getting error in isNowAlaram Time. StackTrace:" + e.toString());
                continue;
            }
            int alarmTimeInMinutesOfDay = (hours * 60) + mins;

            UoloLogger.debug("LocalNotificationAlarmHandler", "alarm timing..at hours" + hours + "mins:" + mins + ":total" + alarmTimeInMinutesOfDay);

            //get the current minutes of day
            int currentMinutesOfDay = currentMinutes();

            // avoid crossing of  day boundary
            if (currentMinutesOfDay < (1440 - windowMinutes))
                currentMinutesOfDay = currentMinutesOfDay + 1440;
            if (alarmTimeInMinutesOfDay < (1440 - windowMinutes))
                alarmTimeInMinutesOfDay = alarmTimeInMinutesOfDay + 1440;
            int diff = Math.abs(currentMinutesOfDay - alarmTimeInMinutesOfDay) % 1440;

            if (diff <= windowMinutes) {
                return true;
            } else {
                UoloLogger.debug("LocalNotificationAlarmHandler", "difference is .." + diff + "mins...");
            }

        }

        return false;
    }

    static boolean isSnoozeSet() {

        if (NoteUtils.getPrefs(appContext).getInt("snooze_time", 0) == 0) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "no snooze set for future");
            return false;
        }

        UoloLogger.debug("LocalNotificationAlarmHandler", "snooze set for future");
        return true;
    }

    public static boolean hasMinGapPassed() {
        SharedPreferences localNoteSharedPrefs;
        localNoteSharedPrefs = NoteUtils.getPrefs(appContext);
        String timeGap = localNoteSharedPrefs.getString("timegap", "0");
        int tGap = Integer.parseInt(timeGap);
        if (tGap == 0) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "min gap not found in pref");
            return false;
        }

        int tGapInSeconds = 60 * tGap;
        String noteNotifcationDeletTimeString = localNoteSharedPrefs.getString("note_notifcation_del_time", "0");
        if (noteNotifcationDeletTimeString.equals("0")) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "last local notification delete time not set... taking as min gap exists");
            return true;
        }
        long noteNotifcationDeletTime = Long.decode(noteNotifcationDeletTimeString);
        long noteNotifcationDeletTimeSeconds = Math.round(noteNotifcationDeletTime / 60000);
        long curTimeSeconds = Math.round((new Date()).getTime() / 60000);
        long timeDiff = curTimeSeconds - noteNotifcationDeletTimeSeconds;
        if ((timeDiff >= tGapInSeconds)) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "Min gap is there. Timegap:" + timeDiff);
            return true;
        } else {
            UoloLogger.debug("LocalNotificationAlarmHandler", "No min gap is there. Timegap:" + timeDiff);
            return false;
        }
    }

    static boolean isEodAlertTime(Context context, String property) {


        boolean isEodAlertTime = isWithinWindow(context, property);
        if (isEodAlertTime) {
            UoloLogger.debug("LocalNotificationAlarmHandler", "it is eod alert time...");
            return true;
        } else {
            UoloLogger.debug("LocalNotificationAlarmHandler", "it was not eod alert time..");
            return false;
        }

    }


    static boolean isTimeSet(Context context, String property) {

        return isWithinWindow(context, property);

    }


    static boolean isWithinWindow(Context context, String property) {
        int savedTime = NoteUtils.getPrefs(context).getInt(property, 0);
        if (savedTime == 0)
            return false;
        int currentMinutes = currentMinutes();


        if (currentMinutes < (1440 - windowMinutes))
            currentMinutes = currentMinutes + 1440;
        if (savedTime < (1440 - windowMinutes))
            savedTime = savedTime + 1440;
        int diff = Math.abs(currentMinutes - savedTime) % 1440;
        if (diff <= windowMinutes)
            return true;
        else
            return false;
    }


    static int currentMinutes() {
        Calendar c = Calendar.getInstance();
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int mins = c.get(Calendar.MINUTE);
        int currentMinutesOfDay = hours * 60 + mins;
        return currentMinutesOfDay;
    }
}
