/*
 * Robolectric tests fill in each note composer, send it through the save menu and its "Share Note"
 * dialog, then poll the local NoteRepository until the server's copy has replaced the local note.
 * StartedServices.run is called during setup and while polling so the services a composer starts
 * actually run, and stopAll after each test keeps them from running into the next. signIn leaves a
 * synced, closed main screen behind so no later sync or message gets mixed with a composer's.
 * Refusals are read from snackbars gathered by walking the view tree, or from toasts.
 */
package com.drarobex.notes.ui.createnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.StartedServices;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.views.CheckListItemView;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * D1-D6 and their rules: each composer opened as the group screen opens it, filled in and sent;
 * the note comes back from the stand-in as stored there (its id, state 1) and is listed in the
 * group's notes.
 */
public class ComposersTest extends AppTest {

    /**
     * The application context is used to build intents and the NoteRepository that stored reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        // Services started by one test are stopped here so they cannot touch the next test's
        // notes.
        StartedServices.stopAll();
    }

    /**
     * Signs in as Asha, admin of Class 5A, and opens the main screen the login leads to; returns
     * once the notes sync the main screen asks for half a second after it starts (app open) has
     * been stored. Coming after a compose reply, that sync would store the sent note again as a
     * received one (state 2), and its answer could still be arriving when the test ends. The main
     * screen is then closed: a message it shows later would take the place of a composer's message.
     */
    static void signIn() throws InterruptedException {
        SignIn.mainScreenSynced(SignIn.as("9800000001", "asha123")).get().finish();
    }

    /** Opens a composer as ChannelActivity does for Class 5A. */
    private <T extends Activity> T open(Class<T> composer, Intent extra) throws InterruptedException {
        // The user_id and channel_id extras name the sender and the group, as ChannelActivity
        // passes them.
        Intent intent = new Intent(app, composer).putExtra("user_id", "10001").putExtra("channel_id", "20001");
        // Extra fields from the caller are merged on top, so a test can add settings without
        // changing the base intent.
        if (extra != null) {
            intent.putExtras(extra);
        }
        T activity = Robolectric.buildActivity(composer, intent).setup().get();
        // idle first, so services the composer started in onCreate are queued before
        // StartedServices.run carries them out.
        idle();
        StartedServices.run();
        return activity;
    }

    /** Save, then Send in the "Share Note" dialog. */
    private static void send(Activity composer) {
        // Save opens the "Share Note" dialog; checking its title makes sure the positive button
        // clicked next is the send.
        shadowOf(composer).clickMenuItem(R.id.action_save);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Share Note", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.tv_positive_btn).performClick();
        idle();
    }

