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
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.UpdateRequestEvent;
import com.drarobex.notes.utils.AppNoteUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * E1: the socket sync engine keeps its requests until the server answers them: across a lost
 * connection, a restart and an expired token; a refused token refresh logs the user out.
 */
public class UoloWebSocketClientTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void dropClient() {
        UoloWebSocketClient.destroyInstance();
        resumeServer();
    }

    private UoloWebSocketClient client() {
        return UoloWebSocketClient.getInstance(app);
    }

    /** The stand-in stops reading (and answering) until resumed: frames sent meanwhile wait. */
    static void pauseServer() {
        signalServer("-STOP");
    }

    static void resumeServer() {
        signalServer("-CONT");
    }

    private static void signalServer(String signal) {
        try {
            for (ProcessHandle child : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
                String command = new String(Files.readAllBytes(Paths.get("/proc/" + child.pid() + "/cmdline")));
                if (command.contains("standin.StandInServer")) {
                    new ProcessBuilder("kill", signal, String.valueOf(child.pid())).start().waitFor();
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Marks Class 5A read, as the group screen does, and sends the read receipts. */
    private void readClass5A() {
        new NoteRepository(app).markAllNotesRead("20001");
        client().onUpdateRequest(new UpdateRequestEvent(1, "20001"));
    }

    private boolean receiptsApplied() {
        Note note = new NoteRepository(app).getNoteById("300001");
        return note.state == Note.STATE_UPDATE_POSTED && new ServerRequestRepository(app).getAllRequests().isEmpty();
    }

    /** The readers of note 300001 the school's admin sees. */
    private static JSONArray readersOfWelcomeNote() throws Exception {
        JSONObject reply = AnotherDevice.login("asha.menon", "asha123").send(new JSONObject()
                .put("request", "notes_stat/v3.0").put("noteids", new JSONArray().put("300001")).put("lastsyncts", "-1"));
        return reply.getJSONObject("response").getJSONArray("data").getJSONObject(0).getJSONArray("details");
    }

    @Test
    public void requestUnansweredIsResentOnTheNextConnectionAndAppliedOnce() throws Exception {
        SignIn.as("priya.shah", "priya123");
        pauseServer();
        readClass5A();
        assertEquals(1, new ServerRequestRepository(app).getAllRequests().size());
        // the connection is given up (as on every alarm and network change); a new one is opened
        UoloWebSocketClient.reinitialize(app);
        idle();
        // a request goes out again once 15 s have passed since it was sent
        Thread.sleep(15500);
        resumeServer();
        waitFor("read receipts answered", 30, this::receiptsApplied);
        JSONArray readers = readersOfWelcomeNote();
        assertEquals(1, readers.length());
        assertEquals("10003", readers.getJSONObject(0).getString("userid"));
    }

    @Test
    public void savedRequestIsReplayedAfterARestart() throws Exception {
        SignIn.as("priya.shah", "priya123");
        pauseServer();
        readClass5A();
        // the process ends before the answer: only the stored request is left
        UoloWebSocketClient.destroyInstance();
        resumeServer();
        client();
        waitFor("stored read receipts sent and answered", 30, this::receiptsApplied);
        assertEquals(1, readersOfWelcomeNote().length());
    }

    @Test
    public void expiredTokenIsRenewedAndTheRequestGoesOutWithTheNewOne() throws Exception {
        SignIn.as("priya.shah", "priya123");
        String first = NoteUtils.getToken(app);
        AppNoteUtils.requestNewToken(new UserRepository(app).getUserById("10003"));
        waitFor("token renewed", 20, () -> !first.equals(NoteUtils.getToken(app)));
        String current = NoteUtils.getToken(app);
        // a token the server no longer takes: the request is refused with 502 and kept
        NoteUtils.updateToken(app, first);
        readClass5A();
        waitFor("read receipts answered", 30, this::receiptsApplied);
        assertEquals(current, NoteUtils.getToken(app));
        assertEquals(1, readersOfWelcomeNote().length());
    }

    @Test
    public void refusedTokenRenewalLogsTheUserOut() throws Exception {
        SignIn.as("rahul.verma", "rahul123");
        NoteUtils.updateToken(app, "a-token-the-server-never-gave");
        client().onWebSocketRequest(new WebSocketRequestEvent(5, "", NoteUtils.swipeToRefresh));
        waitFor("forced logout", 30, () -> "".equals(NoteUtils.getLoggedInUserId(app)));
        assertEquals(null, new UserRepository(app).getUserById("10002"));
        assertTrue(new NoteRepository(app).getRecentNotes(10).isEmpty());
        assertNotEquals("a-token-the-server-never-gave", NoteUtils.getToken(app));
    }
}
