/*
 * Exercises the signed-in user's own profile screen against the server: changing the password,
 * opening the change-password panel, editing the mobile numbers, and replacing the picture. Each
 * test signs in through ProfileAreaViews, then open builds the screen for a user id passed as the
 * "user_id" extra. Results are checked in three places: text on screen or in dialogs, the local
 * UserRepository row, and what the server accepts afterwards, such as a login with the new
 * password. choosePicture walks the camera and crop hand-offs by answering each activity the
 * screen starts with a made-up result.
 */
package com.drarobex.notes.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.ProfileAreaViews;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.commons.cameramodule.ui.imagegrabber.ImageGrabberActivity;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/** F2: my profile, opened as the main screen's menu and the settings open it. */
public class ProfileActivityTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup drives the activity through create, start and resume, and idle then runs queued
     * main-thread work so the fields are filled before the test reads them.
     */
    private ProfileActivity open(String userId) {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("user_id", userId);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        idle();
        return profile;
    }

    /**
     * Sets the text directly, so no keyboard or focus handling is involved.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void changesThePasswordTheNextLoginTakes() throws Exception {
        ProfileAreaViews.signedIn("9800000004", "vikram123");
        ProfileActivity profile = open("10004");
        profile.findViewById(R.id.button_change_password).performClick();
        idle();
        type(profile, com.drarobex.notes.commons.R.id.old_password_edittext, "vikram123");
        type(profile, com.drarobex.notes.commons.R.id.password_edittext, "vikram456");
        // The confirmation differs from the new password by two swapped characters, so the first
        // submit must be refused.
        type(profile, com.drarobex.notes.commons.R.id.confirm_password_edittext, "vikram465");
        profile.findViewById(com.drarobex.notes.commons.R.id.iv_next_password).performClick();
        waitFor("the refusal", 10, () -> ProfileAreaViews.texts(profile).contains("Confirm password do not match."));

        type(profile, com.drarobex.notes.commons.R.id.confirm_password_edittext, "vikram456");
        profile.findViewById(com.drarobex.notes.commons.R.id.iv_next_password).performClick();
        // The dialog must be confirmed with its positive button before the screen finishes.
        waitFor("the new password to be taken", 30, () -> ProfileAreaViews.dialogTexts().contains("Password Changed"));
        ProfileAreaViews.clickDialog(true);
        assertTrue(profile.isFinishing());

        // A non-null result from signing in with the new password shows the server stored it.
        assertNotNull(SignIn.as("9800000004", "vikram456"));
    }

    @Test
    public void theChangePasswordPanelOpensOnlyWhenAskedFor() throws Exception {
        ProfileAreaViews.signedIn("9800000003", "priya123");
        ProfileActivity profile = open("10003");
        // The panel's fields are not in the view tree until the button adds them, so findViewById
        // returns null before the click.
        assertNull(profile.findViewById(com.drarobex.notes.commons.R.id.old_password_edittext));

        profile.findViewById(R.id.button_change_password).performClick();
        idle();
        assertNotNull(profile.findViewById(com.drarobex.notes.commons.R.id.old_password_edittext));
    }

    @Test
    public void editsTheMobilesAndRefusesAnEmptyOne() throws Exception {
        // logged in with the e-mail: the first mobile is not the login name, so it can be edited
        ProfileAreaViews.signedIn("priya.shah@mail.example", "priya123");
        ProfileActivity profile = open("10003");
        profile.findViewById(R.id.button_edit_profile).performClick();
        idle();

        // An empty primary mobile must be refused on screen before the server is asked.
        type(profile, R.id.mobile1_edittext, "");
        profile.findViewById(R.id.save_circular_button).performClick();
        waitFor("the refusal", 10, () -> ProfileAreaViews.texts(profile).contains("Please provide primary mobile number"));

        type(profile, R.id.mobile1_edittext, "9800000003");
        type(profile, R.id.mobile2_edittext, "9811122233");
        profile.findViewById(R.id.save_circular_button).performClick();
        waitFor("the server's answer", 30, () -> ProfileAreaViews.dialogTexts().contains("Profile Updated"));
        // The saved number reaches both the local user row and the read-only text view shown after
        // saving.
        assertEquals("9811122233", new UserRepository(app).getUserById("10003").mobile2);
        assertEquals("9811122233", ((TextView) profile.findViewById(R.id.mobile2_textview)).getText().toString());
    }

    @Test
    public void aNewPictureFromTheCameraIsUploadedAndARefusedOneIsToldSo() throws Exception {
        ProfileAreaViews.signedIn("9800000003", "priya123");
        ProfileActivity profile = open("10003");

        choosePicture(profile);
        // The upload counts as done once the local user row holds a URL with the profile picture
        // path.
        waitFor("the upload", 30, () -> {
            String url = new UserRepository(app).getUserById("10003").profile_pic_url;
            return url != null && url.contains("/notesv3/profilepic");
        });
        String url = new UserRepository(app).getUserById("10003").profile_pic_url;
        // Fetching the URL shows the server kept the bytes, and 0xFF is the first byte of the JPEG
        // start marker.
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(0xFF, in.read()); // the stand-in gives the JPEG back
        }

        // with a token the server no longer takes, the picture is refused
        app.getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit().putString("token", "stale").commit();
        // commit writes synchronously, so the upload that follows already reads the replaced
        // token.
        choosePicture(profile);
        waitFor("the refusal", 30, () -> ProfileAreaViews.texts(profile).contains("Unable to upload image. Please try again in a while"));
    }

    /** Edit picture, camera, the camera's picture, then the cropper's result. */
    private void choosePicture(ProfileActivity profile) throws Exception {
        profile.findViewById(R.id.edit_profile_pic_imageview).performClick();
        idle();
        profile.findViewById(R.id.camera_option_layout).performClick();
        // The camera is started for a result, possibly after a delay, so the test polls until the
        // shadow records it.
        waitFor("the camera", 5, () -> shadowOf(profile).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        // The camera step is the app's own ImageGrabberActivity, not a system camera intent.
        assertEquals(ImageGrabberActivity.class.getName(), camera.intent.getComponent().getClassName());

        // A new file name for each call keeps the second picture from reusing the first one's
        // file.
        File picture = new File(app.getCacheDir(), "IMG_" + System.nanoTime() + ".jpg");
        // ImageIO writes a real 64 by 64 JPEG, so the app's decoding and cropping get valid image
        // data.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // The camera result carries the file path under "filename", and receiving it makes the
        // screen start the crop step straight away.
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("filename", picture.getPath()));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Echoing back the output Uri the screen chose completes the crop step, and the upload
        // follows from it.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }
}
