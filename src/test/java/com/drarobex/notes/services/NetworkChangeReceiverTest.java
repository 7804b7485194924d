/*
 * Checks that the socket client recovers after connectivity broadcasts. network swaps the active
 * network info Robolectric reports, then sends CONNECTIVITY_ACTION. Each test then waits for
 * something another device sent to reach the local database or the notifications. resume runs
 * after every test so that a server paused here never stays stopped for the next one.
 */
package com.drarobex.notes.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.communication.GCMIntentServiceEvent;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** E5: connectivity changes reach NetworkChangeReceiver, which brings the socket client back. */
public class NetworkChangeReceiverTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resume() {
        UoloWebSocketClientTest.resumeServer();
    }

    /** The network goes (type -1) or comes as the given type, and the system says so. */
    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any negative type clears the active network, so the app sees no connection. Any other
        // value becomes a connected network of that type. The broadcast after it is what the
        // receiver reacts to.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private Note noteTitled(String title) {
        // Only the 50 most recent notes are searched; null means no title matched, which the wait
        // treats as not arrived yet.
        for (Note note : new NoteRepository(app).getRecentNotes(50)) {
            if (title.equals(note.title)) {
                return note;
            }
        }
        return null;
    }

    @Test
    public void notesSentWhileOfflineArriveWhenTheNetworkComesBack() throws Exception {
        UoloWebSocketClientTest.signIn("9800000003", "priya123");
        network(-1);
        // The note is sent from another login while this device is offline, so it can only reach
        // the app after the Wi-Fi broadcast brings the socket back.
        AnotherDevice.login("rahul.verma", "rahul123").sendNote("20001", "Holiday", "No school on Monday");

        network(ConnectivityManager.TYPE_WIFI);

        waitFor("the note sent while offline", 30, () -> noteTitled("Holiday") != null);
        assertEquals("No school on Monday", noteTitled("Holiday").message);
    }

    @Test
    public void requestWaitingForTheConnectionOutlivesTheNetworkChanges() throws Exception {
        UoloWebSocketClientTest.signIn("9800000002", "rahul123");
        AnotherDevice.login("rahul.verma", "rahul123").send(new JSONObject()
                .put("request", "join_group/v3.0").put("groupcode", "PT6BZ").put("userid_join", "10002"));
        // With the server paused, the connection the Wi-Fi change starts cannot finish, so the
        // push below reaches the client while it is still connecting.
        UoloWebSocketClientTest.pauseServer();
        network(-1);
        network(ConnectivityManager.TYPE_WIFI);
        // a push while the new connection is still being made: its request waits in memory
        Bundle push = new Bundle();
        push.putString("event", "group_change");
        push.putString("key", "20002");
        UoloWebSocketClient.getInstance(app).onGcmEvent(new GCMIntentServiceEvent(push));
        // Two more changes before the server resumes check that the waiting request survives
        // another connection being given up.
        network(-1);
        network(ConnectivityManager.TYPE_MOBILE);
        UoloWebSocketClientTest.resumeServer();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag 20002, the group's id, and notification id 3.
        waitFor("the new group's notification", 30, () -> shadowOf(notifications).getNotification("20002", 3) != null);
        assertEquals("You have been added to Class 6B group", String.valueOf(shadowOf(notifications)
                .getNotification("20002", 3).extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Class 6B", new ChannelRepository(app).getChannelById("20002").name);
    }
}
