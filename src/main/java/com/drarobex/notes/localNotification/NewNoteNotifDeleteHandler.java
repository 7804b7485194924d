/*
 * Handles taps, dismissals and snooze actions on local note notifications. The Service receives
 * intents whose extras carry marker keys. Each key is checked independently against a fixed value,
 * and a match cancels notification 2 or 13, stores a new snooze_time, or may send a close event.
 * After the checks, every started intent with extras records the current time under
 * note_notifcation_del_time in one commit, and the service then stops itself. The static helpers
 * send analytics hits only when the string preferences clicknotif or cancelnotif hold "1".
 * recordNoteClicked stores the same timestamp for a tapped notification.
 */
package com.drarobex.notes.localNotification;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.ArrayList;
import java.util.Date;

public class NewNoteNotifDeleteHandler extends Service {

    /**
     * Assigned on each onStartCommand from NoteUtils.getPrefs and used only inside that call.
     */
    SharedPreferences prefs;

    /**
     * Does nothing unless the bundle is non-null and contains local_note_clicked; the key's value
     * is never read. Otherwise it sends the click hit and stores the current epoch milliseconds as
     * a string.
     */
    public static void recordNoteClicked(Context context, Bundle extres) {
        if (extres == null)
            return;
        if (!extres.containsKey("local_note_clicked"))
            return;
        sendClickEvent();
        SharedPreferences prefs = NoteUtils.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("note_notifcation_del_time", String.valueOf((new Date()).getTime()));
        // commit writes synchronously, so the timestamp is stored before this method returns.
        editor.commit();
        UoloLogger.debug("NewNoteNotifDeleteHandler", "saving delete time of normal notification..");

    }

