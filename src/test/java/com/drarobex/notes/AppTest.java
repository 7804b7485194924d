package com.drarobex.notes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.drarobex.notes.commons.database.Data.DatabaseHelper;
import com.drarobex.notes.services.AlarmBroadcastReceiver;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.utils.FTUEPrefUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandIn;

/**
 * Base of the tests that run the app (its App, database and screens) against the stand-in
 * server, which each test class starts afresh from stubs/server/school.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static StandIn server;

    @BeforeClass
    public static void startServer() {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A finished test's background threads may still build a socket client over their own (old)
     * Application after its end: each test starts without one, and with the providers a device
     * creates with the process (AppProcess.start). The device's user has seen the main screen's
     * first-use hints: a hint is a message (snackbar) that a later screen's message would wait
     * behind, and Material's SnackbarManager holds a waiting message only weakly, so that a garbage
     * collection can drop it unseen.
     */
    @Before
    public void startProcess() {
        UoloWebSocketClient.destroyInstance();
        AppProcess.start();
        FTUEPrefUtils hints = FTUEPrefUtils.init(RuntimeEnvironment.getApplication());
        hints.putBoolean("community_hint", false);
        hints.putBoolean("fuze_hint", false);
    }

    /**
     * Each test starts as a new process would: without the static state of the test before (see
     * AppProcess) and from a new database (ORMLite keeps its helper in a static field).
     */
    @After
    public void endProcess() {
        AppProcess.end();
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).close();
        OpenHelperManager.setHelper(null);
    }

    /** The app's alarm (AlarmBroadcastReceiver's) of the given request code, or null. */
    public static ShadowAlarmManager.ScheduledAlarm appAlarm(int requestCode) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmBroadcastReceiver.class.getName())
                    && shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    /** Runs what the main thread has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread's queue, moving its clock on with the real one, until the condition
     * holds while the app's network threads talk to the stand-in; fails after about the given
     * seconds.
     */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < seconds * 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
