/*
 * Signs a user in, makes changes from a second device, then hands data messages to the messaging
 * service. It checks the notifications posted to the shadow NotificationManager and the users,
 * channels and notes stored afterwards. The push helper turns key-value pairs into a
 * RemoteMessage, calls onMessageReceived on a newly set-up service and idles so the posted work
 * runs. Repositories are opened anew on each read, so each wait sees what the service has stored
 * by then. The last test calls onNewToken instead and waits for the token on the stored user.
 */
package com.drarobex.notes.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.services.UoloWebSocketClientTest;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * E2: push messages reach the socket client through UoloFirebaseMessagingService, which acts on
 * each kind and shows its notification; a new push token is registered with the server.
 */
public class UoloFirebaseMessagingServiceTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every notification the service posts can be read here by id, by tag and id, or through
     * getAllNotifications.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Delivers a data message as Firebase hands it to the app's service. */
    private static void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A new service is set up for each message, so the service object carries nothing from one
        // push to the next.
        Robolectric.setupService(UoloFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("notes@fcm.example").setData(data).build());
        idle();
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null", so a comparison fails rather than
        // throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private Notification shown(String title) {
        // Returns the first notification whose title matches, or null when none does.
        return notifications.getAllNotifications().stream()
                .filter(n -> title.equals(text(n, Notification.EXTRA_TITLE))).findFirst().orElse(null);
    }

    private Note noteTitled(String title) {
        // The search covers only what getRecentNotes(50) returns, and a note outside that would
        // come back as null.
        for (Note note : new NoteRepository(app).getRecentNotes(50)) {
            if (title.equals(note.title)) {
                return note;
            }
        }
        return null;
    }

    @Test
    public void newNotesPushBringsTheNoteAndShowsIt() throws Exception {
        UoloWebSocketClientTest.signIn("9800000003", "priya123");
        // The note is posted from the second device before the push, so the app has something new
        // to fetch when the push arrives.
        AnotherDevice.login("rahul.verma", "rahul123").sendNote("20001", "Trip", "The bus leaves at 8");

        push("event", "new_notes");

        // The note is fetched after the push returns, so the test polls for the notification under
        // id 2 rather than checking at once.
        waitFor("the new note's notification", 30, () -> notifications.getNotification(2) != null);
        assertEquals("The bus leaves at 8", noteTitled("Trip").message);
        Notification shown = notifications.getNotification(2);
        assertEquals("Rahul Verma", text(shown, Notification.EXTRA_TITLE));
        assertEquals("The bus leaves at 8", text(shown, Notification.EXTRA_TEXT));
    }

    @Test
    public void groupChangePushAddsTheGroupTheUserJoinedElsewhere() throws Exception {
        UoloWebSocketClientTest.signIn("9800000002", "rahul123");
        AnotherDevice.login("rahul.verma", "rahul123").send(new JSONObject()
                .put("request", "join_group/v3.0").put("groupcode", "PT6BZ").put("userid_join", "10002"));

        push("event", "group_change", "key", "20002");

        // The notification is looked up with the group id as its tag, so it belongs to the group
        // that was joined.
        waitFor("the new group's notification", 30, () -> notifications.getNotification("20002", 3) != null);
        Notification shown = notifications.getNotification("20002", 3);
        assertEquals("You have been added to Class 6B group", text(shown, Notification.EXTRA_TEXT));
        assertEquals("Class 6B", new ChannelRepository(app).getChannelById("20002").name);
        assertTrue(new UserRepository(app).getUserById("10002").subscribedChannels.contains("20002"));
    }

    @Test
    public void refreshMePushUpdatesTheUser() throws Exception {
        UoloWebSocketClientTest.signIn("9800000004", "vikram123");
        // the main screen has been open a moment: its app-open request (500 ms after it starts) has
        // had the socket client load the user, without whom the client does not ask for refresh_me
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AnotherDevice.login("vikram.iyer", "vikram123").send(new JSONObject().put("request", "edit_profileinfo")
                .put("data", new JSONObject().put("mobile1", "9800000004").put("mobile2", "9811111114")));

        push("event", "refresh_me");

        waitFor("the second number", 30, () -> "9811111114".equals(new UserRepository(app).getUserById("10004").mobile2));
    }

    @Test
    public void refreshMePushUpdatesAUserWithNoGroupStoredYet() throws Exception {
        UoloWebSocketClientTest.signIn("9800000002", "rahul123");
        // the user as stored before any group was recorded for them
        UserRepository users = new UserRepository(app);
        User stored = users.getUserById("10002");
        // Clearing subscribedChannels gives a stored user with no group; after the refresh the
        // list must include 20001 again.
        stored.subscribedChannels = "";
        users.updateUser(stored);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AnotherDevice.login("rahul.verma", "rahul123").send(new JSONObject().put("request", "edit_profileinfo")
                .put("data", new JSONObject().put("mobile1", "9800000002").put("mobile2", "9811111112")));

        push("event", "refresh_me");

        waitFor("the second number", 30, () -> "9811111112".equals(users.getUserById("10002").mobile2));
        assertTrue(users.getUserById("10002").subscribedChannels.contains("20001"));
    }

    @Test
    public void messagesWithTextShowTheirNotifications() throws Exception {
        UoloWebSocketClientTest.signIn("9800000001", "asha123");

        // A message whose event is empty but which carries a title and a message still gets a
        // notification with that text.
        push("event", "", "title", "School closed", "message", "Closed tomorrow for rain");
        // The data value is a JSON string that nests data, then msgdata and action, so the service
        // must parse more than one level to find the title and text.
        push("event", "user_engage", "data", new JSONObject().put("data", new JSONObject()
                .put("msgdata", new JSONObject().put("id", "e1").put("title", "Fees").put("msg", "Fees are due").put("msgtype", 1))
                .put("action", new JSONObject().put("name", "inbox").put("info", new JSONObject().put("groupid", "20001")))).toString());
        push("event", "new_version", "version", "2400");
        push("event", "new_discussion", "data", new JSONObject().put("data", new JSONObject().put("msgdata", new JSONObject()
                .put("questionid", "q7").put("title", "Sports kit").put("msg", "Which shoes?").put("readlater", false))).toString());

        assertEquals("Closed tomorrow for rain", text(shown("School closed"), Notification.EXTRA_TEXT));
        assertEquals("Fees are due", text(shown("Fees"), Notification.EXTRA_TEXT));
        // The update notification found by its title must be the same one posted under id 5.
        assertEquals(notifications.getNotification(5), shown("Notes - Update"));
        assertEquals("Which shoes?", text(shown("Sports kit"), Notification.EXTRA_TEXT));
    }

    @Test
    public void forcedLogoutPushClearsTheSession() throws Exception {
        UoloWebSocketClientTest.signIn("9800000001", "asha123");

        push("event", "server_force_log_out");

        // After the forced logout the logged-in id is an empty string rather than null, and the
        // user row is gone.
        waitFor("logout", 30, () -> "".equals(NoteUtils.getLoggedInUserId(app)));
        assertNull(new UserRepository(app).getUserById("10001"));
    }

    @Test
    public void newPushTokenIsRegisteredWithTheServer() throws Exception {
        UoloWebSocketClientTest.signIn("9800000003", "priya123");

        // The token goes to a newly set-up service, and idle runs its posted work before the wait
        // for the stored token starts.
        Robolectric.setupService(UoloFirebaseMessagingService.class).onNewToken("push-token-2");
        idle();

        waitFor("the token on the user", 30, () -> "push-token-2".equals(new UserRepository(app).getUserById("10003").gcm_id));
    }
}
