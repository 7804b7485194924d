/*
 * Builds and posts the app's two local reminder notifications: an end-of-day one drawn with a
 * custom RemoteViews layout under id 13, and an unread-notes one with standard action buttons
 * under id 2. Both show methods first call initNotifications, which refills the static fields
 * (manager, tap and delete PendingIntents, close action, snooze list) that the rest of each method
 * reads, so those fields are only meaningful after that call. Message texts, snooze hours, the
 * event-tracking switch and the last-run time all live in the preferences returned by
 * NoteUtils.getPrefs. Every button is a service PendingIntent to NewNoteNotifDeleteHandler whose
 * extra key and request code tell the handler which button fired.
 */
package com.drarobex.notes.localNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

public class NotificationBuildUtils {
    static NotificationManager notificationManager;
    static PendingIntent contentIntent;
    static PendingIntent deleteIntent;
    /**
     * Cached across calls so the channel is created once per process; its name and description
     * come from whichever notification creates it first.
     */
    static NotificationChannel notificationChannel;
    static NotificationCompat.Action closeAction;
    /**
     * Snooze hour values as strings, in stored order; at most the first three are used, each
     * becoming one snooze button.
     */
    static ArrayList <String>snoozeTimes;

    /**
     * Runs on every show call, so a changed snooze setting takes effect on the next notification;
     * snoozeTimes gets a new list each time rather than being appended to, which avoids duplicate
     * buttons.
     */
    static void initNotifications(Context context)
    {
        UoloLogger.debug("NotificationBuildUtils","notification building intialized");
        notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent=createIntentWithExtra(context,NoteListActivity.class,"local_note_clicked","90");
        // CLEAR_TOP with SINGLE_TOP brings an existing NoteListActivity forward and delivers the
        // intent to it instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tap and delete share request code 94 without clashing because one is an activity
        // PendingIntent and the other a service one.
        contentIntent=createPendingIntent(true,false,context,94,intent);
        deleteIntent=createPendingIntent(false,true,context,94,createIntentWithExtra(context, com.drarobex.notes.localNotification.NewNoteNotifDeleteHandler.class,"deleting", "91"));
        UoloLogger.debug("NotificationBuildUtils","getting snooze timings");
        snoozeTimes=new ArrayList<>();
        loadSnoozeTimes(snoozeTimes,context);
        UoloLogger.debug("NotificationBuildUtils","adding close action for notificaiton");
        closeAction=createAction(R.drawable.close_green,"close",context,NewNoteNotifDeleteHandler.class,"closing_loc_note",97);
    }

