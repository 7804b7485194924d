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
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Attendance;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.notechannel.ContactsChannel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The local database: DatabaseHelper's tables written and read back through the repositories. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** ORMLite keeps its helper in a static field; each test starts from a new database. */
    @After
    public void closeDatabase() {
        OpenHelperManager.getHelper(context, DatabaseHelper.class).close();
        OpenHelperManager.setHelper(null);
    }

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
        assertEquals(1, users.insertUser(user));
        assertEquals("Asha", users.getUserById("u1").fname);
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

        List<ContactsChannel> contacts = channels.getContactsFromAdminChannels(Arrays.asList("u1"));
        assertEquals(1, contacts.size());
        assertEquals("g1", contacts.get(0).channelId);
        assertEquals("Class 5A", contacts.get(0).name);
        assertEquals("u1,u2,", contacts.get(0).subscriberIds);
        try {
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
        new DatabaseManager().getHelper(context).getNoteDao().create(note);

        NoteUtils.markEmptyChannels(context);

        assertTrue(channels.getChannelById("empty").nomsgtext);
        assertFalse(channels.getChannelById("busy").nomsgtext);
    }

    @Test
    public void attendanceDaysAreFoundByDateAndChild() {
        AttendancesRepository attendance = new AttendancesRepository(context);
        attendance.insert(new Attendance(7, null, "2026-12-01", "08:55", "14:30", false, false));

        assertTrue(attendance.hasAttendance("2026-12-01", 7));
        assertFalse(attendance.hasAttendance("2026-12-02", 7));
        assertFalse(attendance.hasAttendance("2026-12-01", 8));
        attendance.markHoliday("2026-12-01", 7);
        assertTrue(attendance.findByDateAndStudent("2026-12-01", 7).get(0).isHoliday());
    }
}
