package com.drarobex.notes.ui.welcomescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.StartedServices;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.services.MediaUploaderService;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A8 and the launcher with a stored login: the app opens the main screen itself, and the school
 * welcome screen over it when that is on, but not right after the login.
 */
public class WelcomeScreenTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        StartedServices.stopAll();
    }

    /** The app started again from the launcher; returns the main screen it opened. */
    private Activity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(NoteListActivity.class, launch).setup().get();
        idle();
        return main;
    }

    @Test
    public void welcomeScreenOverTheMainScreenWhenOnButNotAfterLogin() throws Exception {
        Intent fromLogin = SignIn.as("9800000001", "asha123");
        // the welcome screen as the settings switch turns it on
        NoteUtils.setWelcomeScreenFlag(app, NoteUtils.WELCOME_SCREEN_FLAG_ON);
        Activity afterLogin = Robolectric.buildActivity(NoteListActivity.class, fromLogin).setup().get();
        idle();
        assertNull(shadowOf(afterLogin).getNextStartedActivity());

        Activity main = launch();
        assertFalse(main.isFinishing());
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeScreenActivity.class.getName(), welcome.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(WelcomeScreenActivity.class, welcome).setup().get();
        // it starts the uploader (which fetches the school's welcome images) and closes after 4 s
        StartedServices.run();
        assertNotNull(StartedServices.get(MediaUploaderService.class));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(screen.isFinishing());

        // the next welcome screen has the running uploader fetch the school's picture, and the one
        // after that shows it with the school's name
        Robolectric.buildActivity(WelcomeScreenActivity.class, welcome).setup();
        // the whole picture: a part of it would not load
        long size = new File("stubs/server/media/welcome-green-valley.png").length();
        waitFor("the school's picture", 20, () -> new File(Constants.welcomeImagesDir, "welcome-green-valley.png").length() == size);
        Activity again = Robolectric.buildActivity(WelcomeScreenActivity.class, welcome).setup().get();
        waitFor("the school's name", 20, () -> "Green Valley School".equals(
                ((TextView) again.findViewById(R.id.school_title)).getText().toString()));
        assertNotNull(((ImageView) again.findViewById(R.id.image_holder)).getDrawable());
    }

    @Test
    public void storedLoginWithTheWelcomeScreenOffOpensJustTheMainScreen() throws Exception {
        Robolectric.buildActivity(NoteListActivity.class, SignIn.as("9800000002", "rahul123")).setup();
        idle();
        // the school has it off (userwelcomescreen 0 in the login details)
        assertFalse(NoteUtils.isWelcomeScreenEnabled(app));
        Activity main = launch();
        assertFalse(main.isFinishing());
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            assertFalse(WelcomeScreenActivity.class.getName().equals(next.getComponent().getClassName()));
            assertFalse(next.getComponent().getClassName().contains("SplashScreen"));
        }
    }
}
