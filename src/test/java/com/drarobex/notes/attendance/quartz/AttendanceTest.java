/*
 * Runs teacher attendance end to end under Robolectric. Each test signs in with SignIn, opens
 * attendance from the note list's menu, and follows the login and sync screens to the class list.
 * It then checks the screens, the dialogs, the attendance tables and the scheduled alarms.
 * Robolectric only records the screens an activity starts, so the helpers take each recorded
 * intent and build the next activity from it by hand. An absentee row that has a stored server id
 * is what the tests treat as uploaded.
 */
package com.drarobex.notes.attendance.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.quartz.attendance.attendancelist.AttendanceListActivity;
import com.drarobex.notes.attendance.quartz.attendance.classlist.ClassListActivity;
import com.drarobex.notes.attendance.quartz.attendance.studentlist.StudentListActivity;
import com.drarobex.notes.attendance.quartz.common.CommonConstants;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Teacher attendance (jobs I1-I3) from the main screen's menu, against the stand-in. */
public class AttendanceTest extends AppTest {

    /**
     * The one Robolectric application that every helper uses for preferences, system services and
     * recorded intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void teacherSignsInToAttendanceAndSyncsTheSchool() throws Exception {
        // Opening the class list runs the whole sync first, so the list already holds the groups
        // that sync brought.
        ClassListActivity classes = openClassList(signIn("9800000002", "rahul123"));
        List<String> texts = texts(classes.findViewById(R.id.class_recyclerview));
        // texts flattens every TextView under the recycler view, so each class name and each count
        // label is a separate entry. The printed list is the failure message.
        assertTrue(texts.toString(), texts.contains("Class 5A") && texts.contains("Class 6B") && texts.contains("Staff"));
        assertTrue(texts.toString(), texts.contains("Students : 1") && texts.contains("Employees : 2"));
        assertEquals("1", db().getSettingValue("SYS_SETT"));
    }

    @Test
    public void aSettingIsStoredAsGivenWithItsApostrophe() {
        // The same key is written twice, so the read-back shows that the second call replaces the
        // value and keeps the single quote exactly as given.
        db().checkAndInsertSetting(CommonConstants.PEOPLE_SYNC_TS, "Mon 7 O'Clock");
        db().checkAndInsertSetting(CommonConstants.PEOPLE_SYNC_TS, "Tue 8 O'Clock");
        assertEquals("Tue 8 O'Clock", db().getSettingValue(CommonConstants.PEOPLE_SYNC_TS));
    }

    @Test
    public void theStaffListKeepsEachValueInItsOwnField() throws Exception {
        openClassList(signIn("9800000002", "rahul123"));
        String staff = null;
        // The staff group is the class whose gtype is "5". If several match, the last one wins; if
        // none matches, staff stays null.
        for (HashMap<String, String> c : db().getClasses()) {
            if ("5".equals(c.get("gtype"))) {
                staff = c.get("classid");
            }
        }
        String today = KonnectEzUtil.getDate();
        // Asks for every person ("all") of that group for today with type "E", and exactly two
        // rows are expected.
        List<HashMap<String, String>> rows = db().queryAttendanceReport("all", today, staff, "E");
        assertEquals(2, rows.size());
        for (HashMap<String, String> row : rows) {
            // the staff query selects no picture, and the date is that of the person's attendance
            assertEquals("", row.get("imagelocalpath"));
            // A person whose inoutcount is "0" has no attendance today, so cdate must be null.
            // Everyone else must carry today's date.
            assertEquals("0".equals(row.get("inoutcount")) ? null : today, row.get("cdate"));
        }
    }

    @Test
    public void teacherMarksAnAbsenteeAndItIsUploaded() throws Exception {
        markAbsent(openClassList(signIn("9800000002", "rahul123")), "Class 5A");
        // Done means exactly one absentee row for person 50005 has a server id and no attendance
        // is left unsynced. 30 is the limit passed to waitFor.
        waitFor("the absentee uploaded", 30, () -> serverIds("50005").size() == 1 && db().countUnsyncedAttendance() == 0);
    }

    @Test
    public void aTeacherWithoutTheModuleIsRefused() throws Exception {
        signIn("9800000001", "asha123");
        // The extras copy what the menu path sends: the logged-in user id and the current auth
        // token.
        Intent login = new Intent(app, LoginActivity.class)
                .putExtra("KEYUSERID_USERID", NoteUtils.getLoggedInUserId(app))
                .putExtra("KEYUSERID_KEY_AUTH_TOKEN", NoteUtils.getToken(app));
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        // The refusal shows as "User not allowed" in a dialog. The token preference must then be
        // emptied as well.
        waitFor("the refusal", 20, () -> dialogTexts().contains("User not allowed"));
        assertEquals("", app.getSharedPreferences("UserDetails", 0).getString("token", ""));
    }

    @Test
    public void theNextSyncReplacesTheMonthsAttendanceInsteadOfAddingToIt() throws Exception {
        NoteListActivity main = signIn("9800000002", "rahul123");
        markAbsent(openClassList(main), "Class 6B");
        waitFor("the absentee uploaded", 30, () -> serverIds("50006").size() == 1 && db().countUnsyncedAttendance() == 0);
        String serverId = serverIds("50006").get(0);
        // Opening the class list again runs another sync. The absentee must still be one row with
        // the same server id, not a second copy.
        openClassList(main);
        assertEquals(1, serverIds("50006").size());
        assertEquals(serverId, serverIds("50006").get(0));
    }

    @Test
    public void theBackgroundSyncRenewsTheTokenAndUploadsWhatWasMarkedMeanwhile() throws Exception {
        NoteListActivity main = signIn("9800000002", "rahul123");
        // The first class list is thrown away; only the screen from the second sync is kept for
        // marking.
        openClassList(main);
        ClassListActivity classes = openClassList(main);
        // the second master sync found the operation window and set the repeating alarm
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean repeating = false;
        // Counts an alarm only if it repeats every 300 000 ms (five minutes) and its pending
        // intent targets RegularThreadRunnerReciever. Other alarms of the app are ignored.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            repeating |= alarm.getIntervalMs() == 300_000L && RegularThreadRunnerReciever.class.getName()
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(repeating);
        // as after a refused token: no request runs until the token is renewed
        GlobalParameters.setThreadStarted(false);
        // The token is read before the run so the last assertion can check that the receiver
        // replaced it.
        String token = app.getSharedPreferences("UserDetails", 0).getString("token", "");
        markAbsent(classes, "Staff");
        // Exactly one unsynced row shows the mark stayed on the device while requests were held.
        assertEquals(1, db().countUnsyncedAttendance());
        // The receiver is called directly instead of waiting for the alarm to fire.
        new RegularThreadRunnerReciever().onReceive(app, new Intent(app, RegularThreadRunnerReciever.class));
        waitFor("the absentee uploaded", 30, () -> serverIds("10001").size() == 1 && db().countUnsyncedAttendance() == 0);
        assertTrue(!token.equals(app.getSharedPreferences("UserDetails", 0).getString("token", "")));
    }

    @Test
    public void aTokenTheServerNoLongerRenewsSignsTheTeacherOut() throws Exception {
        NoteListActivity main = signIn("9800000002", "rahul123");
        openClassList(main);
        openClassList(main);
        // An unknown token is written with commit, so the renewal the receiver tries next uses it
        // at once.
        app.getSharedPreferences("UserDetails", 0).edit().putString("token", "forgotten").commit();
        GlobalParameters.setThreadStarted(false);
        new RegularThreadRunnerReciever().onReceive(app, new Intent(app, RegularThreadRunnerReciever.class));
        // the login screen is started right after the user is cleared, from the same thread
        waitFor("the sign-out", 20, () -> "".equals(app.getSharedPreferences("UserDetails", 0).getString("user_id", null))
                && shadowOf(app).peekNextStartedActivity() != null);
        // Takes the queued intent that the wait already saw with peekNextStartedActivity.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Signing out must also empty the attendance classes.
        assertTrue(db().getClasses().isEmpty());
    }

    // ------------------------------------------------------------------ the screens as a teacher goes

    private NoteListActivity signIn(String user, String password) throws Exception {
        // setup runs the note list's create, start and resume with the signed-in intent that
        // SignIn.as returns.
        Intent main = SignIn.as(user, password);
        return Robolectric.buildActivity(NoteListActivity.class, main).setup().get();
    }

    /** Attendance from the main screen's menu: sign-in, sync, and on to the class list. */
    private ClassListActivity openClassList(NoteListActivity screen) throws Exception {
        // Builds the options menu into a RoboMenu and selects the item titled Attendance, as a tap
        // in the action bar would.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(item(menu, "Attendance"));
        Intent login = next(screen, LoginActivity.class);
        // The login screen must receive the app's current auth token under the auth token extra.
        assertEquals(NoteUtils.getToken(app), login.getStringExtra("KEYUSERID_KEY_AUTH_TOKEN"));
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Intent settings = next(loginActivity, CommonSettingsActivity.class);
        CommonSettingsActivity sync = Robolectric.buildActivity(CommonSettingsActivity.class, settings).setup().get();
        // The sync screen reports its result in a dialog. It is given the longest limit here, 60,
        // because it covers the whole sync.
        waitFor("the sync report", 60, () -> dialogTexts().contains("Data sync successful"));
        // Every dialog is dismissed, so later dialogTexts calls, which only read showing dialogs,
        // see only new ones.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        // Pressing back on the sync screen is what leads on to the class list.
        sync.onBackPressed();
        Intent list = next(sync, ClassListActivity.class);
        ClassListActivity classes = Robolectric.buildActivity(ClassListActivity.class, list).setup().get();
        idle();
        return classes;
    }

