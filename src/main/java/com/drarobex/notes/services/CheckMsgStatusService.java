/*
 * Checks, on each start, whether any of the logged-in user's pending notes has stayed undelivered
 * for between one and two hours. For each such note it raises a high-priority warning notification
 * and marks the note so the warning is not raised again. Then, only when the current time of day
 * falls between 05:59 and 18:59, it schedules one web socket request built from
 * NoteUtils.gcmNewNotes. That request is delayed by 100 ms up to 20 minutes, depending on the last
 * digit of the user's mobile number. The service calls stopSelf at the end of every start, after
 * posting the delayed request to a Handler, and on API 26 and later it goes to the foreground as
 * soon as it is created.
 */
package com.drarobex.notes.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class CheckMsgStatusService extends Service {

    /**
     * Both repositories are built in onCreate from the application context, so they exist before
     * onStartCommand reads pending notes and the user record.
     */
    NoteRepository noteRepository;
    UserRepository userRepository;

    /**
     * Cached in a static field across every call in the process, so the "message_not_sent" channel
     * is registered with the notification manager only once; below API 26 it stays null.
     */
    private static NotificationChannel notificationChannel = null;


    /**
     * The service is start-only; returning null means clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * On API 26 and later the foreground notification is shown at once, which meets the platform
     * rule that a service started with startForegroundService must call startForeground soon
     * after.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        noteRepository = new NoteRepository(getApplicationContext());
        userRepository = new UserRepository(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification("Acme ", "Checking for message");
        }
    }

    /**
     * Static, so it takes its context from the App singleton and needs no running service
     * instance.
     */
    public static void showMessageNotDeliveredNotification(int mtype, String userID, String channelID) {
        Bundle args = new Bundle();
        args.putString("user_id", userID);
        args.putString("channel_id", channelID);
        // The id is the current time in milliseconds modulo Integer.MAX_VALUE, which fits a
        // non-negative int; for example 1,700,000,000,000 becomes 1,340,435,223. Warnings raised
        // in different milliseconds therefore get different ids and do not replace one another.
        int notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

        Intent resultIntent;
        if(mtype == 1){
            resultIntent = new Intent(App.getInstance(), NoteListActivity.class);
        }else {
            resultIntent = new Intent(App.getInstance(), NoteListActivity.class);
        }
        // Every warning builds the same intent with request code 0, so all warnings share one
        // PendingIntent; FLAG_IMMUTABLE keeps others from altering it.
        PendingIntent resultPendingIntent =  PendingIntent.getActivity(App.getInstance(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = "message_not_sent";


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getInstance(), channelId)
                .setSmallIcon(R.drawable.ic_app_illustration_warning)
                .setContentTitle("Sunrise Academy - Your message was not delivered")
                .setContentText("Restart the app and check internet connectivity.")
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(resultPendingIntent)
                .setColor(Color.RED)
                .setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = mBuilder.build();
        // DEFAULT_LIGHTS is added to the already built notification, so the light default applies
        // on versions that read per-notification defaults.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        UoloLogger.info("ShowNotificationForMsgNotSent", "Showing Notificaiton " + notificationId);

        // On API 26 and later a notification posted to a channel that does not exist is not shown,
        // so the channel is created here before notify. Building earlier only needs the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(notificationChannel == null ) {
                notificationChannel = new NotificationChannel(channelId, "Message not delivered", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Message not delivered");
                notificationChannel.enableVibration(true);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }


        mNotificationManager.notify(notificationId, notification);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        UoloLogger.debug("CheckMsgStatusService", "fetch msg Service is running");


        // For a logged-out user (null or empty id) nothing is checked, but the service still
        // reaches stopSelf below.
        if(NoteUtils.getLoggedInUserId(CheckMsgStatusService.this) != null && !NoteUtils.getLoggedInUserId(CheckMsgStatusService.this).isEmpty()) {

            String userId = NoteUtils.getLoggedInUserId(CheckMsgStatusService.this);


            List<Note> notes = noteRepository.getPendingNotes();
            if (notes != null) {
                for (Note note : notes) {
                    // Only notes not yet warned about whose schedulestate is 0 qualify.
                    if (!note.isNotify && note.schedulestate == 0) {
                        // local_id is read as the send time in epoch milliseconds; a non-numeric
                        // id throws NumberFormatException. Both bounds are exclusive: 3,600,000
                        // and 7,200,000 ms. A note sent 90 minutes ago (5,400,000 ms) is warned
                        // about, while one sent 30 minutes or 3 hours ago is not.
                        long timeDifference = System.currentTimeMillis() - Long.parseLong(note.local_id);

                        // check if the (currentTime - timeSent) is between 1-2 hours
                        if (timeDifference > (60 * 60 * 1000) && timeDifference < (120 * 60 * 1000)) {
                            showMessageNotDeliveredNotification(note.mtype, note.composer_id, note.channel_id);
                            // Recording the flag feeds the isNotify test above, so a later run
                            // skips this note.
                            noteRepository.updateNotifyFlag(note, true);
                        }
                    }
                }
            }


            Date currentTime;
            Calendar cal = null;

            User user = null;
            if (userId != null && !userId.isEmpty()) {
                user = userRepository.getUserById(userId);
            }
            // mobile1 is preferred; when it is null or empty, mobile2 is taken as is, which may
            // itself be null or empty. Without a user record, mobile stays "".
            String mobile = "";
            if (user != null) {
                if (user.mobile1 != null && !user.mobile1.isEmpty()) {
                    mobile = user.mobile1;
                } else {
                    mobile = user.mobile2;
                }
            }

            String last_digit = "";
            // Only the final character is kept, for example "9876543210" gives "0". A null or
            // empty number leaves "", which falls through to the 20-minute branch.
            if (mobile != null && !mobile.isEmpty()) {
                last_digit = mobile.substring(mobile.length() - 1);
            }
            // Set default time as 5:59am, tomorrow
            currentTime = new Date();
            cal = Calendar.getInstance();
            Calendar current = Calendar.getInstance();
            current.setTime(currentTime);

            cal.setTime(currentTime);
            cal.set(Calendar.HOUR_OF_DAY, 5);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 00);
            cal.add(Calendar.DATE, 1);  //this line has been used to explicitly add 1 day

            Date beginTime = new Date();
            Calendar begin = Calendar.getInstance();

            Calendar beginCal = Calendar.getInstance();
            beginCal.setTime(beginTime);

            begin.setTime(beginTime);
            // begin is the window's upper bound: tomorrow at 18:59:00.
            begin.set(Calendar.HOUR_OF_DAY, 18);
            begin.set(Calendar.MINUTE, 59);
            begin.set(Calendar.SECOND, 00);
            begin.add(Calendar.DATE, 1);


            Date endTime = new Date();
            Calendar end = Calendar.getInstance();

            //now add one day for checking
            Calendar cur = Calendar.getInstance();
            cur.setTime(endTime);
            // endTime is now plus one day, so comparing it with tomorrow's 05:59 and 18:59 tests
            // today's time of day. At 10:30, endTime is tomorrow 10:30, inside the window. At
            // 20:00 it is tomorrow 20:00, past 18:59, so no request is scheduled.
            cur.add(Calendar.DATE, 1);

            endTime = cur.getTime();

            // Both comparisons are strict, and the bounds keep the current milliseconds because
            // only hour, minute and second were set.
            boolean  afterBeginTime =  endTime.after(cal.getTime());
            boolean   beforeEndTime = endTime.before(begin.getTime());

            if(afterBeginTime && beforeEndTime){

                // Delay the server call depending on the last digit of the mobile number
                if (last_digit.equalsIgnoreCase("0") || last_digit.equalsIgnoreCase("1")) {// call server almost immediately

                    // The digits map to delays of 100 ms (0, 1), 300,000 ms (2, 3), 600,000 ms (4,
                    // 5), 900,000 ms (6, 7) and 1,200,000 ms for anything else, including 8, 9, a
                    // non-digit or "". Each Handler is created on the thread running
                    // onStartCommand, the main thread, so the request runs there.
                    UoloLogger.debug("-----------------Get Notes call------------", "first");
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // All five branches send the same request; only the delay differs.
                            UoloWebSocketClient.getInstance(CheckMsgStatusService.this.getApplication()).onWebSocketRequest((new WebSocketRequestEvent(5, "", NoteUtils.gcmNewNotes)));
                        }
                    }, 100);


                } else if (last_digit.equalsIgnoreCase("2") || last_digit.equalsIgnoreCase("3")) {  /// after 5 minutes call server

                    UoloLogger.debug("-----------------Get Notes call------------", "second");
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            UoloWebSocketClient.getInstance(CheckMsgStatusService.this.getApplication()).onWebSocketRequest((new WebSocketRequestEvent(5, "", NoteUtils.gcmNewNotes)));
                        }
                    }, 300000);



                } else if (last_digit.equalsIgnoreCase("4") || last_digit.equalsIgnoreCase("5")) {  /// after 10 minutes call server

                    UoloLogger.debug("-----------------Get Notes call------------", "third");
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            UoloWebSocketClient.getInstance(CheckMsgStatusService.this.getApplication()).onWebSocketRequest((new WebSocketRequestEvent(5, "", NoteUtils.gcmNewNotes)));
                        }
                    }, 600000);



                } else if (last_digit.equalsIgnoreCase("6") || last_digit.equalsIgnoreCase("7")) {  /// after 15 minutes call server

                    UoloLogger.debug("-----------------Get Notes call------------", "four");
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            UoloWebSocketClient.getInstance(CheckMsgStatusService.this.getApplication()).onWebSocketRequest((new WebSocketRequestEvent(5, "", NoteUtils.gcmNewNotes)));
                        }
                    }, 900000);


                } else {///after 20 minutes call server

                    UoloLogger.debug("-----------------Get Notes call------------", "five");
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            UoloWebSocketClient.getInstance(CheckMsgStatusService.this.getApplication()).onWebSocketRequest((new WebSocketRequestEvent(5, "", NoteUtils.gcmNewNotes)));
                        }
                    }, 1200000);



                }


            }
        }
        // Runs on every start, right after any request is posted; the posted runnable stays queued
        // on the main looper.
        stopSelf();


        // Returns the base Service class's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Below API 26 the channel id stays "" and is ignored. The title is used only as ticker text,
     * and the notification id comes from Random.nextInt.
     */
    public void showForegroundNotification(String contentTitle, String contentText) {

        String NOTIFICATION_CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createMessageChannel("my_service", "My Background Service");
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        builder.setTicker(contentTitle);

        builder.setContentText(contentText);

        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(Notification.PRIORITY_LOW);
        Notification notification = builder.build();

        Random random = new Random();
        int m = random.nextInt();

        startForeground(m, notification);
    }

    /**
     * The channel is created with IMPORTANCE_NONE. Re-creating a channel with an existing id does
     * not change its importance. The id passed in is returned so the caller can hand it straight
     * to the builder.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createMessageChannel(String channelId,
                                        String channelName) {
        NotificationChannel notificationChannel;
        notificationChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        assert mgr != null;
        mgr.createNotificationChannel(notificationChannel);
        return channelId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }
}
