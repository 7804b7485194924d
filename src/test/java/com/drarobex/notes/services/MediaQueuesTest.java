/*
 * Drives the attachment upload and download services against the server and checks both the note
 * rows and the request queue. Each test signs in first. Upload tests build a composer with
 * pdfNote, send it with send, and wait in sent for the server's copy. Download tests store a note
 * with storePdf and post a MediaDownloaderEvent to MediaDownloaderService. Services the app starts
 * only run when StartedServices.run is called, so every step that expects queue progress calls it.
 * Queue state is read from ServerRequestRepository by note id, and file state from the note's
 * mmpath_local.
 */
package com.drarobex.notes.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.StartedServices;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ServerRequest;
import com.drarobex.notes.communication.MediaDownloaderEvent;
import com.drarobex.notes.ui.createnote.CreateAttachmentActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * D8: the attachment queues. MediaUploaderService sends a PDF note with its file and, answered
 * 502 (the session's token was renewed elsewhere), gets a new token and sends it again;
 * MediaDownloaderService fetches a note's file from the media bucket, and a download that fails
 * leaves its queue.
 */
public class MediaQueuesTest extends AppTest {

    /**
     * Fixed ASCII bytes written as the attachment; the upload-then-download test compares the
     * fetched file byte for byte against them, so both directions must carry the content
     * unchanged.
     */
    private static final byte[] PDF = "%PDF-1.4 reading list for December".getBytes(StandardCharsets.US_ASCII);

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        // Stops every service StartedServices holds, so none runs on into the next test.
        StartedServices.stopAll();
    }

    /**
     * Signs in and opens the main screen; returns once its app-open notes sync has been stored.
     * Coming after a compose reply, that sync would store the sent note again as a received one.
     */
    private static void signIn() throws InterruptedException {
        SignIn.mainScreenSynced(SignIn.as("9800000001", "asha123"));
    }

    /** The PDF composer for Class 5A with one file attached, ready to send. */
    private CreateAttachmentActivity pdfNote() throws Exception {
        // The extras choose the sender and the group: 10001 is the user_id renewTokenElsewhere
        // also posts, and 20001 is the channel storePdf also uses.
        Intent intent = new Intent(app, CreateAttachmentActivity.class).putExtra("user_id", "10001").putExtra("channel_id", "20001");
        CreateAttachmentActivity composer = Robolectric.buildActivity(CreateAttachmentActivity.class, intent).setup().get();
        // Idling lets the composer finish setting up, and run then starts any service it asked
        // for, all before a file is attached.
        idle();
        StartedServices.run();
        File pdf = new File(Environment.getExternalStorageDirectory(), "reading.pdf");
        // The file is written to external storage and handed back through onActivityResult with
        // request code 1 and RESULT_OK, as if it had been picked; the composer adds it to its list
        // later, hence the wait on the adapter count.
        Files.write(pdf.toPath(), PDF);
        composer.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        RecyclerView files = composer.findViewById(R.id.attachment_recyclerview);
        waitFor("the attachment", 30, () -> files.getAdapter().getItemCount() == 1);
        ((EditText) composer.findViewById(R.id.message_edittext)).setText("Reading list");
        return composer;
    }

    private static void send(Activity composer) {
        // Saving only opens a confirmation dialog; the note goes out once its positive button is
        // clicked, and each idle lets the click's handlers run.
        shadowOf(composer).clickMenuItem(R.id.action_save);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_positive_btn).performClick();
        idle();
    }

    /** The note once the stand-in's copy has replaced the local one. */
    private Note sent(boolean advanceClock) throws InterruptedException {
        NoteRepository notes = new NoteRepository(app);
        Note[] found = new Note[1];
        // Each poll can first advance the main looper by a second, so delayed retries come due,
        // and then runs pending services. It then scans the 100 most recent notes for one with the
        // test's note_type, state 1 and an id that differs from its local_id. The differing ids
        // tell the server's copy apart from the local draft. The one-element array carries the
        // match out of the lambda, which cannot assign a local.
        waitFor("the stand-in's copy", 90, () -> {
            if (advanceClock) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            StartedServices.run();
            for (Note n : notes.getRecentNotes(100)) {
                if (n.note_type == 7 && n.state == 1 && !n.id.equals(n.local_id)) {
                    found[0] = n;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Renews the app login's token on the server, as a password change on another device does. */
    private void renewTokenElsewhere() throws Exception {
        // Posting change_password with the unchanged password keeps the login usable but makes the
        // server issue a new token; the nanoTime-based requestid differs on every call.
        String form = "request=change_password/v3.0&version=3.0&new_password=asha123"
                + "&token=" + NoteUtils.getToken(app) + "&login_id=" + NoteUtils.getLoginId(app)
                + "&user_id=10001&requestid=" + URLEncoder.encode("r" + System.nanoTime(), "UTF-8");
        HttpResponse<String> reply = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("https://app.notesapp.example/notesv3/operate"))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString());
        // The reply body is used as the assertion message, so a refusal shows what the server
        // answered.
        assertTrue(reply.body(), reply.body().contains("\"success\":1"));
    }

    @Test
    public void anAttachmentIsUploadedThenDownloadedFromTheBucket() throws Exception {
        signIn();
        send(pdfNote());
        Note note = sent(false);
        // Once the server's copy is stored, no queued request is left under the note's local id.
        assertFalse(new ServerRequestRepository(app).existsById(note.local_id));

        // the note as another member's device has it: no file yet, fetched through the queue
        note.mmpath_local = null;
        // Clearing mmpath_local and saving makes the note look not yet downloaded, so the check
        // below cannot pass on the uploader's own file.
        new NoteRepository(app).updateNote(note);
        app.startService(new Intent(app, MediaDownloaderService.class));
        StartedServices.run();
        // The event is posted only after the service has been started and run, the same order
        // downloadPdf keeps.
        EventBus.getDefault().post(new MediaDownloaderEvent(note, MediaDownloaderEvent.downloadType, null));

        String id = note.id;
        // Each poll reloads the note from the repository rather than reading the object posted in
        // the event.
        waitFor("the download", 60, () -> new NoteRepository(app).getNoteById(id).mmpath_local != null);
        assertArrayEquals(PDF, Files.readAllBytes(new File(new NoteRepository(app).getNoteById(id).mmpath_local).toPath()));
    }

    @Test
    public void aDownloadThatFailsLeavesTheQueue() throws Exception {
        signIn();
        // Size 0 and a path expected to fail.
        downloadPdf("300099", 0, "https://media-bucket.example/multimedia/2026-12-01/gone.pdf");

        ServerRequestRepository requests = new ServerRequestRepository(app);
        // A failed download is dropped from the queue, not kept for a retry, and the note's path
        // stays null.
        waitFor("the failed download to leave the queue", 30, () -> !requests.existsById("300099"));
        assertNull(new NoteRepository(app).getNoteById("300099").mmpath_local);
        // the next poll finds the queue empty and the service stops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        StartedServices.run();
        // get returns null once the downloader has stopped.
        assertNull(StartedServices.get(MediaDownloaderService.class));
    }

    @Test
    public void aSavedDownloadTriedMomentsAgoIsFetchedOnceItsRetryWindowIsOver() throws Exception {
        signIn();
        Note note = storePdf("300097", 0, "https://media-bucket.example/promo-uniform-shop.png");
        ServerRequest saved = new ServerRequest();
        saved.id = note.id;
        saved.request = MediaDownloaderEvent.downloadTag;
        saved.message = NoteUtils.getNoteJson(note).toString();
        // The saved request carries downloadTag and the note's JSON, and its last try is set 14
        // seconds back, so it is picked up as a download tried shortly before.
        saved.lastTryTS = new Date(System.currentTimeMillis() - 14_000);
        new ServerRequestRepository(app).insertRequest(saved);

        app.startService(new Intent(app, MediaDownloaderService.class));
        StartedServices.run();
        // A real one-second pause comes before the main looper is advanced 21 seconds; only after
        // that is the saved request expected to be fetched.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        waitFor("the download", 60, () -> new NoteRepository(app).getNoteById("300097").mmpath_local != null);
    }

    @Test
    public void aPdfThatArrivesShortIsNotKeptAsDownloaded() throws Exception {
        signIn();
        // the note says 512 KB; the bucket holds a much smaller file under its path
        downloadPdf("300098", 512, "https://media-bucket.example/promo-uniform-shop.png");

        ServerRequestRepository requests = new ServerRequestRepository(app);
        // A file shorter than the size the note gives is not kept: the request still leaves the
        // queue and mmpath_local stays null.
        waitFor("the short download to leave the queue", 30, () -> !requests.existsById("300098"));
        assertNull(new NoteRepository(app).getNoteById("300098").mmpath_local);
    }

    @Test
    public void anUploadAnswered502IsSentAgainWithTheNewToken() throws Exception {
        signIn();
        CreateAttachmentActivity composer = pdfNote();
        String oldToken = NoteUtils.getToken(app);
        renewTokenElsewhere();

        send(composer);

        // The first attempt, made with the stale token, ends in this toast; sent(true) then
        // advances the clock each poll so that the resend with the new token comes due.
        waitFor("the refusal", 30, () -> "Unable to upload. Please try again".equals(ShadowToast.getTextOfLatestToast()));
        Note note = sent(true);
        // The token stored in the app has been replaced, and the note reached the server with its
        // text unchanged.
        assertFalse(oldToken.equals(NoteUtils.getToken(app)));
        assertEquals("Reading list", note.message);
    }

    /** Stores a PDF note of group 20001 and asks the running downloader service for its file. */
    private void downloadPdf(String id, long sizeKb, String path) {
        Note note = storePdf(id, sizeKb, path);
        app.startService(new Intent(app, MediaDownloaderService.class));
        StartedServices.run();

        EventBus.getDefault().post(new MediaDownloaderEvent(note, MediaDownloaderEvent.downloadType, null));
    }

    private Note storePdf(String id, long sizeKb, String path) {
        Note note = new Note();
        // id equals local_id, so sent never mistakes such a note for a server copy, and the queue
        // checks look requests up by this same id.
        note.id = note.local_id = id;
        note.note_type = 7;
        note.mmtype = 4;
        note.mmsize = sizeKb;
        note.mmpath = path;
        // The text fields are set to empty strings rather than left null, and 10002 fills the
        // composer and the created-by and updated-by fields.
        note.message = note.title = note.tags = note.recipient_id = "";
        note.channel_id = "20001";
        note.composer_id = note.systemCreatedBy = note.systemUpdatedBy = "10002";
        new NoteRepository(app).insertNote(note);
        return note;
    }
}