    /**
     * newNotifications only changes the wording: 1 gives "You have 1 unread message", 4 gives "You
     * have 4 unread messages".
     */
    static void showEodNotification(Context context,int newNotifications)
    {
            initNotifications(context);
            String notifyMessage = getEodMessage(context);
            // This one layout serves as both the collapsed and the expanded view (see the builder
            // below), so all text and buttons are set on this single RemoteViews.
            RemoteViews bigViews = new RemoteViews(context.getPackageName(), R.layout.final_eod);
            String unreadMessage = "You have 1 unread message";
            if (newNotifications>1)
            {
                unreadMessage="You have "+newNotifications+" unread messages";
            }


            // On Eod close action: drag_eod closes notification 13. (closing_loc_note, request code
            // 97, belongs to the unread notification's close action, which closes 2.)
            Intent onEodIntent = new Intent(context, NewNoteNotifDeleteHandler.class);
            onEodIntent.putExtra("drag_eod",89);
            // Each button gets its own request code because PendingIntents that differ only in
            // extras count as the same one, and FLAG_UPDATE_CURRENT would then overwrite one
            // button's extras with another's.
            PendingIntent onEodSwipePending = PendingIntent.getService(context, 89, onEodIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            bigViews.setOnClickPendingIntent(R.id.dismiss_notification_btn, onEodSwipePending);
            String currentTime=getCurrentTime();
            bigViews.setTextViewText(R.id.timeView_local_note,currentTime);

            bigViews.setTextViewText(R.id.eod_loc_note_heading,notifyMessage);
            bigViews.setTextViewText(R.id.eod_loc_note_content,unreadMessage);
            UoloLogger.debug("NotificationBuildUtils","setting eod time..."+currentTime);
            /* add actions*/
            if (snoozeTimes.size() > 0) {
                UoloLogger.debug("NotificationBuildUtils", "adding frist snooze action...eod notificaiton");
                Intent eodFirstIntent = new Intent(context, NewNoteNotifDeleteHandler.class);
                eodFirstIntent.putExtra("eod_snooze1",95);
                PendingIntent eodFirstPI = PendingIntent.getService(context, 95, eodFirstIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String label = "HRS";
                if ("1".equals(snoozeTimes.get(0))) {
                    label = "HR";
                }
                bigViews.setOnClickPendingIntent(R.id.snooze1hr_notification_btn,eodFirstPI);
                bigViews.setTextViewText(R.id.snooze1hr_notification_btn,snoozeTimes.get(0)+label);
                bigViews.setViewVisibility(R.id.snz1Layout, View.VISIBLE);
            }
            if (snoozeTimes.size() > 1) {
                UoloLogger.debug("NotificationBuildUtils", "adding second snooze action...eod notificaiton");
                Intent eodSecondIntent = new Intent(context, NewNoteNotifDeleteHandler.class);
                eodSecondIntent.putExtra("eod_snooze2",96);
                PendingIntent eodSecondPI = PendingIntent.getService(context, 96, eodSecondIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String label = "HRS";
                if ("1".equals(snoozeTimes.get(1))) {
                    label = "HR";
                }
                bigViews.setOnClickPendingIntent(R.id.snooze2hr_notification_btn,eodSecondPI);
                bigViews.setTextViewText(R.id.snooze2hr_notification_btn,snoozeTimes.get(1)+label);
                bigViews.setViewVisibility(R.id.snz2Layout, View.VISIBLE);
            }

            // The third slot pairs key eod_snooze3 with request code 91, not the next number after
            // 95 and 96; these exact pairs are what reach the handler.
            if (snoozeTimes.size() > 2) {
                UoloLogger.debug("NotificationBuildUtils", "adding third snooze action...eod notificaiton");
                Intent eodThirdIntent = new Intent(context, com.drarobex.notes.localNotification.NewNoteNotifDeleteHandler.class);
                eodThirdIntent.putExtra("eod_snooze3",91);
                PendingIntent eodThirdPI = PendingIntent.getService(context, 91, eodThirdIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String label = "HRS";
                if ("1".equals(snoozeTimes.get(2))) {
                    label = "HR";
                }
                bigViews.setOnClickPendingIntent(R.id.snooze3hr_notification_btn,eodThirdPI);
                bigViews.setTextViewText(R.id.snooze3hr_notification_btn,snoozeTimes.get(2)+label);
                bigViews.setViewVisibility(R.id.snz3Layout, View.VISIBLE);
            }

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.davebaba_logo);
            // Priority 2 is the maximum compat priority; setOnlyAlertOnce stops sound and
            // vibration from repeating when id 13 is posted again while still showing.
            Notification notification =
                    new NotificationCompat.Builder(context,"my_channel_01")
                            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.davebaba_logo)
                            .setContentTitle(notifyMessage)
                            .setDeleteIntent(deleteIntent)
                            .setLargeIcon(icon)
                            .setContentText(unreadMessage)
                            .setContentIntent(contentIntent).setAutoCancel(true).setCustomBigContentView(bigViews).setCustomContentView(bigViews).setContentText(unreadMessage)
                            .setPriority(2)
                            .setOnlyAlertOnce(true)
                            .setChannelId("my_channel_01")
                            .build();
            // On Android O and later the channel has to exist before notify, or the notification
            // is not shown; the static cache skips recreating it on later calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel("my_channel_01", notifyMessage, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription(unreadMessage);
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            UoloLogger.debug("NotificationBuildUtils", "showing notificaiton");
            // Id 13 keeps this separate from the unread notification (id 2); posting again
            // replaces the earlier end-of-day notification.
            notificationManager.notify(13, notification);

            // Only the end-of-day path records last_executed.
            saveLastExecutedTime(context);
            // The tracking check reads preferences through the App instance rather than the passed
            // context.
            if (isFireEventEnabled(App.getInstance()))
            {
                NoteUtils.sendEventHit("localNotification", "localNotification","showLocalNote","localNotification",context);
            }

    }

    /**
     * Only a stored "firenotif" of 1 enables tracking; a missing key counts as 0, and a stored
     * value that is not an integer string makes parseInt throw.
     */
    private static boolean isFireEventEnabled(Context context)
    {
        SharedPreferences prefs= NoteUtils.getPrefs(context);
        int fireevent=Integer.parseInt(prefs.getString("firenotif","0"));
        if (fireevent==1)
        {
            UoloLogger.debug("NotificationBuildUtils","fire event capturing  turned on...");
            return true;
        }
        UoloLogger.debug("NotificationBuildUtils","fire event capturing not turned on..");
        return false;
    }

    /**
     * Stores the current time in epoch milliseconds; commit writes synchronously, so the value is
     * saved before the show method goes on.
     */
    private static void saveLastExecutedTime(Context context)
    {
        SharedPreferences prefs= NoteUtils.getPrefs(context);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putLong("last_executed",new Date().getTime());
        editor.commit();

    }

    /**
     * With afterEod false the notification gets maximum priority and alerts only once on re-post;
     * with afterEod true both are left at their defaults.
     */
    static void showUnreadNotification(Context context,int newNotifications,boolean afterEod)
    {
            initNotifications(context);
            String notifyMessage = getNotifyMessage(context);
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.davebaba_logo);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"my_channel_01")
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                    .setSmallIcon(R.drawable.davebaba_logo)
                    .setContentTitle(notifyMessage)
                    .setDeleteIntent(deleteIntent)
                    .setLargeIcon(icon)
                    .setContentText("There are " + newNotifications + " unread notes")
                    .setContentIntent(contentIntent).setChannelId("my_channel_01")
                    .setAutoCancel(true);

            if (!afterEod) {
                builder.setOnlyAlertOnce(true);
                builder.setPriority(2);
                UoloLogger.debug("NotificationBuildUtils","setting alert only once...");

            }
            // The close action is always added first and snooze buttons after it, giving at most
            // four actions.
            builder.addAction(closeAction);

            String unreadMessage = "You have 1 unread message";
            if (newNotifications > 1) {
                unreadMessage = "You have " + newNotifications + " unread messages";
            }
            // Replaces the "There are N unread notes" text set on the builder above, so only this
            // wording is shown.
            builder.setContentText(unreadMessage);

            // Same slot and label rules as the end-of-day view, but as standard actions with keys
            // snooze1 to snooze3 and request codes 92, 93 and 90.
            if (snoozeTimes.size() > 0) {
                UoloLogger.debug("NotificationBuildUtils", "adding first snooze action.. notificaiton");
                String label = "HRS";
                if ("1".equals(snoozeTimes.get(0))) {
                    label = "HR";
                }

                builder.addAction(createAction(R.drawable.snooze_icon, snoozeTimes.get(0)+label, context, com.drarobex.notes.localNotification.NewNoteNotifDeleteHandler.class, "snooze1", 92));
            }
            if (snoozeTimes.size() > 1) {
                UoloLogger.debug("NotificationBuildUtils", "adding second snooze action.. notificaiton");
                String label = "HRS";
                if ("1".equals(snoozeTimes.get(1))) {
                    label = "HR";
                }

                builder.addAction(createAction(R.drawable.snooze_icon, snoozeTimes.get(1)+label, context,com.drarobex.notes.localNotification.NewNoteNotifDeleteHandler.class,"snooze2",93));
            }

            if (snoozeTimes.size() > 2) {
                UoloLogger.debug("NotificationBuildUtils", "adding third snooze action.. notificaiton");
                String label = "HRS";
                if ("1".equals(snoozeTimes.get(2))) {
                    label = "HR";
                }

                builder.addAction(createAction(R.drawable.snooze_icon,snoozeTimes.get(2)+label,context,com.drarobex.notes.localNotification.NewNoteNotifDeleteHandler.class,"snooze3",90));
            }
            Notification notification = builder.build();
            UoloLogger.debug("NotificationBuildUtils","showing notificaiton");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel("my_channel_01", notifyMessage, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription(unreadMessage);
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            // Id 2 keeps this apart from the end-of-day notification; posting again replaces the
            // earlier unread notification.
            notificationManager.notify(2,notification);
            if (isFireEventEnabled(App.getInstance()))
            {
                // Unlike the end-of-day event, the fourth argument here is the device's unique id.
                NoteUtils.sendEventHit("localNotification", "localNotification","showLocalNote",NoteUtils.getDeviceUniqueId(App.getInstance()),App.getInstance());
            }

    }

    static String getNotifyMessage(Context context)
    {
        SharedPreferences sharedPreferences= NoteUtils.getPrefs(context);
        // Falls back to a generic message when no "notifymsg" has been stored.
        String notifyMessage=sharedPreferences.getString("notifymsg", "There are some new notifications for you");
        return notifyMessage;
    }

    static String getEodMessage(Context context)
    {
        SharedPreferences sharedPreferences=NoteUtils.getPrefs(context);
        // Same fallback text as getNotifyMessage, but read from "eodmsg".
        String notifyMessage=sharedPreferences.getString("eodmsg", "There are some new notifications for you");
        return notifyMessage;
    }


    //get snooze values from settings, to enable local notification
    static void loadSnoozeTimes(ArrayList<String> spinnerArray, Context context)
    {
        SharedPreferences sharedPreferences=NoteUtils.getPrefs(context);
        String time_frames=sharedPreferences.getString("snoozetimes",null);
        // A null list returns early, after the preference has already been read.
        if (spinnerArray==null)
        {
            return;
        }
        try
        {
            // Expects a JSON array such as ["1","2","4"] or [1,2,4]; each element is stored
            // through toString, so the number 1 becomes "1" and still matches the "HR" label
            // check. A missing key or text that is not an array makes parsing throw; the exception
            // is only logged, the list stays empty and no snooze buttons appear.
            JSONArray jsonArr=new JSONArray(time_frames);
            for(int i=0;i<jsonArr.length();i++)
            {
                spinnerArray.add(jsonArr.get(i).toString());
            }

        }
        catch(Exception e)
        {
            UoloLogger.debug("NotificationBuildUtils","in getsnoozetimings :"+e.toString());
        }
    }

    static Intent createIntentWithExtra(Context context,Class className,String key,String value)
    {
        Intent intent=new Intent(context,className);
        intent.putExtra(key,value);
        return intent;
    }


    /**
     * If both flags are true the service PendingIntent wins because it is assigned last; if
     * neither is true, null is returned.
     */
    static PendingIntent createPendingIntent(boolean forActivity,boolean forService,Context context,int pending_id,Intent pendingIntent)
    {
        PendingIntent pending=null;
        if (forActivity)
        {
            pending=PendingIntent.getActivity(context,pending_id,pendingIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        if (forService)
        {
            pending=PendingIntent.getService(context,pending_id,pendingIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return pending;
    }

    /**
     * The extra key is the action string and its value is the request code itself, e.g. "snooze1"
     * with 92, so each action gets a distinct PendingIntent.
     */
    static NotificationCompat.Action createAction(int icon, String msg, Context context, Class className, String action, int id)
    {
        Intent intent=new Intent(context,className);
        intent.putExtra(action,id);
        PendingIntent pendingIntent=PendingIntent.getService(context,id,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action notifyAction=new NotificationCompat.Action(icon,msg,pendingIntent);
        return notifyAction;
    }

    /**
     * Gives minutes since midnight for the clock time that many hours from now, wrapping past
     * midnight: at 22:15 with hours 3, (3+22)%24 is 1, giving 1*60+15 = 75.
     */
    static int getMinutesAfterHours(int hours)
    {
        Calendar cal=Calendar.getInstance();
        return ((hours+cal.get(Calendar.HOUR_OF_DAY))%24)*60+cal.get(Calendar.MINUTE);
    }
    /**
     * Uses a 12-hour clock with an AM/PM marker in the default locale, e.g. "09:05 PM"; the
     * end-of-day layout shows this value.
     */
    public static String getCurrentTime()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        String currentTime=sdf.format(new Date());
        return currentTime.toString();
    }
}
