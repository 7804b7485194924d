/*
 * Robolectric tests of the media screens. The image preview shows a stored note's composer and
 * group, shares and forwards the image, and closes when the image has no local file. The video
 * player holds a player while resumed and releases it on pause, and it closes when given no file.
 * The audio player service posts progress and end events over EventBus. A nested ContentProvider
 * registered under the media store authority records inserted paths, so share and forward URIs can
 * be resolved and read back. Notes are inserted into the local repository before the screens open,
 * and started services are stopped after each test.
 */
package com.drarobex.notes.ui.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.StartedServices;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.noteobject.AudioPlayerObject;
import com.drarobex.notes.services.AudioPlayerService;
import com.drarobex.notes.ui.notelist.NoteListActivity;
import com.drarobex.notes.ui.share.SharedContentReceiverActivity;
import com.drarobex.notes.ui.videoplayer.VideoPlayerActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * D10: a received image in full screen with its composer and group, shared to other apps and
 * forwarded to a group; a video file played full screen; a voice note played by
 * AudioPlayerService, which reports its progress and length.
 */
public class MediaViewersTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        // Stopping every started service keeps one test's audio service from surviving into the
        // next; the voice-note test expects no service to remain.
        StartedServices.stopAll();
    }

    /** The device's media store, which the share and forward actions put the image into. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Inserted file paths in insertion order. A row's id is its index plus one, so the first
         * insert gets id 1.
         */
        private final List<String> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns one _ID row for each stored path equal to the first selection argument, and
            // an empty cursor when args is null. After inserting "/x.jpg", a query with {"/x.jpg"}
            // yields one row with id 1.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            for (int i = 0; i < files.size(); i++) {
                if (args != null && files.get(i).equals(args[0])) {
                    cursor.addRow(new Object[]{i + 1});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores the DATA column's path and returns the uri with the new list size appended,
            // which is the 1-based id of that row.
            files.add(values.getAsString(MediaStore.MediaColumns.DATA));
            return ContentUris.withAppendedId(uri, files.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the id back to the list, so id 1 opens index 0, read-only. An id beyond the
            // list fails with an index error.
            return ParcelFileDescriptor.open(new File(files.get((int) ContentUris.parseId(uri) - 1)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports this type whatever its content; the share assertion below expects
            // exactly this value.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** An image note of Rahul's in Class 5A, downloaded on this device. */
    private Note receivedImage(String localPath) {
        Note note = new Note();
        // Both ids are set to the value the preview is opened with below.
        note.id = note.local_id = "300088";
        note.note_type = 3;
        note.mmtype = 2;
        note.mmpath = "https://media-bucket.example/multimedia/2026-12-10/sports.jpg";
        // A null path gives a note that is not downloaded, which the second preview test relies
        // on.
        note.mmpath_local = localPath;
        note.message = "Sports day photos";
        note.title = "Sports day";
        note.tags = note.recipient_id = "";
        note.channel_id = "20001";
        note.mtype = 1;
        note.composer_id = note.systemCreatedBy = note.systemUpdatedBy = "10002";
        note.systemCreatedAt = note.capture_ts = new Date();
        // The note must be stored before the preview opens, because the preview is given only its
        // id.
        new NoteRepository(app).insertNote(note);
        return note;
    }

    private static void signIn() throws InterruptedException {
        Intent main = SignIn.as("9800000001", "asha123");
        // Building the main screen after sign-in gives the app a logged-in user; idle lets its
        // startup work finish.
        Robolectric.buildActivity(NoteListActivity.class, main).setup();
        idle();
    }

    @Test
    public void anImageIsShownWithItsComposerAndSharedAndForwarded() throws Exception {
        signIn();
        // The provider is registered before any menu action, so the share's media store inserts
        // land in DeviceMediaStore.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        File photo = new File(Environment.getExternalStorageDirectory(), "sports.jpg");
        // Exactly four bytes are written; the share check reads them back through the content uri
        // and expects a length of 4.
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        receivedImage(photo.getPath());

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(app, PreviewActivity.class).putExtra("note_id", "300088")).setup().get();
        TextView composer = preview.findViewById(R.id.note_composer_textview);
        // The composer name arrives asynchronously. Once it has loaded, the group name is read at
        // once.
        waitFor("the note's details", 30, () -> "Rahul Verma".equals(composer.getText().toString()));
        assertEquals("Class 5A", ((TextView) preview.findViewById(R.id.note_group_textview)).getText().toString());

        shadowOf(preview).clickMenuItem(R.id.action_share);
        // The share action starts a chooser, and the actual SEND intent sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content scheme shows the image went through the provider, and reading 4 bytes shows
        // openFile resolves that uri to the written file.
        assertEquals("content", image.getScheme());
        assertEquals(4, app.getContentResolver().openInputStream(image).readAllBytes().length);

        shadowOf(preview).clickMenuItem(R.id.action_forward);
        Intent forward = shadowOf(preview).getNextStartedActivity();
        assertEquals(SharedContentReceiverActivity.class.getName(), forward.getComponent().getClassName());
        // Forward must pass on the same uri that share produced, along with the note's title as
        // the subject.
        assertEquals(image, forward.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Sports day", forward.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void anImageNotYetDownloadedClosesThePreview() throws Exception {
        signIn();
        receivedImage(null);

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(app, PreviewActivity.class).putExtra("note_id", "300088")).setup().get();

        // With no local file, the preview finishes on its own once loading completes.
        waitFor("the preview to close", 30, preview::isFinishing);
    }

    @Test
    public void aVideoFileIsPreparedInThePlayerAndReleasedWhenLeft() throws Exception {
        org.robolectric.android.controller.ActivityController<VideoPlayerActivity> controller = playVideoFile();
        com.google.android.exoplayer2.ui.PlayerView view = controller.get().findViewById(R.id.player_view);
        assertNotNull(view.getPlayer());

        // Pausing alone must detach and release the player; the view's player becomes null.
        controller.pause();

        assertNull(view.getPlayer());
    }

    @Test
    public void aVideoPausedWithoutStoppingHasAPlayerAgainOnResume() throws Exception {
        org.robolectric.android.controller.ActivityController<VideoPlayerActivity> controller = playVideoFile();

        // a dialog over the player pauses it without stopping it
        controller.pause().resume();

        // The resume after the pause must attach a player again.
        assertNotNull(((com.google.android.exoplayer2.ui.PlayerView) controller.get().findViewById(R.id.player_view)).getPlayer());
    }

    /** The player started on a small local video file. */
    private org.robolectric.android.controller.ActivityController<VideoPlayerActivity> playVideoFile() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "relay.mp4");
        // The file holds 1024 zero bytes. Its plain path, not a url, is passed under
        // STREAMING_URL_KEY.
        Files.write(video.toPath(), new byte[1024]);
        return Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("STREAMING_URL_KEY", video.getPath())).setup();
    }

    @Test
    public void thePlayerWithoutAFileSaysSoAndCloses() {
        // With no extras and only create() run, the activity must toast and finish during
        // creation.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class)).create().get();

        assertEquals("Unable to stream, no media found", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    /** What the note rows listen to. */
    public static class PlayerEvents {
        /**
         * Events in arrival order; the test reads the last entry after each step.
         */
        final List<AudioPlayerObject> received = new ArrayList<>();

        /**
         * EventBus delivers posted AudioPlayerObject events to a registered subscriber through
         * this onEvent method.
         */
        public void onEvent(AudioPlayerObject event) {
            received.add(event);
        }
    }

    @Test
    public void aVoiceNoteIsPlayedWithProgressUntilStopped() throws Exception {
        // Every source is reported as 5000 ms long; the end assertion below expects a value of 5
        // from this length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        File audio = new File(Environment.getExternalStorageDirectory(), "assembly.m4a");
        Files.write(audio.toPath(), new byte[64]);
        PlayerEvents events = new PlayerEvents();
        // Registering before the service starts keeps the first events from being missed. The
        // finally block unregisters even when an assertion fails, so later tests are not affected.
        EventBus.getDefault().register(events);
        try {
            app.startService(new Intent(app, AudioPlayerService.class).putExtra("tag", "NoteObjectRecyleAdapter")
                    .putExtra("note_id", "300077").putExtra("audiofilepath", audio.getPath()));
            // Runs the started service so that playback begins.
            StartedServices.run();
            // Advancing the main looper by one second lets playback move forward, so the latest
            // event carries progress above zero.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            AudioPlayerObject progress = events.received.get(events.received.size() - 1);
            assertEquals(3, progress.getType());
            assertEquals("300077", progress.getNoteId());
            assertTrue(progress.getProgress() > 0);

            // After this event is posted and the service runs again, the test expects an end event
            // and no running service.
            EventBus.getDefault().post(new AudioPlayerObject(2, 0));
            StartedServices.run();

            AudioPlayerObject end = events.received.get(events.received.size() - 1);
            assertEquals(4, end.getType());
            assertEquals(5, end.getValue());
            assertNull(StartedServices.get(AudioPlayerService.class));
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }
}
