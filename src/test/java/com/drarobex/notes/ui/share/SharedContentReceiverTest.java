/*
 * Covers content shared in from other apps. Each test builds a SEND or SEND_MULTIPLE intent,
 * checks that the package manager resolves it to the receiver activity, waits for the list of two
 * groups, taps one and follows the composer intent it starts. Where a note is sent, the test runs
 * the composer, saves through the menu and confirms the dialog. It then polls the note store,
 * running started services each round, until a copy with a server-side id appears. Other tests
 * check the composer chosen for several images, a watermarked image, a PDF, and the refusal
 * without storage permission.
 */
package com.drarobex.notes.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.StartedServices;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.notechannel.NoteChannelRecyclerAdapter;
import com.drarobex.notes.ui.createnote.CreateAttachmentActivity;
import com.drarobex.notes.ui.createnote.CreateImageNoteActivity;
import com.drarobex.notes.ui.createnote.CreateNoteActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * D9: text, images and a PDF shared from another app (the manifest's SEND and SEND_MULTIPLE
 * filters) reach the list of groups Asha administers; the picked group's composer opens with
 * what was shared, and the note is sent from there.
 */
public class SharedContentReceiverTest extends AppTest {

    /**
     * Robolectric's application; it resolves the share intents and backs the repositories.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void stopServices() {
        StartedServices.stopAll();
    }

    /**
     * Signs in and opens the main screen; returns once its app-open notes sync has been stored.
     * Coming after a compose reply, that sync would store the sent note again as a received one.
     */
    private static void signIn() throws InterruptedException {
        SignIn.mainScreenSynced(SignIn.as("9800000001", "asha123"));
    }

    /** The share as another app sends it: resolved by the manifest's filters. */
    private SharedContentReceiverActivity receive(Intent share) throws InterruptedException {
        // Setting the package limits resolution to this app, so the assertion checks this app's
        // manifest filters rather than any other handler.
        share.setPackage(app.getPackageName());
        assertEquals(SharedContentReceiverActivity.class.getName(),
                app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        SharedContentReceiverActivity receiver = Robolectric.buildActivity(SharedContentReceiverActivity.class, share).setup().get();
        RecyclerView groups = receiver.findViewById(R.id.chat_recyclerview);
        // The list is filled asynchronously, and exactly two groups are expected for this user;
        // pick depends on the list being ready.
        waitFor("the groups", 30, () -> groups.getAdapter() != null && groups.getAdapter().getItemCount() == 2);
        return receiver;
    }

    /** Taps the group in the list and returns the composer it opens. */
    private static Intent pick(SharedContentReceiverActivity receiver, String groupId) throws InterruptedException {
        RecyclerView groups = receiver.findViewById(R.id.chat_recyclerview);
        NoteChannelRecyclerAdapter adapter = (NoteChannelRecyclerAdapter) groups.getAdapter();
        // position stays -1 if no group has the id, and the view-holder lookup then returns null
        // and fails at the click; with duplicate ids the last match wins.
        int position = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (groupId.equals(adapter.getChannel(i).id)) {
                position = i;
            }
        }
        // A manual measure and layout into 1000 x 2000 pixels attaches row view holders; without
        // them findViewHolderForAdapterPosition would find nothing.
        groups.measure(0, 0);
        groups.layout(0, 0, 1000, 2000);
        groups.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The one-element array lets the lambda keep the intent it polled, since a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        waitFor("the composer", 30, () -> (next[0] = shadowOf(receiver).getNextStartedActivity()) != null);
        // The receiver finishes itself as it hands over to the composer.
        assertTrue(receiver.isFinishing());
        return next[0];
    }

