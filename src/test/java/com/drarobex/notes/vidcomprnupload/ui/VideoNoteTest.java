/*
 * Drives the video note composer from the user's pick through the size check, saving with
 * confirmation, the upload, and the download back. open starts the composer for a group, and pick
 * registers a duration for the file with Robolectric's metadata shadow, clicks the add button and
 * answers the chooser with the file's URI. The first test polls the note repository until the sent
 * video note appears, then clears its local path, enqueues a download and compares the fetched
 * bytes with the ones written. The second test picks a file over the limit and checks that nothing
 * is taken.
 */
package com.drarobex.notes.vidcomprnupload.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.StartedServices;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.services.FileDownloadService;
import com.drarobex.notes.services.FileUploadService;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * D7: a video note is picked, checked, handed to FileUploadService, which puts the file into the
 * media bucket (S3) and then sends the note with its URL; the file is then downloaded back from
 * the bucket by the video download service.
 */
public class VideoNoteTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        // Services started by one test are stopped after it, so they cannot keep working into the
        // next test.
        StartedServices.stopAll();
    }

    private CreateVideoNoteActivity open() {
        Intent intent = new Intent(app, CreateVideoNoteActivity.class)
                .putExtra("user_id", "10001").putExtra("channel_id", "20001");
        CreateVideoNoteActivity composer = Robolectric.buildActivity(CreateVideoNoteActivity.class, intent).setup().get();
        idle();
        StartedServices.run();
        return composer;
    }

    /** Picks the file from the chooser the screen opens, as the user would. */
    private void pick(CreateVideoNoteActivity composer, File video, long durationMs) {
        // The shadow retriever has no real media to read, so the duration is registered for the
        // file's path before the screen asks for it. The file's random bytes are not a playable
        // video.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        composer.findViewById(R.id.iv_add_video).performClick();
        idle();
        // The add button opens a chooser for a result. The test answers that same request with
        // RESULT_OK and the file's URI, as a picker would.
        Intent chooser = shadowOf(composer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(composer).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        idle();
    }

    @Test
    public void aVideoIsUploadedToTheBucketSentAndDownloadedBack() throws Exception {
        SignIn.as("9800000001", "asha123");
        // A seeded Random gives the same 300,000 bytes on every run, far under the size limit, and
        // they are compared byte for byte after the download.
        byte[] bytes = new byte[300_000];
        new Random(3).nextBytes(bytes);
        File video = new File(Environment.getExternalStorageDirectory(), "relay.mp4");
        Files.write(video.toPath(), bytes);
        CreateVideoNoteActivity composer = open();

        pick(composer, video, 12_000);
        assertEquals(View.VISIBLE, composer.findViewById(R.id.preview_layout).getVisibility());
        ((EditText) composer.findViewById(R.id.message_edittext)).setText("The relay final");
        // Save asks for confirmation first. Only after the dialog's positive button does the
        // composer set RESULT_OK.
        shadowOf(composer).clickMenuItem(R.id.action_save);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_positive_btn).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());

        NoteRepository notes = new NoteRepository(app);
        // A one-element array, because the lambda below can only store its find through an
        // effectively final reference.
        Note[] sent = new Note[1];
        waitFor("the video note back from the stand-in", 90, () -> {
            StartedServices.run();
            for (Note n : notes.getRecentNotes(50)) {
                // Each round runs the services first so the upload and send can move on. A note
                // counts once its type is 8, its state 1 and its id no longer equals its local id.
                if (n.note_type == 8 && n.state == 1 && !n.id.equals(n.local_id)) {
                    sent[0] = n;
                    return true;
                }
            }
            return false;
        });
        assertEquals("The relay final", sent[0].message);
        // The URL itself is the failure message, so a wrong path shows in the report.
        assertTrue(sent[0].mmpath, sent[0].mmpath.startsWith("https://media-bucket.example/divid101/multimedia/"));

        // another device of the group gets the note without the file: it is fetched from the bucket
        sent[0].mmpath_local = null;
        // Clearing the local path and saving the note makes it look like one received without its
        // file, so the download has to fetch the file.
        notes.updateNote(sent[0]);
        FileDownloadService.enqueueDownload(app, sent[0]);
        String id = sent[0].id;
        waitFor("the download", 60, () -> {
            StartedServices.run();
            // The note is read fresh by id on each round, and the wait ends once the stored copy
            // has a local path again.
            return notes.getNoteById(id).mmpath_local != null;
        });
        // The downloaded file must equal the bytes written before the pick, so the round trip
        // neither cut nor changed them.
        assertArrayEquals(bytes, Files.readAllBytes(new File(notes.getNoteById(id).mmpath_local).toPath()));
    }

    @Test
    public void aVideoOverTheSizeLimitIsNotTaken() throws Exception {
        SignIn.as("9800000001", "asha123");
        // the school's limit (logindetails.videoduartion) is 60 MB
        File video = new File(Environment.getExternalStorageDirectory(), "long.mp4");
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(video, "rw")) {
            // setLength makes the file without writing data: 61 × 1024 × 1024 = 63,963,136 bytes,
            // 1 MB over the 60 MB limit.
            file.setLength(61L * 1024 * 1024);
        }
        CreateVideoNoteActivity composer = open();

        pick(composer, video, 30_000);

        // The rejection appears as a snackbar, read through the material library's snackbar text
        // id.
        TextView message = composer.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("You can upload only 60 MB video", message.getText().toString());
        // The preview stays hidden and no upload service exists, so no part of the file was taken.
        assertEquals(View.INVISIBLE, composer.findViewById(R.id.preview_layout).getVisibility());
        assertEquals(null, StartedServices.get(FileUploadService.class));
    }
}
