/*
 * Drives the reminder and undelivered-note alarms end to end under Robolectric: a test signs a
 * parent in, moves the device clock with clockAt, fires the app's alarms through fireAlarm and
 * then reads the notifications the handlers posted. Snooze and close buttons are pressed with run,
 * which starts the deletion service from the notification's saved intent. clockAt changes the
 * JVM-wide default time zone, so restore must put it back after each test.
 */
package com.drarobex.notes.localNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drarobex.notes.AppTest;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.services.AlarmBroadcastReceiver;
import com.drarobex.notes.services.CheckMsgStatusService;
import com.drarobex.notes.services.UoloWebSocketClientTest;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * E4: the unread-note reminders of the school's settings (end of day at 18:30, snoozes of 1, 2
 * and 4 hours) and the warning for a note that was never delivered.
 */
public class LocalNotificationAlarmHandlerTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads what was posted to the NotificationManager without a real status bar.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Captured when the test instance is built, before any clockAt call, so restore can put it
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * The alarm receiver hands its event to the socket client 500 ms later from its own thread:
     * it goes to this test's app, not the next one's.
     */
    @After
    public void restore() throws InterruptedException {
        // clockAt changes the default zone for the whole JVM, so later tests would otherwise
        // inherit the shifted clock.
        TimeZone.setDefault(zone);
        Thread.sleep(600);
    }

    /** Puts the device's clock at the given time of day (its time zone, as a traveller would). */
    private static void clockAt(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Offset in minutes that turns the current UTC time into the wanted time; for 18:30 wanted
        // and 10:00 UTC it is 1110 - 600 = 510.
        int minutes = hour * 60 + minute - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        // Folds the offset into -720..719 so it is a valid zone offset; for 01:00 wanted at 23:00
        // UTC, -1320 becomes (-1320 + 2160) % 1440 - 720 = 120, two hours ahead rather than
        // twenty-two behind.
        minutes = ((minutes % 1440) + 1440 + 720) % 1440 - 720;
        TimeZone.setDefault(new SimpleTimeZone((int) TimeUnit.MINUTES.toMillis(minutes), "Device"));
    }

    /** Fires one of the app's repeating alarms as AlarmManager would. */
    private void fireAlarm(int requestCode) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Both the request code and the target receiver must match, so PendingIntents that
            // share a code with other components are not fired; if none match, nothing is sent and
            // the test fails on its later assertions.
            if (shadowOf(alarm.operation).getRequestCode() == requestCode
                    && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmBroadcastReceiver.class.getName())) {
                alarm.operation.send();
            }
        }
        // Lets the main looper run the work the broadcast posted before the test inspects
        // notifications.
        idle();
    }

    /** Runs the service a notification's PendingIntent starts, as the system would. */
    private static void run(PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        // Builds the service with the saved intent and delivers one start command (flags 0, start
        // id 1), as the system would.
        Robolectric.buildService(NewNoteNotifDeleteHandler.class, intent).create().startCommand(0, 1);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null", so a wrong notification fails the
        // assertion instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void snoozedReminderComesBackAfterItsDelay() throws Exception {
        UoloWebSocketClientTest.signIn("9800000003", "priya123");
        int unread = new NoteRepository(app).getUnreadCount();
        // With no unread notes there would be nothing to remind about, so the rest of the test
        // would prove nothing.
        assertTrue(unread > 0);

        // 18:30 is the end-of-day reminder time, so request code 2 posts the reminder with id 13.
        clockAt(18, 30);
        fireAlarm(2);
        Notification endOfDay = notifications.getNotification(13);
        assertEquals("Check today's notes from school", text(endOfDay, Notification.EXTRA_TITLE));

        // the "1HR" button of the end-of-day reminder
        run(PendingIntent.getService(app, 95, new Intent(app, NewNoteNotifDeleteHandler.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        // Pressing the snooze button removes the end-of-day reminder.
        assertNull(notifications.getNotification(13));
        fireAlarm(2);
        // Fired again at once, before the snooze delay has passed, the alarm posts nothing under
        // id 2.
        assertNull(notifications.getNotification(2));

        // an hour later
        clockAt(19, 30);
        SharedPreferences prefs = NoteUtils.getPrefs(app);
        // Moving the stored last run back by one hour (from 0 if none is stored) makes the handler
        // see an hour elapsed, matching the clock move.
        prefs.edit().putLong("last_executed", prefs.getLong("last_executed", 0) - TimeUnit.HOURS.toMillis(1)).commit();
        fireAlarm(2);
        Notification reminder = notifications.getNotification(2);
        assertEquals("You have unread notes from school", text(reminder, Notification.EXTRA_TITLE));
        // The text carries the unread count read at the start, so it checks that the count reaches
        // the reminder.
        assertEquals("You have " + unread + " unread messages", text(reminder, Notification.EXTRA_TEXT));
        assertEquals("close", reminder.actions[0].title.toString());
        assertEquals("1HR", reminder.actions[1].title.toString());

        run(reminder.actions[0].actionIntent);
        // The first action, close, removes the reminder.
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void noteNotDeliveredForAnHourRaisesTheWarningOnce() throws Exception {
        UoloWebSocketClientTest.signIn("9800000002", "rahul123");
        // a note composed 90 minutes ago that the server never acknowledged
        Note note = new Note();
        // The id is a millisecond timestamp 90 minutes in the past; at a clock of 1,000,000,000 ms
        // it would be "994600000", which makes the note look overdue.
        note.id = note.local_id = String.valueOf(new Date().getTime() - TimeUnit.MINUTES.toMillis(90));
        note.composer_id = "10002";
        note.channel_id = "20001";
        note.mtype = 1;
        note.message = "Sports day moved to Friday";
        // A draft state means the server never acknowledged the note.
        note.state = Note.STATE_DRAFT;
        new NoteRepository(app).insertNote(note);

        // Two checks prove the warning is not raised again on the second pass.
        for (int check = 0; check < 2; check++) {
            fireAlarm(0);
            Intent started;
            // getNextStartedService consumes the queue, so each started service is seen once; only
            // the status-check service is run and the others are dropped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(CheckMsgStatusService.class.getName())) {
                    Robolectric.buildService(CheckMsgStatusService.class, started).create().startCommand(0, 1);
                }
            }
        }

        long warnings = notifications.getAllNotifications().stream()
                .filter(n -> "Sunrise Academy - Your message was not delivered".equals(text(n, Notification.EXTRA_TITLE))).count();
        // Exactly one warning across both checks, since the note's notify flag is set after the
        // first.
        assertEquals(1, warnings);
        assertTrue(new NoteRepository(app).getNoteById(note.id).isNotify);
    }
}
