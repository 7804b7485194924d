/*
 * Background job that warns about notes still pending between one and two hours after they were
 * created. onHandleWork loads the pending notes and skips any already flagged as notified. It
 * derives each remaining note's age from its local id, and for ages inside the window it shows a
 * high-priority notification and sets the note's notify flag, so each note is warned once.
 * showNotDeliveredNotification is static, builds its notification from the application instance,
 * and creates the notification channel once per process on Android 8 and later.
 */
package com.drarobex.notes.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import java.util.List;

public class CheckMsgNotDeliveredJobIntentService extends JobIntentService {
    private NoteRepository noteRepository;
    /**
     * Static, so the channel is created at most once per process and later calls skip creation.
     */
    private static NotificationChannel messageNotSentChannel;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, before any work is handled.
        noteRepository = new NoteRepository(getApplicationContext());

    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {


        // A null result means there is nothing to check.
        List<Note> notes = noteRepository.getPendingNotes();
        if (notes != null) {
            for (Note note : notes) {

                /* Notify only once per note, for notes still pending between 1 and 2 hours after creation. */
                if (!note.isNotify) {
                    // local id holds the creation time in milliseconds
                    long noteLocalId = Long.parseLong(note.local_id);
                    // A local id that is not numeric makes Long.parseLong throw
                    // NumberFormatException out of onHandleWork.
                    long currentTime = System.currentTimeMillis();
                    // Example: local id 1000000 read at 5000000 gives 4000000 ms, inside the
                    // window, so it is notified. Past 7200000 ms a note is skipped, and later runs
                    // skip it too because its age only grows.
                    long mMessageSentPendingForTime = currentTime - noteLocalId;

                    /* 1 hr = 3600000 ms */
                     if (mMessageSentPendingForTime > (3600000) && mMessageSentPendingForTime < 7200000) {

                        showNotDeliveredNotification(note.mtype, note.composer_id, note.channel_id);
                        // The flag is written only after the notification is shown.
                        noteRepository.updateNotifyFlag(note, true);
                    }
                }
            }
        }


    }

    public static void showNotDeliveredNotification(int mtype, String userId, String channelId) {
        Bundle groupingExtras = new Bundle();
        groupingExtras.putString("user_id", userId);
        groupingExtras.putString("channel_id", channelId);

        // The id comes from the clock, so each warning gets its own notification rather than
        // replacing the last; the modulo keeps the value non-negative and within int range before
        // the cast.
        int notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        Intent notificationIntent;

        if(mtype==1){
             notificationIntent = new Intent(App.getInstance(), NoteListActivity.class);
        } else {
           notificationIntent = new Intent(App.getInstance(), NoteListActivity.class);
        }


        // Request code 0 with FLAG_UPDATE_CURRENT makes every warning share one PendingIntent,
        // which is refreshed on each call.
        PendingIntent intent = PendingIntent.getActivity(App.getInstance(), 0, notificationIntent,

                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id "message_not_sent" matches the channel created below.
        NotificationCompat.Builder modeBuilder = new NotificationCompat.Builder(App.getInstance(), "message_not_sent")
                .setSmallIcon(R.drawable.ic_app_illustration_warning)
                .setContentTitle("Uolo Notes - Your message was not delivered")
                .setContentText("Restart the app and check internet connectivity.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(intent)
                .setColor(Color.RED)
                .setAutoCancel(true);


        NotificationManager mNotificationManager =
                (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = modeBuilder.build();
        // Adds the device's default light pattern to the built notification.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        UoloLogger.info("ShowNotificationForMsgNotSent", "Showing Notificaiton " + notificationId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && messageNotSentChannel == null) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_HIGH;
            messageNotSentChannel = new NotificationChannel("message_not_sent", "Message not delivered", importance);
            messageNotSentChannel.setDescription("Message not delivered");
            messageNotSentChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(messageNotSentChannel);
        }
        // The notification is posted only after the channel exists, which Android 8 and later need
        // for it to appear.
        mNotificationManager.notify(notificationId, notification);

    }
}
