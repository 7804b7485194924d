/*
 * Writes rows into the ORMLite local database through the repositories and NoteUtils, then reads
 * them back. The tests cover lookups, contacts, the no-message flag, attendance days, note order
 * and search, read marking, merging and parsing, and a user's group lists. Every test starts from
 * an empty database because the after hook closes the shared helper and clears it. The builders
 * date each note a given number of minutes back, so the expected newest-first orders can be known.
 */
package com.drarobex.notes.commons.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drarobex.notes.commons.database.Data.AttendancesRepository;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.DatabaseHelper;
import com.drarobex.notes.commons.database.Data.DatabaseManager;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Attendance;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.notechannel.ContactsChannel;
import com.drarobex.notes.commons.database.user.UserObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** The local database: DatabaseHelper's tables written and read back through the repositories. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** ORMLite keeps its helper in a static field; each test starts from a new database. */
    @After
    public void closeDatabase() {
        OpenHelperManager.getHelper(context, DatabaseHelper.class).close();
        // Closing alone would leave the closed helper cached. Clearing it makes the next getHelper
        // build a new one.
        OpenHelperManager.setHelper(null);
    }

    /**
     * Builds a type 1 group with subscribers u1 and u2 and the given comma-terminated admin list.
     * Its unique code is "code-" plus the id, which the lookup by unique code relies on.
     */
    private static Channel channel(String id, String name, String admins) {
        Channel channel = new Channel();
        channel.id = id;
        channel.name = name;
        channel.type = 1;
        channel.subscribers = "u1,u2,";
        channel.admins = admins;
        channel.unique_code = "code-" + id;
        channel.created_by = "u1";
        return channel;
    }

    @Test
    public void userAndGroupAreStoredAndReadBack() {
        User user = new User();
        user.id = "u1";
        user.fname = "Asha";
        user.username = "asha";
        UserRepository users = new UserRepository(context);
        // insertUser and addChannel both report one row written.
        assertEquals(1, users.insertUser(user));
        assertEquals("Asha", users.getUserById("u1").fname);
        // Unknown ids give null rather than an exception.
        assertNull(users.getUserById("nobody"));

        ChannelRepository channels = new ChannelRepository(context);
        assertEquals(1, channels.addChannel(channel("g1", "Class 5A", "u1,")));
        assertEquals("Class 5A", channels.getChannelById("g1").name);
        assertEquals("g1", channels.getChannelByUniqueCode("code-g1").id);
        assertNull(channels.getChannelById("missing"));
        assertFalse(channels.existsChannel("missing"));
    }

    @Test
    public void contactsComeFromTheGroupsAUserAdministers() {
        ChannelRepository channels = new ChannelRepository(context);
        channels.addChannel(channel("g1", "Class 5A", "u1,"));
        channels.addChannel(channel("g2", "Staff", "u9,"));

        // Only g1 lists u1 as an admin, so it is the only contact, and its subscriber string is
        // passed through unchanged.
        List<ContactsChannel> contacts = channels.getContactsFromAdminChannels(Arrays.asList("u1"));
        assertEquals(1, contacts.size());
        assertEquals("g1", contacts.get(0).channelId);
        assertEquals("Class 5A", contacts.get(0).name);
        assertEquals("u1,u2,", contacts.get(0).subscriberIds);
        try {
            // An empty admin list must throw IllegalArgumentException; reaching the next line
            // fails the test.
            channels.getContactsFromAdminChannels(Collections.<String>emptyList());
            throw new AssertionError("no admin ids must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void markEmptyChannelsKeepsTheNoMessageFlagOnlyForGroupsWithoutNotes() throws Exception {
        ChannelRepository channels = new ChannelRepository(context);
        channels.addChannel(channel("empty", "Empty", "u1,"));
        channels.addChannel(channel("busy", "Busy", "u1,"));
        Note note = new Note();
        note.id = "n1";
        note.composer_id = "u1";
        note.message = "Homework";
        note.channel_id = "busy";
        note.systemCreatedAt = new Date(System.currentTimeMillis() - 60_000);
        // The note is written straight through the note DAO, not through NoteRepository.
        new DatabaseManager().getHelper(context).getNoteDao().create(note);

        // Both groups start flagged. Only the one with no note, "empty", must keep nomsgtext,
        // while "busy" has a note from a minute ago.
        NoteUtils.markEmptyChannels(context);

        assertTrue(channels.getChannelById("empty").nomsgtext);
        assertFalse(channels.getChannelById("busy").nomsgtext);
    }

    @Test
    public void aOneToOneChatWithNotesLosesTheNoMessageFlag() throws Exception {
        ChannelRepository channels = new ChannelRepository(context);
        // Here the channel id is the other user's id and the note's channel is the pair "u1,u2";
        // the flag must still be cleared.
        channels.addChannel(channel("u2", "Ravi", "u1,"));
        new NoteRepository(context).insertNote(note("n1", "u1,u2", "Hello", 1));

        NoteUtils.markEmptyChannels(context);

        assertFalse(channels.getChannelById("u2").nomsgtext);
    }

    @Test
    public void attendanceDaysAreFoundByDateAndChild() {
        AttendancesRepository attendance = new AttendancesRepository(context);
        attendance.insert(new Attendance(7, null, "2026-12-01", "08:55", "14:30", false, false));

        // A different day or a different child, 8 instead of 7, must not match the stored row.
        assertTrue(attendance.hasAttendance("2026-12-01", 7));
        assertFalse(attendance.hasAttendance("2026-12-02", 7));
        assertFalse(attendance.hasAttendance("2026-12-01", 8));
        attendance.markHoliday("2026-12-01", 7);
        // After markHoliday, the row returned first for that day and child must be a holiday.
        assertTrue(attendance.findByDateAndStudent("2026-12-01", 7).get(0).isHoliday());
    }

    private static Note note(String id, String channel, String message, long minutesAgo) {
        Note note = new Note();
        note.id = id;
        note.composer_id = "u1";
        note.message = message;
        note.channel_id = channel;
        // Minutes back from now, so a larger value is older. For example, a note from 30 minutes
        // ago sorts after one from 10 minutes ago in newest-first lists.
        note.systemCreatedAt = new Date(System.currentTimeMillis() - minutesAgo * 60_000);
        return note;
    }

    @Test
    public void noteQueriesKeepEachGroupsNotesNewestFirstAndScheduledOnesApart() {
        NoteRepository notes = new NoteRepository(context);
        notes.insertNote(note("n1", "g1", "Homework for Monday", 30));
        notes.insertNote(note("n2", "g1", "Sports day", 10));
        notes.insertNote(note("n3", "g2", "Staff homework review", 20));
        Note later = note("n4", "g1,g2,", "Exam timetable", 5);
        // n4 is scheduled one hour ahead (3 600 000 ms) and belongs to two groups.
        later.schedulets = new Date(System.currentTimeMillis() + 3_600_000);
        notes.insertNote(later);

        List<Note> group = notes.queryRecentNotes("g1", 10, null);
        // g1's recent notes are n2 (10 minutes ago) and then n1 (30 minutes ago). The scheduled n4
        // is left out even though its channel list includes g1.
        assertEquals(Arrays.asList("n2", "n1"), ids(group));
        // The multi-group string "g1,g2," is enough for g2's scheduled notes to include n4.
        assertEquals(Arrays.asList("n4"), ids(notes.getScheduledNotes("g2")));
        // "homework" matches "Homework for Monday" and "Staff homework review" within the last
        // hour, newest first: n3 (20 minutes) before n1 (30 minutes).
        assertEquals(Arrays.asList("n3", "n1"), ids(notes.searchNotesByText("homework",
                new Date(System.currentTimeMillis() - 3_600_000), new Date())));
        // A window starting now with a null end finds nothing, since every note was made earlier.
        assertTrue(notes.searchNotesByText("homework", new Date(), null).isEmpty());
    }

    @Test
    public void markingAGroupReadLeavesTheOtherGroupsUnread() {
        NoteRepository notes = new NoteRepository(context);
        notes.insertNote(note("n1", "g1", "a", 3));
        notes.insertNote(note("n2", "g1", "b", 2));
        notes.insertNote(note("n3", "g2", "c", 1));
        // All three inserted notes start unread.
        assertEquals(3, notes.getUnreadCount());

        // Marking g1 gives both its notes read_status 1 and leaves them pending update, so only n3
        // stays unread.
        assertTrue(notes.markAllNotesRead("g1"));

        assertEquals(1, notes.getUnreadCount());
        assertEquals(1, notes.getNoteById("n1").read_status);
        assertEquals(Note.STATE_UPDATE_PENDING, notes.getNoteById("n2").state);
    }

    @Test
    public void aSyncedNoteKeepsItsUpdateTimeAndAQuizKeepsItsQuestions() throws Exception {
        Note stored = note("n1", "g1", "old", 60);
        stored.systemUpdatedAt = new Date(System.currentTimeMillis() - 60_000);
        // syncNote merges an incoming copy into the stored note, and the stored update time must
        // be kept rather than the incoming one.
        Note merged = NoteUtils.syncNote(note("n1", "g1", "new", 0), stored);
        assertEquals(stored.systemUpdatedAt, merged.systemUpdatedAt);

        JSONObject quiz = new JSONObject("{\"id\":\"q1\",\"group\":\"g1\",\"msgtype\":1,\"src\":1,"
                + "\"state\":2,\"systemCreatedBy\":\"u1\",\"systemUpdatedBy\":\"u1\",\"tags\":\"\","
                + "\"title\":\"Quiz\",\"msg\":\"Take the quiz\",\"notetype\":9,\"mmtype\":0,"
                + "\"mmpath\":\"\",\"mmsize\":0,\"systemCreatedAt\":\"2026-12-01 10:00:00\","
                + "\"systemUpdatedAt\":\"2026-12-01 10:00:00\",\"capturetime\":\"\","
                + "\"message\":\"{\\\"questions\\\":[]}\"}");
        // The questions arrive as a JSON string inside message, and parseNote must keep that
        // string exactly as it is.
        assertEquals("{\"questions\":[]}", NoteUtils.parseNote(context, quiz, false).message);
    }

    @Test
    public void aNotesResponseWithANoteThatCannotBeReadIsRefusedAsBadJson() throws Exception {
        JSONObject response = new JSONObject("{\"notes\":[{\"title\":\"Sports day\"}]}");
        try {
            // A note object with only a title must make getNotes throw JSONException for the whole
            // response.
            NoteUtils.getNotes(context, response, false);
            throw new AssertionError("a note that cannot be read must be refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void aUsersGroupListsFollowTheGroupsJoinedAndLeft() {
        User user = new User();
        user.id = "u1";
        user.fname = "Asha";
        user.subscribedChannels = "g1,g2,";
        user.adminChannels = "g1,";
        // Group lists are comma-terminated id strings: subscribed "g1,g2," and admin "g1,".
        UserObject asha = new UserObject(user, "u1", null);

        asha.addSubscribedChannel("g3");
        // Removing a group that is not subscribed returns null.
        assertNull(asha.removeSubscribedChannel("g9"));
        asha.removeSubscribedChannel("g1");

        // The lists are compared as sets, so order is not checked. Leaving g1 as a subscriber
        // keeps it in the admin list.
        assertEquals(new HashSet<>(Arrays.asList("g2", "g3")), new HashSet<>(asha.getSubscribedChannelList()));
        assertEquals(Arrays.asList("g1"), asha.getAdminChannelList());
    }

    private static List<String> ids(List<Note> notes) {
        List<String> ids = new java.util.ArrayList<>();
        for (Note note : notes) {
            ids.add(note.id);
        }
        return ids;
    }
}