    public static void sendClickEvent() {
        SharedPreferences prefs = NoteUtils.getPrefs(App.getInstance());
        // The flag is stored as a string and parsed. A missing key reads as "0", so no hit is
        // sent, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
        int clickHit = Integer.parseInt(prefs.getString("clicknotif", "0"));
        if (clickHit == 1) {
            UoloLogger.debug("NewNoteNotifDeleteHandler", "click capture flag turned on..");
            NoteUtils.sendEventHit("localNotification", "localNotification", "localNoteClicked", NoteUtils.getDeviceUniqueId(App.getInstance()), App.getInstance());
        }
    }
    public static void sendCloseEvent() {
        SharedPreferences prefs = NoteUtils.getPrefs(App.getInstance());
        // Same gating as sendClickEvent, but on cancelnotif, and the hit carries localNoteClosed.
        int clsevent = Integer.parseInt(prefs.getString("cancelnotif", "0"));
        if (clsevent == 1) {
            UoloLogger.debug("NewNoteNotifDeleteHandler", "clsevent capture flag turned on..");
            NoteUtils.sendEventHit("localNotification", "localNotification", "localNoteClosed", NoteUtils.getDeviceUniqueId(App.getInstance()), App.getInstance());
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding clients get no binder; all work happens in onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extres = intent.getExtras();
        // Intents without extras skip all handling, including the deletion timestamp, and stopSelf
        // is not reached.
        if (extres == null)
            return super.onStartCommand(intent, flags, startId);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        prefs = NoteUtils.getPrefs(this);
        // One editor is shared by every block below and committed once at the end, so snooze_time
        // and the deletion time are written together.
        SharedPreferences.Editor editor = prefs.edit();
        UoloLogger.debug("NewNoteNotifDeleteHandler", "Entered into newnoteDeleteHandler...");

        //handle close responses
        if (extres != null)
            if (extres.containsKey("deleting")) {
                // This marker is a String read with default "-1", unlike the int markers below;
                // only "91" triggers the close event.
                if (extres.getString("deleting", "-1").equals("91")) {
                    sendCloseEvent();
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "inside delete pending intent block..");
                }
            }
        if (extres != null)
            if (extres.containsKey("closing_loc_note")) {
                if (extres.getInt("closing_loc_note", -1) == 97) {
                    // Cancels notification id 2 without sending a close event.
                    manager.cancel(2);
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "inside close pending intent block...");
                }
            }
        if (extres != null)
            if (extres.containsKey("drag_eod")) {
                // A drag_eod value of 89 both cancels id 13 and reports a close event.
                if (extres.getInt("drag_eod", -1) == 89) {
                    manager.cancel(13);
                    sendCloseEvent();
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "inside close pending intent block...");
                }
            }

        //handle snooze responses
        if (extres != null) {
            // Each snooze block takes entry n of the loaded list (index 0, 1 or 2), parses it as
            // an integer, converts it with getMinutesAfterHours and stores the result as
            // snooze_time. loadSnoozeTimes must supply at least n + 1 numeric entries, or get or
            // parseInt throws.
            if (extres.containsKey("snooze1")) {
                if (extres.getInt("snooze1", -1) == 92) {
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "inside normal sn1 block...");
                    ArrayList<String> snoozeTimes = new ArrayList<>();
                    NotificationBuildUtils.loadSnoozeTimes(snoozeTimes, this);
                    int nextSnoozeTime = NotificationBuildUtils.getMinutesAfterHours(Integer.parseInt(snoozeTimes.get(0)));
                    editor.putInt("snooze_time", nextSnoozeTime);
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "setting next snz time to:" + nextSnoozeTime);
                    // The normal snooze blocks cancel id 2, while the eod blocks further down
                    // cancel id 13.
                    manager.cancel(2);
                }
            }
        }

        // If several snooze keys match in one intent, each later block overwrites snooze_time, so
        // the last match wins.
        if (extres != null) {
            if (extres.containsKey("snooze2")) {
                if (extres.getInt("snooze2", -1) == 93) {
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "inside normal sn2 block...");
                    ArrayList<String> snoozeTimes = new ArrayList<>();
                    NotificationBuildUtils.loadSnoozeTimes(snoozeTimes, this);
                    int nextSnoozeTime = NotificationBuildUtils.getMinutesAfterHours(Integer.parseInt(snoozeTimes.get(1)));
                    editor.putInt("snooze_time", nextSnoozeTime);
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "setting next snz time to:" + nextSnoozeTime);
                    manager.cancel(2);
                }
            }
        }

        if (extres != null) {
            if (extres.containsKey("snooze3")) {
                if (extres.getInt("snooze3", -1) == 90) {
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "inside noram sn3 block...");
                    ArrayList<String> snoozeTimes = new ArrayList<>();
                    NotificationBuildUtils.loadSnoozeTimes(snoozeTimes, this);
                    int nextSnoozeTime = NotificationBuildUtils.getMinutesAfterHours(Integer.parseInt(snoozeTimes.get(2)));
                    editor.putInt("snooze_time", nextSnoozeTime);
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "setting next snz time to:" + nextSnoozeTime);
                    manager.cancel(2);
                }
            }
        }

        // The eod variants reuse list indices 0 to 2, but with their own marker values 95, 96 and
        // 91.
        if (extres != null) {
            if (extres.containsKey("eod_snooze1")) {
                if (extres.getInt("eod_snooze1", -1) == 95) {
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "inside eod snz1 block..");
                    ArrayList<String> snoozeTimes = new ArrayList<>();
                    NotificationBuildUtils.loadSnoozeTimes(snoozeTimes, this);
                    int nextSnoozeTime = NotificationBuildUtils.getMinutesAfterHours(Integer.parseInt(snoozeTimes.get(0)));
                    editor.putInt("snooze_time", nextSnoozeTime);
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "setting next snz time to:" + nextSnoozeTime);
                    manager.cancel(13);
                }
            }
        }

        if (extres != null) {
            if (extres.containsKey("eod_snooze2")) {
                if (extres.getInt("eod_snooze2", -1) == 96) {
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "inside eod snz2 block..");
                    ArrayList<String> snoozeTimes = new ArrayList<>();
                    NotificationBuildUtils.loadSnoozeTimes(snoozeTimes, this);
                    int nextSnoozeTime = NotificationBuildUtils.getMinutesAfterHours(Integer.parseInt(snoozeTimes.get(1)));
                    editor.putInt("snooze_time", nextSnoozeTime);
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "setting next snz time to:" + nextSnoozeTime);
                    manager.cancel(13);
                }
            }
        }

        if (extres != null) {
            if (extres.containsKey("eod_snooze3")) {
                if (extres.getInt("eod_snooze3", -1) == 91) {
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "inside eod snz3 block..");
                    ArrayList<String> snoozeTimes = new ArrayList<>();
                    NotificationBuildUtils.loadSnoozeTimes(snoozeTimes, this);
                    int nextSnoozeTime = NotificationBuildUtils.getMinutesAfterHours(Integer.parseInt(snoozeTimes.get(2)));
                    editor.putInt("snooze_time", nextSnoozeTime);
                    UoloLogger.debug("NewNoteNotifDeleteHandler", "setting next snz time to:" + nextSnoozeTime);
                    manager.cancel(13);
                }
            }
        }

        //save current time as notifcation delete time.

        final String noteNotifcationDeletTime = String.valueOf((new Date()).getTime());
        // Recorded for every intent with extras, whether or not any marker matched, under the same
        // key that recordNoteClicked writes.
        editor.putString("note_notifcation_del_time", noteNotifcationDeletTime);
        UoloLogger.debug("NewNoteNotifDeleteHandler", "saving notificaiton del time..." + noteNotifcationDeletTime);
        editor.commit();

        // Stops after handling one intent; the returned value is Service's default.
        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
