/*
 * Routes each alarm broadcast by its extras. Every alarm first runs the local-notification
 * handler. A "story_delay" extra other than -1 selects the story branch, where 4 and 5 reschedule
 * the same data one or two hours later and 3 posts a feed event built from the data array.
 * Otherwise "requestCode" picks new-note polling, a direct alarm event to the web socket client, a
 * reset of stored transfer counters, or another feed event. Feed and polling events reach the
 * client through postAlarmEvent.
 */
package com.drarobex.notes.services;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.drarobex.notes.App;
import com.drarobex.notes.backgroundtasks.PeriodicJobsUtil;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.AlarmEvent;
import com.drarobex.notes.communication.FeedEvent;
import com.drarobex.notes.localNotification.LocalNotificationAlarmHandler;
import com.drarobex.notes.localNotification.ShowNotificationForMsgNotSent;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This is the alarm Broadcast Receiver for Periodic jobs alarm
 *
 */
public class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "AlarmBroadcastReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A missing "requestCode" extra reads as 0, which falls into the new-notes branch.
        final int requestId = intent.getIntExtra("requestCode", 0);


        // -1 marks an alarm that is not a story reminder; in the story branch only 3, 4 and 5 act,
        // and any other value does nothing more.
        int storyDelay = intent.getIntExtra("story_delay", -1);

        UoloLogger.debug(TAG,"Got alarm...");

        // handle this alarm to show local notifications
        LocalNotificationAlarmHandler.handleAlarm(context);

            if (storyDelay != -1) {
                String[] groupData = intent.getStringArrayExtra("data");
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (storyDelay == 4) {
                    UoloLogger.info(TAG, "FIRE_EXACT_ALARM_1HR Fired");
                    // One hour is 1 * 60 * 60 * 1000 = 3600000 ms added to now, and the same
                    // groupData is passed on so the later alarm carries it.
                    Date fiveMinutesLater = new Date((new Date()).getTime() + 1 * 60 * 60 * 1000);
                    PeriodicJobsUtil.scheduleAlarm(context, fiveMinutesLater.getTime(), groupData);

                    // The toast shows only while the stored reminder count is below 2, a count
                    // shared by both delays; the closing sentence is added when the incremented
                    // count returned is 2.
                    if (NoteUtils.getStoryReminderCount(App.getInstance()) < 2) {
                        String popupMessage = NoteUtils.incrementStoryReminderCount(App.getInstance()) == 2 ? "You will not see this text message from next time onwards." : "";
                        Toast.makeText(App.getInstance(), "You will be notified after 1 hour. " + popupMessage, Toast.LENGTH_LONG).show();
                    }

                } else if (storyDelay == 5) {
                    UoloLogger.info(TAG, "FIRE_EXACT_ALARM_2HR Fired");
                    // Two hours, 7200000 ms; otherwise the same as the one-hour branch.
                    Date fiveMinutesLater = new Date((new Date()).getTime() + 2 * 60 * 60 * 1000);
                    PeriodicJobsUtil.scheduleAlarm(context, fiveMinutesLater.getTime(), groupData);
                    if (NoteUtils.getStoryReminderCount(App.getInstance()) < 2) {
                        String popupMessage = NoteUtils.incrementStoryReminderCount(App.getInstance()) == 2 ? "You will not see this text message from next time onwards." : "";
                        Toast.makeText(App.getInstance(), "You will be notified after 2 hour." + popupMessage, Toast.LENGTH_LONG).show();
                    }

                } else if (storyDelay == 3) {
                    UoloLogger.info(TAG, "SET_EXACT_ALARM Fired");
                    AlarmEvent alarmEvent = new AlarmEvent(3);
                        // The payload reads indexes 0, 1, 2, 3 and 5, so the data array needs at
                        // least six entries here.
                        FeedEvent obj = new FeedEvent(1);
                        obj.setTitle(groupData[0]);
                        obj.setSummary(groupData[1]);
                        obj.setActionUrl(groupData[2]);
                        obj.setImageUrl(groupData[3]);
                        obj.setFooter(groupData[5]);
                        alarmEvent.setPayload(obj);
                        postAlarmEvent(alarmEvent,context);
                }
            } else if (requestId == 0) {
                UoloLogger.debug(TAG, "got alarm for new notes...");
                // This type 1 event goes through postAlarmEvent, so the socket client is
                // reinitialized before it receives the event.
                postAlarmEvent(new AlarmEvent(1),context);
                // Own notes still unsent one to two hours after composing raise the "message not
                // delivered" warning.
                context.sendBroadcast(new Intent(context, ShowNotificationForMsgNotSent.class));

            } else if (requestId == 1) {
                UoloLogger.info(TAG, "onReceive code:" + requestId);
                if(context!=null) {
                    // Sends type 2 straight to the current client instance, without the
                    // reinitialize and delay of postAlarmEvent.
                    UoloWebSocketClient.getInstance((Application)
                            (context.getApplicationContext())).
                            onAlarmEvent(new AlarmEvent(2));
                }

            } else if(requestId == 2){
                UoloLogger.info(TAG, "onReceive code:" + requestId);
                // Zeroes "DownloadCnt" and "UploadCnt" in "app_pref"; commit writes synchronously,
                // so the values are stored before onReceive returns.
                android.content.SharedPreferences.Editor prefsEditor = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit();
                prefsEditor.putInt("DownloadCnt", 0);
                prefsEditor.putInt("UploadCnt", 0);
                prefsEditor.commit();
                UoloLogger.info(TAG,"upload count :: upload count set to 0");

            }
            else if ((requestId == 3)) {
                // Like story delay 3, but it reads only indexes 0 to 3, so four entries suffice
                // and no footer is set.
                UoloLogger.info(TAG, "SET_EXACT_ALARM Fired");
                AlarmEvent alarmEvent = new AlarmEvent(3);
                String[] groupData = intent.getStringArrayExtra("data");
                FeedEvent obj = new FeedEvent(1);
                obj.setTitle(groupData[0]);
                obj.setSummary(groupData[1]);
                obj.setActionUrl(groupData[2]);
                obj.setImageUrl(groupData[3]);
                UoloLogger.info(TAG," "+groupData[0]+"-"+groupData[1]+"-"+groupData[2]+"-"+groupData[3]);
                alarmEvent.setPayload(obj);
                postAlarmEvent(alarmEvent,context);

            } else {

                // Other request codes are only logged.
                UoloLogger.info(TAG, "onReceive code:" + requestId);
                UoloLogger.info(TAG, "Others in AlarmBroadcastReceiver " + requestId);


            }




    }

    /**
     * Reinitializes the socket client on the caller's thread, then hands the event to the current
     * instance 500 ms later on a single scheduler thread.
     */
    private void postAlarmEvent(final AlarmEvent event, final Context context){
        // Reinitialize the socket client, then post the event after a short delay.
        UoloWebSocketClient.reinitialize((Application)context.getApplicationContext());
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onAlarmEvent(event);
                UoloLogger.info(TAG, "Alarm Event Posted");
            }
        }, 500, TimeUnit.MILLISECONDS);
        // shutdown still lets the already scheduled task run, and then the thread ends, so each
        // call leaves no executor behind.
        scheduler.shutdown();


    }


}