    /** Marks the first person of a class absent with "submit and send". */
    private void markAbsent(ClassListActivity classes, String className) throws Exception {
        RecyclerView classRows = classes.findViewById(R.id.class_recyclerview);
        // Clicks every row whose texts include the class name. Only rows laid out as children are
        // searched, so the class has to be on screen.
        for (int i = 0; i < classRows.getChildCount(); i++) {
            if (texts(classRows.getChildAt(i)).contains(className)) {
                classRows.getChildAt(i).performClick();
            }
        }
        Intent studentsIntent = next(classes, StudentListActivity.class);
        StudentListActivity students = Robolectric.buildActivity(StudentListActivity.class, studentsIntent).setup().get();
        idle();
        RecyclerView rows = students.findViewById(R.id.student_recyclerview);
        // Clicking the first student row marks that person, and the absentee screen must then
        // count exactly one.
        rows.getChildAt(0).performClick();
        students.findViewById(R.id.submit_and_send_attendance_button).performClick();
        Intent confirm = next(students, AttendanceListActivity.class);
        AttendanceListActivity absentees = Robolectric.buildActivity(AttendanceListActivity.class, confirm).setup().get();
        assertTrue(texts(absentees.getWindow().getDecorView()).contains("Absentees : 1"));
        absentees.findViewById(R.id.submit_attendance_list_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(absentees).getResultCode());
        // Robolectric does not pass results between activities, so the absentee screen's result is
        // handed to the student list by hand, keyed to the intent that started it.
        shadowOf(students).receiveResult(confirm, Activity.RESULT_OK, shadowOf(absentees).getResultIntent());
        // Saving counts as done when there is either an unsynced row under "40" or any absentee
        // with a server id, because the upload may already have finished.
        waitFor("the absentee saved", 20, () -> db().getUnsyncedAttendance("40").size() + serverIds(null).size() > 0);
    }

