/*
 * Opens NoteListActivity with sign-in intents and checks the main screen against the server: the
 * group inbox, leaving and undoing a left group, the global search with its date window, the
 * compose menu, group creation for an admin without a division, and joining or creating a group
 * through JoinGroupActivity. All tests go through the single controller field: open builds and
 * resumes the activity, and closeScreen tears it down after each test. The inbox helpers read only
 * the RecyclerView rows that are laid out and visible. Many steps are asynchronous, so tests poll
 * with waitFor, or with waitAdvancing when delayed main-thread work such as a snackbar timeout
 * must also run. nextStarted drains Robolectric's queue of started intents, so each started screen
 * can be taken only once.
 */
package com.drarobex.notes.ui.notelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.notechannel.NoteChannelRecyclerAdapter;
import com.drarobex.notes.ui.channel.ChannelActivity;
import com.drarobex.notes.ui.createnote.CreateNoteActivity;
import com.drarobex.notes.ui.creategroup.CreateGroupFragment;
import com.drarobex.notes.ui.creategroup.GroupCreatedSuccessFragment;
import com.drarobex.notes.ui.joingroup.JoinGroupActivity;
import com.drarobex.notes.ui.notedetail.NoteDetailsActivity;
import com.drarobex.notes.ui.notelist.grouplist.GroupListFragment;
import com.drarobex.notes.ui.splashscreen.SplashScreenActivity;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen (jobs B1 to B6): opened as the login opens it, against the stand-in server.
 */
public class NoteListActivityTest extends AppTest {

    /**
     * The one activity a test has open; closeScreen destroys it, and tests that must not have it
     * torn down set it to null first.
     */
    private ActivityController<NoteListActivity> controller;

    @After
    public void closeScreen() throws InterruptedException {
        // Null when no screen was opened, or when a test has already handed the activity off, so
        // teardown is skipped then.
        if (controller != null) {
            // Steps back through the lifecycle in order, because the controller has to be resumed
            // or started before pause and stop make sense.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private NoteListActivity open(String username, String password) throws InterruptedException {
        Intent intent = SignIn.as(username, password);
        // Every test that opens a signed-in screen goes through the intent overload below, so the
        // controller field is set in one place.
        return open(intent);
    }

    private NoteListActivity open(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(NoteListActivity.class, intent).setup();
        NoteListActivity activity = controller.get();
        // The inbox counts as loaded once its fragment has a view and shows either group rows or
        // its empty-state message, so users without groups open too.
        waitFor("the group list", 20, () -> inbox(activity) != null && (rowNames(activity).size() > 0
                || texts(inbox(activity).getView()).contains("You are not part of any group yet.")));
        return activity;
    }

    private static void advance(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // within that many milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** waitFor, with the main thread's clock moving on (delayed work runs). */
    private static void waitAdvancing(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // Each poll moves the main clock on by 100 ms before checking, so timed UI work makes
        // progress while the test waits.
        waitFor(what, seconds, () -> {
            advance(100);
            return condition.getAsBoolean();
        });
    }

    private static GroupListFragment inbox(NoteListActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Matches the exact class, not subclasses, and only once the view exists; until then
            // it returns null, which is what open's wait relies on.
            if (fragment.getClass() == GroupListFragment.class && fragment.getView() != null) {
                return (GroupListFragment) fragment;
            }
        }
        return null;
    }

    private static RecyclerView inboxList(NoteListActivity activity) {
        // Callers use this only after open has waited for the inbox view, so the fragment is not
        // null here.
        return inbox(activity).getView().findViewById(R.id.chat_recyclerview);
    }

    private static List<String> rowNames(NoteListActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = inboxList(activity);
        // Only child views the RecyclerView has laid out are read, so the names are the visible
        // rows in on-screen order, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.channel_name_textview)).getText().toString());
        }
        return names;
    }