    /** The stand-in's copy of a note the app sent, once it has replaced the local one. */
    private Note stored(String what, Predicate<Note> which) throws InterruptedException {
        // Only the 100 most recent notes are scanned, which is enough for the few notes a test
        // creates.
        NoteRepository notes = new NoteRepository(app);
        Note[] found = new Note[1];
        // Each poll runs the queued services first, so the upload and the stored reply can make
        // progress between checks.
        waitFor("the stand-in's copy of " + what, 60, () -> {
            StartedServices.run();
            for (Note n : notes.getRecentNotes(100)) {
                // State 1 together with an id that differs from local_id marks the server's copy;
                // the local draft still has the two ids equal.
                if (which.test(n) && n.state == 1 && !n.id.equals(n.local_id)) {
                    found[0] = n;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The messages the screen has shown in snackbars, last one last. */
    static java.util.List<String> snackbars(Activity activity) {
        // a message shown while another one is up comes once that one has slid away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Texts are gathered depth-first through the decor view, so they come in view-tree order.
        java.util.List<String> texts = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, java.util.List<String> texts) {
        // A snackbar's message view carries Material's snackbar_text id, which marks it apart from
        // every other TextView.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Lets the screen's messages time out and slide away, so that the next one shows at once: one
     * shown while another is up waits in Material's SnackbarManager, which holds it only weakly, and
     * a garbage collection then drops it unseen.
     */
    static void messagesGone(Activity activity) throws InterruptedException {
        // snackbars idles half a second on each poll, so the wait moves the main looper on until
        // no snackbar is left.
        waitFor("the screen's messages to go", 10, () -> snackbars(activity).isEmpty());
    }

    /** The message the screen shows last, read before it goes. */
    private static String snackbar(Activity activity) throws InterruptedException {
        // The texts are read before waiting for them to go, since after messagesGone none would be
        // left to read.
        java.util.List<String> texts = snackbars(activity);
        messagesGone(activity);
        // null stands for no message at all, so a test expecting a text fails with a clear
        // comparison.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    private File file(String name, byte[] bytes) throws Exception {
        // The files are written to external storage, and the picker results below point at them by
        // URI.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void aTextNoteGoesToTheGroup() throws Exception {
        signIn();
        CreateNoteActivity composer = open(CreateNoteActivity.class, null);
        // no loading dialog that nothing closes covers the composer
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // The recipients line shows the group named by channel_id 20001.
        assertEquals("Class 5A", ((TextView) composer.findViewById(R.id.recipients_textview)).getText().toString());
        ((EditText) composer.findViewById(R.id.title_edittext)).setText("Library");
        ((EditText) composer.findViewById(R.id.message_edittext)).setText("Bring your library books tomorrow.");

        send(composer);

        // Sending sets RESULT_OK on the composer before the upload finishes, so this can be
        // checked at once.
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        Note note = stored("the text note", n -> "Bring your library books tomorrow.".equals(n.message));
        assertEquals("Library", note.title);
        assertEquals("20001", note.channel_id);
        // The text composer is expected to send note_type 1, unlike the other composers checked
        // below.
        assertEquals(1, note.note_type);
        // the class's parents get it from the stand-in
        JSONArray delivered = AnotherDevice.login("priya.shah", "priya123")
                .send(new JSONObject().put("request", "notes/v3.2").put("lastsyncts", "-1"))
                .getJSONObject("response").getJSONArray("notes");
        boolean found = false;
        for (int i = 0; i < delivered.length(); i++) {
            // The flag is ORed over every delivered note, so the order of the list does not
            // matter.
            found |= note.id.equals(delivered.getJSONObject(i).getString("id"));
        }
        assertTrue(found);
    }

    @Test
    public void anEmptyNoteIsRefused() throws Exception {
        signIn();
        CreateNoteActivity composer = open(CreateNoteActivity.class, null);

        send(composer);

        // With neither title nor message, sending is refused by a snackbar and the screen stays
        // open.
        assertEquals("No Message Provided", snackbar(composer));
        assertFalse(composer.isFinishing());
    }

    @Test
    public void aChecklistIsSentAsShownNewestFirst() throws Exception {
        signIn();
        CreateCheckListViewGroupActivity composer = open(CreateCheckListViewGroupActivity.class, null);
        ViewGroup rows = composer.findViewById(R.id.view_container);
        // Each add inserts a new row at index 0, so getChildAt(0) is always the row just added.
        composer.findViewById(R.id.rl_add_item).performClick();
        ((CheckListItemView) rows.getChildAt(0)).setText("Water bottle");
        // After this second add, "Sports shoes" is at index 0 and "Water bottle" at index 1, the
        // order the sent message must keep.
        composer.findViewById(R.id.rl_add_item).performClick();
        ((CheckListItemView) rows.getChildAt(0)).setText("Sports shoes");
        // Back with items asks to discard; keeping the note leaves the list as it was
        composer.onBackPressed();
        // The positive button of the discard dialog keeps the note.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive_btn).performClick();

        send(composer);

        Note note = stored("the checklist", n -> n.note_type == 2);
        // A checklist's message is a JSON array of objects with item and status keys, in the order
        // the rows were shown.
        JSONArray items = new JSONArray(note.message);
        assertEquals(2, items.length());
        assertEquals("Sports shoes", items.getJSONObject(0).getString("item"));
        assertEquals("Water bottle", items.getJSONObject(1).getString("item"));
        assertEquals(0, items.getJSONObject(1).getInt("status"));
    }

    @Test
    public void anEventNoteCarriesItsTimesAndDescription() throws Exception {
        signIn();
        CreateRSVPNoteActivity composer = open(CreateRSVPNoteActivity.class, null);
        ((EditText) composer.findViewById(R.id.title_edittext)).setText("Parents' meeting");
        ((EditText) composer.findViewById(R.id.message_edittext)).setText("In the school hall.");

        send(composer);

        Note note = stored("the event note", n -> n.note_type == 4);
        // An event note's message is a JSON object holding the description, the response and the
        // two times.
        JSONObject event = new JSONObject(note.message);
        assertEquals("In the school hall.", event.getString("description"));
        assertEquals(-1, event.getInt("response"));
        // The times are compared as strings, so the check holds as long as both share the same
        // sortable layout.
        assertTrue(event.getString("beginTime").compareTo(event.getString("endTime")) < 0);
        assertEquals("Parents' meeting", note.title);
    }

    /** Takes a photo with the in-app camera (its result names the saved file) and waits for the preview. */
    private void takePhoto(CreateImageNoteActivity composer) throws Exception {
        // Registering free blocks for external storage gives the composer a size report for that
        // path when it takes the photo.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        File photo = new File(Constants.imagesDir, "IMG_camera.jpg");
        photo.getParentFile().mkdirs();
        // A 64 by 48 bitmap saved as JPEG gives the composer a real image file to decode and
        // preview.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(composer).clickMenuItem(R.id.action_camera);
        idle();
        // The camera menu item starts an in-app camera for a result; the test answers that
        // request.
        Intent camera = shadowOf(composer).getNextStartedActivityForResult().intent;
        // The result names the saved file through the "filename" extra rather than a data URI.
        shadowOf(composer).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("filename", photo.getPath()));
        waitFor("the preview", 30, () -> composer.findViewById(R.id.preview_cardview).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anImageFromTheCameraIsUploadedWithItsNote() throws Exception {
        signIn();
        CreateImageNoteActivity composer = open(CreateImageNoteActivity.class, null);
        takePhoto(composer);
        ((EditText) composer.findViewById(R.id.message_edittext)).setText("The new playground");

        send(composer);

        Note note = stored("the image note", n -> n.note_type == 3);
        assertEquals("The new playground", note.message);
        // An mmpath starting with the media bucket prefix shows the image was uploaded and its
        // local path replaced by that address.
        assertTrue(note.mmpath, note.mmpath.startsWith("https://media-bucket.example/"));
    }

    @Test
    public void aScheduleCancelledOnTheImageScreenSendsAtOnce() throws Exception {
        signIn();
        CreateImageNoteActivity composer = open(CreateImageNoteActivity.class, null);
        takePhoto(composer);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Picking a time a day ahead sets a schedule on the composer, which the cancel button then
        // removes.
        composer.onDateTimePicked(tomorrow);

        composer.findViewById(R.id.iv_cancel_schedule).performClick();
        send(composer);

        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        Note note = stored("the image note", n -> n.note_type == 3);
        // A null schedulets shows the note went out with no schedule, after the cancel.
        assertNull(note.schedulets);
    }

    /** Attaches a PDF through the file picker's result and waits until it is listed. */
    private void attachPdf(CreateAttachmentActivity composer, String name, int listed) throws Exception {
        File pdf = file(name, ("%PDF-1.4 " + name).getBytes(StandardCharsets.US_ASCII));
        // onActivityResult is called directly with request code 1, the code this composer handles
        // as a picked file.
        composer.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        androidx.recyclerview.widget.RecyclerView list = composer.findViewById(R.id.attachment_recyclerview);
        // Attaching runs asynchronously, so the wait lasts until the adapter holds exactly the
        // expected number of files.
        waitFor(name, 30, () -> list.getAdapter().getItemCount() == listed);
    }

    @Test
    public void aPdfIsUploadedWithItsNote() throws Exception {
        signIn();
        CreateAttachmentActivity composer = open(CreateAttachmentActivity.class, null);
        attachPdf(composer, "timetable.pdf", 1);
        ((EditText) composer.findViewById(R.id.message_edittext)).setText("Term two timetable");

        send(composer);

        Note note = stored("the pdf note", n -> n.note_type == 7);
        assertEquals("Term two timetable", note.message);
        assertEquals("pdf", note.extension_type);
        assertTrue(note.mmpath.startsWith("https://media-bucket.example/"));
    }

    @Test
    public void theAttachmentScreenStopsAtFive() throws Exception {
        signIn();
        CreateAttachmentActivity composer = open(CreateAttachmentActivity.class, null);
        for (int i = 1; i <= 5; i++) {
            // Each round waits for i items, so the fifth round ends with five files attached.
            attachPdf(composer, "sheet" + i + ".pdf", i);
        }

        // The sixth add is refused by a snackbar and starts no picker, which the last assertion
        // checks.
        composer.findViewById(R.id.iv_add_image).performClick();

        assertEquals("More than 5 attachment are not allowed.", snackbar(composer));
        assertNull(shadowOf(composer).getNextStartedActivity());
    }

    @Test
    public void removingOneOfTwoPdfsLeavesTheOther() throws Exception {
        signIn();
        CreateAttachmentActivity composer = open(CreateAttachmentActivity.class, null);
        attachPdf(composer, "first.pdf", 1);
        attachPdf(composer, "second.pdf", 2);
        androidx.recyclerview.widget.RecyclerView list = composer.findViewById(R.id.attachment_recyclerview);
        // Measuring and laying out the list creates its view holders, without which
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_remove).performClick();
        idle();

        assertEquals(1, list.getAdapter().getItemCount());
        // The name field shows the remaining file's name without its extension, "second" for
        // second.pdf.
        assertEquals("second", ((TextView) composer.findViewById(R.id.textView_pdf_file_name_field)).getText().toString());
    }

    @Test
    public void thePdfScreenKeepsItsFilesWhenRecreated() throws Exception {
        signIn();
        // The controller is kept so the same composer can be recreated below.
        org.robolectric.android.controller.ActivityController<CreateAttachmentActivity> controller = Robolectric.buildActivity(
                CreateAttachmentActivity.class, new Intent(app, CreateAttachmentActivity.class)
                        .putExtra("user_id", "10001").putExtra("channel_id", "20001")).setup();
        attachPdf(controller.get(), "notice.pdf", 1);
        ((EditText) controller.get().findViewById(R.id.message_edittext)).setText("The notice");

        // recreate destroys and rebuilds the activity, so the files and text must come back from
        // saved state.
        controller.recreate();

        CreateAttachmentActivity again = controller.get();
        androidx.recyclerview.widget.RecyclerView list = again.findViewById(R.id.attachment_recyclerview);
        // The restored list may refill asynchronously, so the wait lasts until it holds the one
        // file again.
        waitFor("the restored file", 30, () -> list.getAdapter().getItemCount() == 1);
        assertEquals("notice", ((TextView) again.findViewById(R.id.textView_pdf_file_name_field)).getText().toString());
        assertEquals("The notice", ((EditText) again.findViewById(R.id.message_edittext)).getText().toString());
    }

    @Test
    public void aVoiceFileIsAttachedAndSent() throws Exception {
        signIn();
        // the player opens any file as a five-second clip
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        CreateVoiceNoteActivity composer = open(CreateVoiceNoteActivity.class, null);
        File audio = file("assembly.m4a", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0});

        // Request code 2 is the code this composer handles as a picked audio file; the MIME type
        // is given with the URI.
        composer.onActivityResult(2, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(audio), "audio/mp4"));
        // The delete button becomes visible only once the audio is accepted, so it marks a
        // successful attach.
        waitFor("the attached audio", 30, () -> composer.findViewById(R.id.delete_audio).getVisibility() == View.VISIBLE);
        send(composer);

        Note note = stored("the voice note", n -> n.note_type == 6);
        // A voice note is expected to be stored with mmtype 3 next to its note_type 6.
        assertEquals(3, note.mmtype);
        assertTrue(note.mmpath.startsWith("https://media-bucket.example/"));
    }

    @Test
    public void aVoiceFileThePlayerCannotOpenIsNotAttached() throws Exception {
        signIn();
        // the player opens no file
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        CreateVoiceNoteActivity composer = open(CreateVoiceNoteActivity.class, null);
        File audio = file("broken.m4a", new byte[]{1, 2, 3, 4});

        composer.onActivityResult(2, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(audio), "audio/mp4"));
        waitFor("the refusal", 30, () -> "Unable to select the audio file".equals(ShadowToast.getTextOfLatestToast()));

        // The refused file leaves the delete button invisible and the composer open.
        assertEquals(View.INVISIBLE, composer.findViewById(R.id.delete_audio).getVisibility());
        assertFalse(composer.isFinishing());
    }

    @Test
    public void aScheduleMustBeBetweenAMinuteAndNinetyDaysAhead() throws Exception {
        signIn();
        CreateNoteActivity composer = open(CreateNoteActivity.class, null);
        // An hour back is in the past, 30 seconds ahead is under the one-minute minimum, and 91
        // days ahead is over the 90-day limit.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR, -1);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.SECOND, 30);
        Calendar far = Calendar.getInstance();
        far.add(Calendar.DAY_OF_YEAR, 91);

        composer.onDateTimePicked(past);
        assertEquals("Your can't schedule in the past.", snackbar(composer));
        composer.onDateTimePicked(soon);
        assertEquals("Please select the time to be greater than one minute from now.", snackbar(composer));
        composer.onDateTimePicked(far);
        assertEquals("Your schedule time is more than 90 days.", snackbar(composer));
        // After all three refusals the schedule button stays GONE, since no picked time was
        // accepted.
        assertEquals(View.GONE, composer.findViewById(R.id.tv_schedule_btn).getVisibility());
    }

    @Test
    public void aScheduledNoteIsHeldByTheServerUntilItsTime() throws Exception {
        signIn();
        CreateNoteActivity composer = open(CreateNoteActivity.class, null);
        ((EditText) composer.findViewById(R.id.message_edittext)).setText("Fees are due on Monday.");
        Calendar inTwoHours = Calendar.getInstance();
        inTwoHours.add(Calendar.HOUR, 2);

        composer.onDateTimePicked(inTwoHours);
        // The schedule button sends the note as scheduled; the composer ends with RESULT_CANCELED
        // rather than RESULT_OK.
        composer.findViewById(R.id.tv_schedule_btn).performClick();
        idle();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(composer).getResultCode());
        NoteRepository notes = new NoteRepository(app);
        waitFor("the server's schedule", 60, () -> {
            StartedServices.run();
            for (Note n : notes.getRecentNotes(100)) {
                // The first note with this message decides the poll: it passes only once
                // schedulestate is 2 and the server's id has replaced the local one.
                if ("Fees are due on Monday.".equals(n.message) && n.schedulestate == 2) {
                    return !n.id.equals(n.local_id);
                }
            }
            return false;
        });
    }
}
