package com.drarobex.notes.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ServerRequest;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.AppServerEvent;
import com.drarobex.notes.communication.UpdateRequestEvent;
import com.drarobex.notes.ui.notelist.NoteListActivity;
import com.drarobex.notes.utils.AppNoteUtils;

import de.greenrobot.event.EventBus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * E1: the socket sync engine keeps its requests until the server answers them: across a lost
 * connection, a restart and an expired token; a refused token refresh logs the user out.
 */
public class UoloWebSocketClientTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resume() {
        resumeServer();
    }

    /** Logs in and opens the main screen the login opens, which starts the sync engine. */
    public static void signIn(String mobile, String password) throws InterruptedException {
        Robolectric.buildActivity(NoteListActivity.class, SignIn.as(mobile, password)).setup();
        idle();
    }

    private UoloWebSocketClient client() {
        return UoloWebSocketClient.getInstance(app);
    }

    /** The stand-in stops reading (and answering) until resumed: frames sent meanwhile wait. */
    public static void pauseServer() {
        signalServer("-STOP");
    }

    public static void resumeServer() {
        signalServer("-CONT");
    }

    private static void signalServer(String signal) {
        try {
            for (ProcessHandle child : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
                Path proc = Paths.get("/proc/" + child.pid());
                if (new String(Files.readAllBytes(proc.resolve("cmdline"))).contains("standin.StandInServer")) {
                    new ProcessBuilder("kill", signal, String.valueOf(child.pid())).start().waitFor();
                    // the signal has taken effect when the process state shows it
                    boolean stopping = signal.equals("-STOP");
                    for (int i = 0; i < 100 && stopping != new String(Files.readAllBytes(proc.resolve("stat"))).contains(") T "); i++) {
                        Thread.sleep(20);
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Marks a group read, as the group screen does, and sends the read receipts. */
    private void readGroup(String groupId) {
        new NoteRepository(app).markAllNotesRead(groupId);
        client().onUpdateRequest(new UpdateRequestEvent(1, groupId));
    }

    private boolean receiptApplied(String noteId) {
        Note note = new NoteRepository(app).getNoteById(noteId);
        return note.state == Note.STATE_UPDATE_POSTED && new ServerRequestRepository(app).getAllRequests().isEmpty();
    }

    /** How often the server recorded the user as a reader of the note, as the school's admin sees it. */
    private static int timesRead(String noteId, String userId) throws Exception {
        JSONObject reply = AnotherDevice.login("asha.menon", "asha123").send(new JSONObject()
                .put("request", "notes_stat/v3.0").put("noteids", new JSONArray().put(noteId)).put("lastsyncts", "-1"));
        JSONArray readers = reply.getJSONObject("response").getJSONArray("data").getJSONObject(0).getJSONArray("details");
        int times = 0;
        for (int i = 0; i < readers.length(); i++) {
            times += readers.getJSONObject(i).getString("userid").equals(userId) ? 1 : 0;
        }
        return times;
    }

    @Test
    public void requestUnansweredIsResentOnTheNewConnectionAndAppliedOnce() throws Exception {
        signIn("9800000003", "priya123");
        pauseServer();
        readGroup("20001");
        assertEquals(1, new ServerRequestRepository(app).getAllRequests().size());
        // the connection is given up (as on every alarm and network change); a new one is opened
        UoloWebSocketClient.reinitialize(app);
        idle();
        resumeServer();
        waitFor("read receipt answered", 30, () -> receiptApplied("300001"));
        assertEquals(1, timesRead("300001", "10003"));
    }

    @Test
    public void savedRequestIsReplayedAfterARestart() throws Exception {
        signIn("9800000004", "vikram123");
        pauseServer();
        readGroup("20002");
        // the process ends before the answer: only the stored request is left
        UoloWebSocketClient.destroyInstance();
        resumeServer();
        client();
        waitFor("stored read receipt sent and answered", 30, () -> receiptApplied("300003"));
        assertEquals(1, timesRead("300003", "10004"));
    }

    @Test
    public void expiredTokenIsRenewedAndTheRequestGoesOutWithTheNewOne() throws Exception {
        signIn("9800000002", "rahul123");
        String first = NoteUtils.getToken(app);
        AppNoteUtils.requestNewToken(new UserRepository(app).getUserById("10002"));
        waitFor("token renewed", 20, () -> !first.equals(NoteUtils.getToken(app)));
        String current = NoteUtils.getToken(app);
        // a token the server no longer takes: the request is refused with 502 and kept
        NoteUtils.updateToken(app, first);
        readGroup("20001");
        waitFor("read receipt answered", 30, () -> receiptApplied("300001"));
        assertEquals(current, NoteUtils.getToken(app));
        assertEquals(1, timesRead("300001", "10002"));
    }

    @Test
    public void refusedTokenRenewalLogsTheUserOut() throws Exception {
        signIn("9800000001", "asha123");
        NoteUtils.updateToken(app, "a-token-the-server-never-gave");
        client().onWebSocketRequest(new WebSocketRequestEvent(5, "", NoteUtils.swipeToRefresh));
        waitFor("forced logout", 30, () -> "".equals(NoteUtils.getLoggedInUserId(app)));
        assertEquals(null, new UserRepository(app).getUserById("10001"));
        assertTrue(new NoteRepository(app).getRecentNotes(10).isEmpty());
        assertNotEquals("a-token-the-server-never-gave", NoteUtils.getToken(app));
    }

    @Test
    public void clickOnTheFeedPostedOnTheEventBusIsReported() throws Exception {
        signIn("9800000001", "asha123");
        client();
        pauseServer();
        // what the content feed posts when a tracked link (click=1) is opened
        EventBus.getDefault().post(new AppServerEvent(1, "https://app.content.example/story/12?click=1"));
        List<ServerRequest> stored = new ServerRequestRepository(app).getAllRequests();
        assertEquals(1, stored.size());
        assertEquals("event/v3.0", stored.get(0).request);
        assertTrue(stored.get(0).message.contains("click_link"));
        resumeServer();
        waitFor("the click reported", 30, () -> new ServerRequestRepository(app).getAllRequests().isEmpty());
    }
}