    private static View row(NoteListActivity activity, String name) {
        RecyclerView list = inboxList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.channel_name_textview)).getText().toString())) {
                return row;
            }
        }
        // The failure message lists the rows that were visible, to show what the screen held
        // instead.
        throw new AssertionError("no row " + name + " in " + rowNames(activity));
    }

    private static String rowText(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view reads as "", so a hidden unread badge and an empty one compare the same.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static Intent nextStarted(NoteListActivity activity, Class<?> screen) {
        Intent next;
        // Each call consumes intents from the queue and drops any that do not match, so an intent
        // skipped here cannot be found by a later call.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // Implicit intents have no component and are passed over.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Gathers the text of every visible TextView in the subtree, depth first, in layout order.
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // isShown is false when the view or any ancestor is hidden, so a whole hidden subtree is
        // skipped at once.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out so that lists hold only text a user could read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    // ---------------------------------------------------------------- B1

    @Test
    public void mainScreenShowsGroupsWithUnreadCountsAndOpensAGroup() throws Exception {
        // User 10001, an admin with two groups.
        NoteListActivity activity = open("9800000001", "asha123");

        TabLayout tabs = activity.findViewById(R.id.note_list_tablayout);
        // The inbox tab carries the number of groups with unread notes, here 1.
        assertEquals("Inbox (1)", tabs.getTabAt(0).getText().toString());
        assertEquals("Chats", tabs.getTabAt(1).getText().toString());
        assertEquals("Contacts", tabs.getTabAt(2).getText().toString());
        assertEquals("Asha Menon", ((TextView) activity.findViewById(R.id.note_list_title_textview)).getText().toString());
        // newest latest note first (Asha's quizzes in Class 5A); only Rahul's homework is unread
        assertEquals(List.of("Class 5A", "Class 6B"), rowNames(activity));
        View classA = row(activity, "Class 5A");
        assertEquals("1", rowText(classA, R.id.channel_unread_count_textview));
        View classB = row(activity, "Class 6B");
        assertEquals("Sports day", rowText(classB, R.id.channel_latest_note_textview));
        assertEquals("", rowText(classB, R.id.channel_unread_count_textview));

        // Clicking the row queues the start of the group screen; idle() lets that run before the
        // queue is read.
        classA.performClick();
        idle();
        Intent group = nextStarted(activity, ChannelActivity.class);
        assertNotNull(group);
        assertEquals("20001", group.getStringExtra("channel_id"));
        assertEquals("10001", group.getStringExtra("user_id"));
        // The extra key is used exactly as the screen writes it; the list holds one member
        // profile, whose type is compared as a string.
        ArrayList<AssignmentUserModel> profiles = group.getParcelableArrayListExtra("ALL_uSers_LIST_DATA");
        assertEquals(1, profiles.size());
        assertEquals("7", profiles.get(0).getUserType());
    }

    @Test
    public void withoutLoginTheOnboardingOpens() {
        // A bare intent, with no sign-in step, so no user is logged in on the device.
        controller = Robolectric.buildActivity(NoteListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NoteListActivity.class)).setup();
        idle();
        // Without a logged-in user the screen finishes itself and starts the onboarding.
        assertTrue(controller.get().isFinishing());
        assertNotNull(nextStarted(controller.get(), SplashScreenActivity.class));
        // The activity is already finishing, so the field is cleared and closeScreen does not try
        // to destroy it again.
        controller = null;
    }

    @Test
    public void mainScreenStartsWhereTheMediaFoldersCannotBeMade() throws Exception {
        Intent intent = SignIn.as("9800000003", "priya123");
        // Constants.baseDir is the folder the app keeps its media in.
        File base = new File(Constants.baseDir);
        // Removes any folder left by earlier tests, so that createNewFile can put a plain file at
        // that path.
        deleteAll(base);
        // a file where the app's folder should be
        assertTrue(base.createNewFile());
        try {
            NoteListActivity activity = open(intent);
            // The screen must still open and list the user's single group even though its folder
            // cannot be made.
            assertFalse(activity.isFinishing());
            assertEquals(List.of("Class 5A"), rowNames(activity));
        } finally {
            // In finally, so that later tests can make the folder even if an assertion here fails.
            base.delete();
        }
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file or a missing path, so those are simply deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        // Children are deleted first, since a directory can only be deleted once it is empty.
        file.delete();
    }

    // ---------------------------------------------------------------- B2

    /**
     * The user's main screen is open when Asha, on her phone, removes them (or their child) from
     * a group; the app's next sync marks the group as left, and its row is swiped away.
     */
    private NoteListActivity swipeAwayAfterRemoval(String username, String password, String group,
                                                   String groupId, String memberId) throws Exception {
        // The removed user's own screen is open before the removal, so the change has to come in
        // through the sync.
        NoteListActivity activity = open(username, password);
        // The group's admin acts from a second session through AnotherDevice, as another phone
        // would.
        JSONObject removed = AnotherDevice.login("asha.menon", "asha123").send(new JSONObject().put("request", "leave_group/v3.0")
                .put("data", new JSONObject().put("group_id", groupId).put("user_remove_id", memberId)));
        // The response text is the assertion message, so a refusal shows the server's answer.
        assertEquals(removed.toString(), 1, removed.getInt("success"));
        // the periodic sync, as its repeating alarm starts it
        appAlarm(0).operation.send();
        // The hidden checkbox on the row marks a group as left; the clock is advanced while
        // polling so that the list update runs.
        waitAdvancing("the group marked as left", 30, () ->
                ((CheckBox) row(activity, group).findViewById(R.id.is_this_channel_deleted)).isChecked());

        // the swipe's delete button
        NoteChannelRecyclerAdapter adapter = (NoteChannelRecyclerAdapter) inboxList(activity).getAdapter();
        // The row's index among the visible names is passed as the adapter position, in place of a
        // swipe gesture.
        adapter.confirmDeleteChannel(rowNames(activity).indexOf(group));
        idle();
        assertFalse(rowNames(activity).contains(group));
        // The undo message is read from the window's whole view tree, since the snackbar sits
        // outside the inbox.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Exited " + group));
        return activity;
    }

    @Test
    public void swipedLeftGroupIsRemovedForGoodWhenTheUndoMessageCloses() throws Exception {
        // User 10002 was removed from group 20001 by its admin.
        NoteListActivity activity = swipeAwayAfterRemoval("9800000002", "rahul123", "Class 5A", "20001", "10002");

        // 5000 ms lets the undo message time out, which is when the removal becomes final.
        advance(5000);
        waitAdvancing("the group removed", 20, () -> new ChannelRepository(activity).getChannelById("20001") == null);
        // subscribedChannels is a comma-separated string of group ids, so the check is a substring
        // test.
        assertFalse(new UserRepository(activity).getUserById("10002").subscribedChannels.contains("20001"));
        // the stand-in no longer lists the group for Rahul
        waitFor("the stand-in to forget the group", 20, () -> {
            try {
                // A fresh session for the same user asks the server for its group list; the group
                // id must have dropped out of it.
                return !AnotherDevice.login("rahul.verma", "rahul123").send(new JSONObject().put("request", "mygroups/v3.0"))
                        .getJSONObject("response").toString().contains("20001");
            } catch (Exception e) {
                // A BooleanSupplier cannot throw checked exceptions, so a failed request is
                // rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void undoKeepsTheSwipedGroup() throws Exception {
        // User 10006 was removed from group 20002.
        NoteListActivity activity = swipeAwayAfterRemoval("9800000004", "vikram123", "Class 6B", "20002", "10006");

        // Undo is clicked before the message times out; the advance then runs past the time at
        // which the removal would have been final.
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        advance(5000);

        assertTrue(rowNames(activity).contains("Class 6B"));
        // The group stays both in the list and in the local database.
        assertNotNull(new ChannelRepository(activity).getChannelById("20002"));
    }

    // ---------------------------------------------------------------- B3

    private void search(NoteListActivity activity, String text) throws InterruptedException {
        EditText box = activity.findViewById(R.id.note_list_search_edittext);
        // Setting the text starts the search; the wait ends when the progress bar is hidden again,
        // which is also true at once if it was never shown.
        box.setText(text);
        waitFor("the search for " + text, 20, () ->
                activity.findViewById(R.id.note_list_search_progressbar).getVisibility() != View.VISIBLE);
    }

    private static void pickDate(NoteListActivity activity, int textId, int year, int month, int day) {
        // Clicking the date field opens the picker dialog, and idle() lets it appear before it is
        // read.
        activity.findViewById(textId).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, as in Calendar, so 11 is December; 2026, 11, 1 shows as "Dec 01,
        // 2026".
        picker.updateDate(year, month, day);
        // The positive button applies the date to the field; the idle() after it lets the screen
        // update its text.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static RecyclerView results(NoteListActivity activity, int id) {
        // Helper used by the tests to fetch one of the screen's search result lists by its view
        // id.
        return activity.findViewById(id);
    }

    @Test
    public void globalSearchFindsGroupsByNameAndNotesByTextInTheDateWindow() throws Exception {
        NoteListActivity activity = open("9800000001", "asha123");
        // Menu.FIRST opens the search; it is the item that every user has, as the compose test
        // checks.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        idle();
        // the window the notes of the stand-in fall in: 1 to 3 December 2026
        pickDate(activity, R.id.note_list_from_date_textview, 2026, 11, 1);
        pickDate(activity, R.id.note_list_to_date_textview, 2026, 11, 3);
        assertEquals("Dec 01, 2026", ((TextView) activity.findViewById(R.id.note_list_from_date_textview)).getText().toString());

        search(activity, "class");
        // Group search works on names, so "class" matches both groups.
        waitFor("group results", 10, () -> results(activity, R.id.note_list_channel_results_recyclerview).getAdapter().getItemCount() == 2);
        // the group section is shown when the note results arrive, with the groups the list holds
        // then (NoteListPresenterImpl.showNotesForQuery), and the first groups may come after them
        search(activity, "class");
        waitFor("the group section", 10, () -> activity.findViewById(R.id.note_list_channel_results_layout).getVisibility() == View.VISIBLE);
        // While results are shown, the tab pager is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.note_list_viewpager).getVisibility());

        // Note search matches note text: "Friday" occurs in a single note, inside the window.
        search(activity, "Friday");
        waitFor("note results", 10, () -> activity.findViewById(R.id.note_list_note_results_layout).getVisibility() == View.VISIBLE);
        RecyclerView notes = results(activity, R.id.note_list_note_results_recyclerview);
        assertEquals(1, notes.getAdapter().getItemCount());
        // The adapter count can change before the row is bound, so the wait also covers the
        // composer's name on the visible row.
        waitFor("the note row", 10, () -> notes.getChildCount() == 1 && texts(notes.getChildAt(0)).contains("Rahul Verma"));
        notes.getChildAt(0).performClick();
        // The details screen gets the note id, its composer and its group name as extras.
        Intent details = nextStarted(activity, NoteDetailsActivity.class);
        assertEquals("300002", details.getStringExtra("id"));
        assertEquals("Rahul Verma", details.getStringExtra("composer"));
        assertEquals("Class 5A", details.getStringExtra("group_name"));

        // a window that ends before the homework was sent
        pickDate(activity, R.id.note_list_to_date_textview, 2026, 11, 1);
        // Two different texts in a row make sure a fresh search runs with the new window; only the
        // second result is checked.
        search(activity, "Friday ");
        search(activity, "Friday");
        assertEquals(0, notes.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.note_list_search_empty_textview).getVisibility());
    }

    @Test
    public void searchWithoutMatchesShowsTheEmptyTextAndClosingItShowsTheTabs() throws Exception {
        NoteListActivity activity = open("9800000001", "asha123");
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        idle();

        // The wildcard characters are wrapped around a word that no group or note contains.
        search(activity, "%_xylophone_%");
        waitFor("the empty text", 10, () -> activity.findViewById(R.id.note_list_search_empty_textview).getVisibility() == View.VISIBLE);
        // No group matches either, so both result lists are empty while the empty text shows.
        assertEquals(0, results(activity, R.id.note_list_channel_results_recyclerview).getAdapter().getItemCount());

        // only % and _ count as no text
        search(activity, "%_");
        // With a query of wildcards only, the search closes: the tabs return and the search layout
        // is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.note_list_viewpager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.note_list_search_layout).getVisibility());
    }

    // ---------------------------------------------------------------- B4

    @Test
    public void composeMenuOpensTheChosenComposerForAdminsOnly() throws Exception {
        NoteListActivity activity = open("9800000001", "asha123");
        // Menu.FIRST + 1 is the compose menu; it opens a chooser list whose first entry leads to
        // CreateNoteActivity.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser.getListView()).performItemClick(0);
        idle();
        // The note composer is started for the admin who chose it, user 10001.
        Intent composer = nextStarted(activity, CreateNoteActivity.class);
        assertNotNull(composer);
        assertEquals("10001", composer.getStringExtra("user_id"));
        // The shared controller holds one screen at a time, so the first one is closed before a
        // second user signs in.
        closeScreen();

        NoteListActivity parent = open("9800000003", "priya123");
        Toolbar toolbar = parent.findViewById(R.id.note_list_toolbar);
        // User 9800000003 is not an admin: search is in the toolbar, compose is not.
        assertNotNull(toolbar.getMenu().findItem(Menu.FIRST));
        assertNull(toolbar.getMenu().findItem(Menu.FIRST + 1));
    }

    // ---------------------------------------------------------------- B5

    @Test
    public void adminWithoutDivisionMustCreateAGroupAndSeesItsCode() throws Exception {
        Intent intent = SignIn.as("9800000002", "rahul123");
        // The local user row is changed after SignIn.as and before open, so the screen reads the
        // changed value when it starts.
        UserRepository users = new UserRepository(RuntimeEnvironment.getApplication());
        User rahul = users.getUserById("10002");
        // A division of "0" makes the screen demand that the admin create a group.
        rahul.divid = "0";
        users.updateUser(rahul);

        NoteListActivity activity = open(intent);
        // The form is a fragment found by its tag, and its view is used directly to fill in and
        // submit.
        waitFor("the create-group form", 10, () ->
                activity.getSupportFragmentManager().findFragmentByTag("create_group") instanceof CreateGroupFragment);
        View form = activity.getSupportFragmentManager().findFragmentByTag("create_group").getView();
        ((EditText) form.findViewById(R.id.class_name_edittext)).setText("Science Club");
        form.findViewById(R.id.tv_create_group).performClick();

        // The success panel is shown only after the server answers, so the clock keeps moving
        // while waiting.
        waitAdvancing("the group-created panel", 30, () ->
                activity.getSupportFragmentManager().findFragmentByTag("group_created") instanceof GroupCreatedSuccessFragment);
        List<String> panel = texts(activity.findViewById(R.id.note_list_create_group_container));
        assertTrue(panel.toString(), panel.contains("Science Club"));
        List<String> names = new ArrayList<>();
        // Each subscribed group id is mapped to its local name; an id with no local row stays as
        // the id, so the failure message shows it.
        for (String id : users.getUserById("10002").subscribedChannels.split(",")) {
            Channel channel = new ChannelRepository(activity).getChannelById(id);
            names.add(channel == null ? id : channel.name);
        }
        assertTrue(names.toString(), names.contains("Science Club"));
    }

    // ---------------------------------------------------------------- B6

    /** The main screen's "Join / Create Group" entry opens the join screen; a code is entered. */
    private ActivityController<JoinGroupActivity> openJoinScreen(NoteListActivity activity) {
        // Menu.FIRST + 2 is the join entry; its title is checked so that a reordered menu fails
        // here first.
        MenuItem join = ((Toolbar) activity.findViewById(R.id.note_list_toolbar)).getMenu().findItem(Menu.FIRST + 2);
        assertEquals("Join / Create Group", join.getTitle().toString());
        shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
        Intent intent = nextStarted(activity, JoinGroupActivity.class);
        // The main screen is paused and stopped, as it would be behind the new screen; tests bring
        // it back with start and resume.
        controller.pause().stop();
        // The join screen is built from the very intent the main screen started, so it gets the
        // same extras.
        return Robolectric.buildActivity(JoinGroupActivity.class, intent).setup();
    }

    private ActivityController<JoinGroupActivity> joinWithCode(NoteListActivity activity, String code) throws Exception {
        ActivityController<JoinGroupActivity> screen = openJoinScreen(activity);
        ((EditText) screen.get().findViewById(R.id.group_code_edittext)).setText(code);
        screen.get().findViewById(R.id.join_group_circular_button).performClick();
        return screen;
    }

    @Test
    public void joiningByCodeAddsTheGroupAndReportsItToTheMainScreen() throws Exception {
        NoteListActivity activity = open("9800000002", "rahul123");
        ActivityController<JoinGroupActivity> screen = joinWithCode(activity, " pt6bz ");

        // Waits for the join screen to set result code 91, which the main screen receives below.
        waitAdvancing("the join answered", 30, () -> shadowOf(screen.get()).getResultCode() == 91);
        Intent result = shadowOf(screen.get()).getResultIntent();
        assertEquals("20002", result.getStringExtra("channel_id"));
        assertEquals("Class 6B", new ChannelRepository(activity).getChannelById("20002").name);
        // The join adds the group both to the local channels and to the user's subscribed ids.
        assertTrue(new UserRepository(activity).getUserById("10002").subscribedChannels.contains("20002"));
        screen.pause().stop().destroy();

        // Hands the join screen's result back to the main screen as if it had returned, then
        // resumes it so that it refreshes.
        shadowOf(activity).receiveResult(new Intent(activity, JoinGroupActivity.class), 91, result);
        controller.start().resume();
        waitAdvancing("the new group listed", 20, () -> rowNames(activity).contains("Class 6B"));
    }

    @Test
    public void aGroupCreatedOnTheJoinScreenIsListedOnTheMainScreen() throws Exception {
        NoteListActivity activity = open("9800000002", "rahul123");
        ActivityController<JoinGroupActivity> screen = openJoinScreen(activity);
        screen.get().findViewById(R.id.create_group_circular_button).performClick();
        idle();
        // The create form is found by the fragment tag that this screen uses.
        View form = screen.get().getSupportFragmentManager().findFragmentByTag("create_group_fragment").getView();
        // Submitting with no name first must show the length message and create nothing.
        form.findViewById(R.id.tv_create_group).performClick();
        waitAdvancing("the empty name refused", 5, () ->
                texts(screen.get().getWindow().getDecorView()).contains("Group name must be at least 1 characters long"));

        ((EditText) form.findViewById(R.id.class_name_edittext)).setText("Art Club");
        form.findViewById(R.id.tv_create_group).performClick();
        waitAdvancing("the group created", 30, () -> shadowOf(screen.get()).getResultCode() == 91);
        // On success the join screen finishes itself as well as setting the result.
        assertTrue(screen.get().isFinishing());
        Intent result = shadowOf(screen.get()).getResultIntent();
        // The server lists the new group for this user, so it was really created and not only
        // stored on the device.
        assertTrue(AnotherDevice.login("rahul.verma", "rahul123").send(new JSONObject().put("request", "mygroups/v3.0"))
                .getJSONObject("response").toString().contains("Art Club"));
        screen.pause().stop().destroy();

        shadowOf(activity).receiveResult(new Intent(activity, JoinGroupActivity.class), 91, result);
        controller.start().resume();
        waitAdvancing("the new group listed", 20, () -> rowNames(activity).contains("Art Club"));
    }

    @Test
    public void aCodeOfNoGroupIsRefused() throws Exception {
        NoteListActivity activity = open("9800000001", "asha123");
        ActivityController<JoinGroupActivity> screen = joinWithCode(activity, "ZZ9ZZ");

        // An unknown code gets the refusal text on the join screen.
        waitAdvancing("the refusal", 30, () -> texts(screen.get().getWindow().getDecorView()).contains("No such group exists"));
        // Nothing is stored on the device for an unknown code.
        assertNull(new ChannelRepository(activity).getChannelByUniqueCode("ZZ9ZZ"));
        screen.pause().stop().destroy();
        // Brings the main screen back to resumed, so that closeScreen can pause, stop and destroy
        // it in order.
        controller.start().resume();
    }
}