    private static void send(Activity composer) {
        // Saving is a menu action followed by a confirming dialog; each idle() lets the posted UI
        // work run before the next step.
        shadowOf(composer).clickMenuItem(R.id.action_save);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_positive_btn).performClick();
        idle();
    }

    /**
     * Polls, with a limit of 60, for a note matching the predicate with state 1 whose id differs
     * from its local_id, skipping the local draft whose id is still its local id. Running started
     * services on each round lets the queued send make progress inside the loop.
     */
    private Note stored(Predicate<Note> which) throws InterruptedException {
        NoteRepository notes = new NoteRepository(app);
        Note[] found = new Note[1];
        waitFor("the stand-in's copy", 60, () -> {
            StartedServices.run();
            // Only the 100 most recent notes are searched.
            for (Note n : notes.getRecentNotes(100)) {
                if (which.test(n) && n.state == 1 && !n.id.equals(n.local_id)) {
                    found[0] = n;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void sharedTextGoesToThePickedGroup() throws Exception {
        signIn();
        SharedContentReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Field trip").putExtra(Intent.EXTRA_TEXT, "Forms for the zoo trip are due on Friday."));

        Intent composer = pick(receiver, "20002");

        assertEquals(CreateNoteActivity.class.getName(), composer.getComponent().getClassName());
        // The composer receives the picked group's id and the signed-in user's id as string
        // extras.
        assertEquals("20002", composer.getStringExtra("channel_id"));
        assertEquals("10001", composer.getStringExtra("user_id"));
        CreateNoteActivity note = Robolectric.buildActivity(CreateNoteActivity.class, composer).setup().get();
        // idle() and one round of started services let the composer fill in the shared text before
        // it is read.
        idle();
        StartedServices.run();
        assertEquals("Forms for the zoo trip are due on Friday.", ((EditText) note.findViewById(R.id.message_edittext)).getText().toString());
        send(note);
        Note sent = stored(n -> "Forms for the zoo trip are due on Friday.".equals(n.message));
        // The shared subject becomes the note's title.
        assertEquals("Field trip", sent.title);
        assertEquals("20002", sent.channel_id);
    }

    @Test
    public void sharedImagesOpenTheImageComposerWithEveryImage() throws Exception {
        signIn();
        ArrayList<Uri> images = new ArrayList<>();
        // The content URIs are only passed along; the test compares the list, not the images
        // behind it.
        images.add(Uri.parse("content://media/external/images/media/11"));
        images.add(Uri.parse("content://media/external/images/media/12"));
        SharedContentReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));

        Intent composer = pick(receiver, "20001");

        assertEquals(CreateImageNoteActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, composer.getAction());
        // List equality shows that every URI arrived, in the same order.
        assertEquals(images, composer.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSharedImageThatHasAWatermarkGetsNoSecondOne() throws Exception {
        signIn();
        ChannelRepository channels = new ChannelRepository(app);
        Channel group = channels.getChannelById("20001");
        // Watermarking is switched on for the group in the local store before sharing, so only the
        // haswm extra can keep a second mark off the image.
        group.watermark_enabled = true;
        group.watermark_text = "Green Valley School";
        channels.updateChannel(group);
        File photo = new File(Environment.getExternalStorageDirectory(), "marked.jpg");
        // A plain blue 600 x 400 bitmap has a red channel of 0 everywhere, and after JPEG
        // compression at quality 95 it stays far below 128.
        Bitmap plain = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            plain.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The haswm extra marks the shared image as already watermarked.
        SharedContentReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)).putExtra("haswm", true));

        CreateImageNoteActivity composer = Robolectric.buildActivity(CreateImageNoteActivity.class, pick(receiver, "20001")).setup().get();
        RecyclerView images = composer.findViewById(R.id.attachment_recyclerview);
        // The image list fills asynchronously; one item means the shared file was loaded.
        waitFor("the shared image", 30, () -> images.getAdapter().getItemCount() == 1);
        StartedServices.run();
        send(composer);

        Note sent = stored(n -> n.note_type == 3);
        // The sent note still carries the watermark flag, even though no second mark may be drawn.
        assertTrue(sent.has_watermark);
        byte[] jpeg = Files.readAllBytes(new File(sent.mmpath_local).toPath());
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Every pixel is checked: a red value of 128 or more would mean a yellowish mark (yellow
        // has full red) lies over the blue background, which has red 0.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                assertTrue("a yellow watermark at " + x + "," + y, Color.red(image.getPixel(x, y)) < 128);
            }
        }
    }

    @Test
    public void aSharedPdfIsAttachedAndSent() throws Exception {
        signIn();
        File pdf = new File(Environment.getExternalStorageDirectory(), "exam schedule.pdf");
        // Only a header line is written, because the test needs a file to attach, not a readable
        // PDF.
        Files.write(pdf.toPath(), "%PDF-1.4 exam schedule".getBytes(StandardCharsets.US_ASCII));
        SharedContentReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf)));

        Intent composer = pick(receiver, "20001");

        assertEquals(CreateAttachmentActivity.class.getName(), composer.getComponent().getClassName());
        CreateAttachmentActivity attachment = Robolectric.buildActivity(CreateAttachmentActivity.class, composer).setup().get();
        RecyclerView files = attachment.findViewById(R.id.attachment_recyclerview);
        waitFor("the shared file", 30, () -> files.getAdapter().getItemCount() == 1);
        StartedServices.run();
        send(attachment);
        Note sent = stored(n -> n.note_type == 7);
        assertEquals("20001", sent.channel_id);
        // The remote media path must start with the media bucket's address, showing that the file
        // was uploaded before the note was sent.
        assertTrue(sent.mmpath.startsWith("https://media-bucket.example/"));
    }

    @Test
    public void withoutStoragePermissionNothingIsOpened() throws Exception {
        signIn();
        // Denying storage is checked at the tap on a group; the group list still loads first, as
        // receive() requires.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedContentReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "A note"));
        RecyclerView groups = receiver.findViewById(R.id.chat_recyclerview);
        groups.measure(0, 0);
        groups.layout(0, 0, 1000, 2000);

        // Position 0 is the first listed group; which group is picked does not matter, since no
        // composer may open.
        groups.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();

        // The refusal appears as a toast, and the receiver finishes without starting any activity.
        assertEquals("To share media, please allow storage permission from your device settings", ShadowToast.getTextOfLatestToast());
        assertTrue(receiver.isFinishing());
        assertNull(shadowOf(receiver).getNextStartedActivity());
    }
}
