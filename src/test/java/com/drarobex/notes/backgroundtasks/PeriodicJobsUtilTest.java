/*
 * Checks both ways the periodic sync is scheduled after sign-in: the repeating alarms and the sync
 * adapter of the app's account. One test fires the first alarm's pending intent and then runs
 * SyncAdapter directly. After each step, a note sent from another signed-in device must reach the
 * local notes. The other test sends a web socket request and checks that the sign-out that follows
 * removes the alarms and the account.
 */
package com.drarobex.notes.backgroundtasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.backgrounsync.SyncAdapter;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.services.UoloWebSocketClientTest;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** E3: the periodic sync, by repeating alarm and by the sync adapter of the app's account. */
public class PeriodicJobsUtilTest extends AppTest {

    /**
     * The sync authority the account's settings are read under. The first test also resolves a
     * content provider for it.
     */
    private static final String AUTHORITY = "com.drarobex.notes.backgrounsync";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * The alarm receiver hands its event to the socket client 500 ms later from its own thread:
     * it goes to this test's app, not the next one's.
     */
    @After
    public void letAlarmEventsArrive() throws InterruptedException {
        // 600 ms leaves 100 ms beyond the receiver's 500 ms delay.
        Thread.sleep(600);
    }

    private Account syncAccount() {
        Account[] accounts = AccountManager.get(app).getAccountsByType("com.drarobex.notes");
        // The first account of the app's type, or null once it has been removed.
        return accounts.length == 0 ? null : accounts[0];
    }

    private boolean hasNote(String title) {
        // Only the 50 most recent notes are searched.
        for (Note note : new NoteRepository(app).getRecentNotes(50)) {
            if (title.equals(note.title)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void alarmAndSyncAdapterFetchNewNotes() throws Exception {
        UoloWebSocketClientTest.signIn("9800000003", "priya123");

        // The alarm returned for 0 must repeat every 30 minutes (1 800 000 ms), and the one for 2
        // every 6 hours.
        ShadowAlarmManager.ScheduledAlarm sync = appAlarm(0);
        assertEquals(TimeUnit.MINUTES.toMillis(30), sync.getIntervalMs());
        assertEquals(TimeUnit.HOURS.toMillis(6), appAlarm(2).getIntervalMs());
        Account account = syncAccount();
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        // Periodic sync periods are in seconds, so 1800 matches the alarm's 30 minutes.
        assertEquals(1800L, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
        assertNotNull(app.getPackageManager().resolveContentProvider(AUTHORITY, 0));

        AnotherDevice rahul = AnotherDevice.login("rahul.verma", "rahul123");
        rahul.sendNote("20001", "Lunch", "Bring a lunch box");
        // Sending the alarm's PendingIntent delivers it as the alarm manager would when the alarm
        // fires.
        sync.operation.send();
        waitFor("the note of the alarm's sync", 30, () -> hasNote("Lunch"));

        rahul.sendNote("20001", "Library", "Return the books");
        // Runs the adapter's sync in place with no provider client, to fetch the note sent after
        // the alarm's sync.
        new SyncAdapter(app, true).onPerformSync(account, Bundle.EMPTY, AUTHORITY, null, new SyncResult());
        waitFor("the note of the sync adapter's sync", 30, () -> hasNote("Library"));
    }

    @Test
    public void logoutRemovesTheAlarmsAndTheSyncAccount() throws Exception {
        UoloWebSocketClientTest.signIn("9800000004", "vikram123");
        assertNotNull(appAlarm(0));

        UoloWebSocketClient.getInstance(app).onWebSocketRequest(new WebSocketRequestEvent(7, ""));

        // Sign-out is detected as an empty logged-in user id. The account is removed afterwards,
        // so that is waited for separately.
        waitFor("logout", 30, () -> "".equals(NoteUtils.getLoggedInUserId(app)));
        waitFor("the sync account removed", 10, () -> syncAccount() == null);
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(null, appAlarm(0));
        assertEquals(null, appAlarm(2));
        // Any alarms left must be one-shot, with no repeat interval.
        assertTrue(left.isEmpty() || left.stream().noneMatch(a -> a.getIntervalMs() > 0));
    }
}
