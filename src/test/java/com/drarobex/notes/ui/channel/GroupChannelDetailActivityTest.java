/*
 * Robolectric tests of the group info screen and the screens it opens: the invitation, a member's
 * profile, the media gallery and the picture cropper. Most tests open the info screen through
 * GroupsArea.groupInfo for an account and a group, act on views by id, and read back the intent
 * just started with GroupsArea.next. Results are checked in the visible texts, the clipboard, the
 * extras of started intents, or the channel row in ChannelRepository. Native graphics mode makes
 * Bitmap drawing and compression real, so the picture tests can write actual JPEG files to the
 * cache directory.
 */
package com.drarobex.notes.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.GroupsArea;
import com.drarobex.notes.Screens;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.ui.groupChannel.GroupProfileActivity;
import com.drarobex.notes.ui.invite.GroupInvitationActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * C4, C8: group info opened from the group screen's header; copy the code, invite, a member's
 * profile, remove a member with undo, the admin-only member menu and a new group picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChannelDetailActivityTest extends AppTest {

    /**
     * Application context, used for the clipboard service, the cache directory and the
     * repositories.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Closes screens after each test so one test's activities do not leak into the next.
     */
    @After
    public void closeScreens() {
        GroupsArea.closeScreens();
    }

    @Test
    public void anAdminSeesAndCopiesTheCodeAndOpensTheInvitationAndAMembersProfile() throws Exception {
        GroupChannelDetailActivity info = GroupsArea.groupInfo("9800000001", "asha123", "20001");

        waitFor("the members", 10, () -> GroupsArea.rowWithText(info, "Rahul Verma") != null);
        // The header shows the title, the admin's name, the join code and the subscriber count;
        // containsAll ignores their order.
        assertTrue(Screens.visibleTexts(info).containsAll(java.util.Arrays.asList(
                "Class 5A", "Asha Menon", "KQ5AM", "3 Subscribers")));
        // Tapping the code row copies the code, and the first item of the primary clip must hold
        // exactly that text.
        info.findViewById(R.id.group_code_layout).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("KQ5AM", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        info.findViewById(R.id.invite_button).performClick();
        // The invitation screen gets the group's id under the "group_id" extra.
        Intent invite = GroupsArea.next(info);
        assertEquals(GroupInvitationActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("20001", invite.getStringExtra("group_id"));

        // C8: a member's profile with the groups shared with them
        GroupsArea.rowWithText(info, "Rahul Verma").performClick();
        // The profile intent carries two ids, 10001 under "user_id" and 10002 under
        // "profile_user_id"; the tapped member is the second.
        Intent profileIntent = GroupsArea.next(info);
        assertEquals("10001", profileIntent.getStringExtra("user_id"));
        assertEquals("10002", profileIntent.getStringExtra("profile_user_id"));
        GroupProfileActivity profile = GroupsArea.start(GroupProfileActivity.class, profileIntent).get();
        // The shared groups load after the profile opens, so the test waits for the group's row
        // before reading the texts; " 1 " is matched with its spaces as shown.
        waitFor("the shared groups", 10, () -> GroupsArea.rowWithText(profile, "Class 5A") != null);
        assertTrue(Screens.visibleTexts(profile).containsAll(java.util.Arrays.asList(
                "Rahul Verma", "Groups you share with Rahul", " 1 ")));
    }

    @Test
    public void theInvitationSendsTheCodeByWhatsAppEmailOrSmsAndCopiesIt() throws Exception {
        GroupChannelDetailActivity info = GroupsArea.groupInfo("9800000001", "asha123", "20001");
        info.findViewById(R.id.invite_button).performClick();
        GroupInvitationActivity invite = GroupsArea.start(GroupInvitationActivity.class, GroupsArea.next(info)).get();
        // The visible texts are passed as the failure message, so a mismatch shows what was
        // actually on screen.
        assertTrue(Screens.visibleTexts(invite).toString(),
                Screens.visibleTexts(invite).containsAll(java.util.Arrays.asList("Class 5A", "KQ5AM")));

        // no WhatsApp here: said so, and the general share opens instead
        invite.findViewById(R.id.invite_whatsapp_view).performClick();
        waitFor("the message", 10, () -> Screens.visibleTexts(invite).contains("WhatsApp not found on your device."));
        // The started intent wraps the real share in EXTRA_INTENT, the way a chooser does, so the
        // test unpacks it before checking its action and text.
        Intent share = GroupsArea.next(invite).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("using the group code: KQ5AM"));

        invite.findViewById(R.id.invite_email_view).performClick();
        Intent email = GroupsArea.next(invite).getParcelableExtra(Intent.EXTRA_INTENT);
        // Email is sent through a mailto data uri, with the group's title quoted in the subject.
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("Invitation to join my group \"Class 5A\" on Notes", email.getStringExtra(Intent.EXTRA_SUBJECT));

        invite.findViewById(R.id.invite_message_view).performClick();
        Intent sms = GroupsArea.next(invite).getParcelableExtra(Intent.EXTRA_INTENT);
        // The SMS path uses an smsto uri and puts the message under the "sms_body" extra rather
        // than EXTRA_TEXT.
        assertEquals("smsto", sms.getData().getScheme());
        assertTrue(sms.getStringExtra("sms_body").contains("KQ5AM"));

        // The invitation screen has its own code row, which copies the same code as the info
        // screen's.
        invite.findViewById(R.id.group_code_layout).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("KQ5AM", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theMediaHouseShowsTheGroupsPicturesAndDocuments() throws Exception {
        String asha = GroupsArea.login("9800000001", "asha123");
        // A 32x32 JPEG is written into the cache directory so the note's local media path points
        // at a real file.
        File picture = new File(context.getCacheDir(), "sports.jpg");
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // One picture note is inserted straight into the local store for group 20002, with id and
        // local_id both 400001, so the gallery has exactly one image to list.
        Note image = new Note();
        image.id = image.local_id = "400001";
        image.channel_id = "20002";
        image.composer_id = asha;
        image.note_type = 3;
        image.title = "Sports day";
        image.message = "";
        image.mmpath_local = picture.getPath();
        // Capture time and creation time are set to the same Date.
        image.capture_ts = image.systemCreatedAt = new java.util.Date();
        new NoteRepository(context).insertNote(image);

        // The info screen is reached through the group screen's header, as a user would, rather
        // than through GroupsArea.groupInfo.
        ChannelActivity group = GroupsArea.groupScreen(asha, "20002");
        waitFor("the group's header", 30, () -> Screens.visibleTexts(group).contains("Tap here for group info"));
        group.findViewById(R.id.title_layout).performClick();
        GroupChannelDetailActivity info = GroupsArea.start(GroupChannelDetailActivity.class, GroupsArea.next(group)).get();
        info.findViewById(R.id.ctl_open_media_house).performClick();
        MediaGalleryActivity gallery = GroupsArea.start(MediaGalleryActivity.class, GroupsArea.next(info)).get();

        assertTrue(Screens.visibleTexts(gallery).containsAll(java.util.Arrays.asList("Images & Videos", "Docs")));
        RecyclerView images = gallery.findViewById(R.id.rv_image_media);
        // The gallery's image list must show exactly the one seeded picture.
        waitFor("the group's picture", 10, () -> images.getChildCount() == 1);
    }

    @Test
    public void aMemberWhoIsNoAdminGetsNeitherTheCodeNorTheMemberMenu() throws Exception {
        GroupChannelDetailActivity info = GroupsArea.groupInfo("9800000003", "priya123", "20001");

        waitFor("the members", 10, () -> GroupsArea.rowWithText(info, "Aarav Shah") != null);
        // isShown is false when the view or any ancestor is hidden, so both admin-only controls
        // must be out of sight for this member.
        assertFalse(info.findViewById(R.id.group_code_layout).isShown());
        assertFalse(info.findViewById(R.id.invite_button).isShown());
        // Builds the member row's context menu; a size of zero means no action is offered to a
        // non-admin.
        Menu menu = GroupsArea.contextMenu(info, GroupsArea.rowWithText(info, "Aarav Shah"));
        assertEquals(0, menu.size());
    }

    @Test
    public void anAdminRemovesAMemberOnlyWhenTheUndoTimeRunsOut() throws Exception {
        GroupChannelDetailActivity info = GroupsArea.groupInfo("9800000001", "asha123", "20002");
        waitFor("the members", 10, () -> GroupsArea.rowWithText(info, "Diya Iyer") != null);

        // undone before the snackbar ends: nothing is sent, the member stays
        GroupsArea.confirm(GroupsArea.memberAction(info, "Diya Iyer", R.id.action_remove_user));
        assertTrue(Screens.visibleTexts(info).contains("Removing Diya Iyer"));
        // Undo is tapped while the message is still shown; the five seconds that follow would
        // otherwise have let the removal go out.
        GroupsArea.tapText(info, "Undo");
        GroupsArea.passSeconds(5);
        assertNotNull(GroupsArea.rowWithText(info, "Diya Iyer"));
        // Member 10006 must still be in the stored subscriber list as well as on screen.
        assertTrue(new ChannelRepository(context).getChannelById("20002").subscribers.contains("10006"));

        GroupsArea.confirm(GroupsArea.memberAction(info, "Diya Iyer", R.id.action_remove_user));
        GroupsArea.passSeconds(5);
        // The second attempt is not undone, so the row disappears once the removal completes.
        waitFor("the removal", 30, () -> GroupsArea.rowWithText(info, "Diya Iyer") == null);
        assertFalse(new ChannelRepository(context).getChannelById("20002").subscribers.contains("10006"));
        info.onBackPressed();
        // Back returns the removed ids, each followed by a comma; one removal of 10006 gives
        // "10006,".
        assertEquals("10006,", shadowOf(info).getResultIntent().getStringExtra("GROUPDELTEDUSERIDS"));
    }

    @Test
    public void anAdminGivesTheGroupANewPicture() throws Exception {
        GroupChannelDetailActivity info = GroupsArea.groupInfo("9800000001", "asha123", "20002");
        // A 64x48 blue JPEG in the cache directory is the file the gallery returns.
        File picked = new File(context.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // the gallery answers with a picture, the cropper with the cropped file
        info.onActivityResult(22, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A one-slot array lets the lambda keep the found intent, since a lambda can only capture
        // effectively final locals.
        Intent[] crop = new Intent[1];
        waitFor("the cropper", 20, () -> {
            ShadowActivity.IntentForResult started = shadowOf(info).getNextStartedActivityForResult();
            // Each poll takes the next activity started for a result; anything other than the
            // cropper is skipped, and once found the intent is kept because later polls return
            // other entries or null.
            crop[0] = started != null && started.intent.getComponent().getClassName().endsWith("CropImageActivity")
                    ? started.intent : crop[0];
            return crop[0] != null;
        });
        // The cropper was told where to write through EXTRA_OUTPUT, and the same uri is handed
        // back as the cropper's result under request code 6709.
        Uri cropped = crop[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        info.onActivityResult(6709, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // The upload's outcome lands in the stored channel, whose picture url must name this
        // group.
        waitFor("the picture stored by the server", 30, () -> {
            Channel channel = new ChannelRepository(context).getChannelById("20002");
            return channel.profile_pic_url != null && channel.profile_pic_url.contains("grouppic?group=20002");
        });
        // The stored local path must be the cropped file's path, compared after passing both
        // through File.getPath.
        assertEquals(new File(cropped.getPath()).getPath(), new ChannelRepository(context).getChannelById("20002").profile_pic_local_path);
        // a new picture does not report the group as left
        info.onBackPressed();
        // The result code stays -42, not the 21 that an exit sets in GroupExitTest.
        assertEquals(-42, shadowOf(info).getResultCode());
    }
}