    // ------------------------------------------------------------------ helpers

    private KonnectMeDataBase db() {
        return new KonnectMeDataBase(app);
    }

    /** Server ids of the absentees (of one person, or all) stored on this device. */
    private List<String> serverIds(String peopleId) {
        List<String> ids = new ArrayList<>();
        // Reads kmeattendance directly: absent rows with a server id. A null peopleId counts them
        // all; otherwise only that person's rows count. For example, after one upload
        // serverIds("50006") has one entry.
        try (Cursor c = db().getReadableDatabase().rawQuery(
                "select serverid, peopleid from kmeattendance where status = 'A' and serverid is not null", null)) {
            while (c.moveToNext()) {
                if (peopleId == null || peopleId.equals(c.getString(1))) {
                    ids.add(c.getString(0));
                }
            }
        }
        return ids;
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Menu titles are CharSequences, so contentEquals compares them with the String. A
            // title that is not found fails the test.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The next activity the given one starts of that class (others it started are skipped). */
    private static Intent next(Activity from, Class<?> type) throws Exception {
        // A one-slot array lets the lambda pass the match out, since a lambda can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), 30, () -> {
            Intent i;
            // Each poll drains the activity's queue of started intents. Intents of other classes,
            // or without a component, are dropped for good, so a later call cannot find them.
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                out.addAll(texts(d.getWindow().getDecorView()));
            }
        }
        // The latest alert dialog's message is also read from its shadow. An entry may then appear
        // twice, which the contains checks do not mind.
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            CharSequence message = shadowOf(alert).getMessage();
            if (message != null) {
                out.add(message.toString());
            }
        }
        return out;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Depth first: a view's own text comes before its children's, and views that are neither
        // TextView nor ViewGroup add nothing. For example, a row with a name and a count label
        // gives two entries.
        if (v instanceof TextView && ((TextView) v).getText() != null) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
