/*
 * Drives a cold start under Robolectric with nobody signed in. It checks that the running
 * Application is the App singleton and resolves the package's launch intent to the note list
 * screen. It then starts that screen and follows the first activity it starts to the splash
 * screen, which must show the welcome text.
 */
package com.drarobex.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.drarobex.notes.ui.notelist.NoteListActivity;
import com.drarobex.notes.ui.splashscreen.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's start: App, then the launcher, which sends a person with no login to the onboarding. */
public class StartTest extends AppTest {

    @Test
    public void withNoLoginTheLauncherOpensTheOnboarding() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertEquals(app, App.getInstance());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(NoteListActivity.class.getName(), launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(NoteListActivity.class, launch).setup().get();
        idle();

        // getNextStartedActivity removes the intent from the shadow's queue, so this reads the
        // first screen the note list started during setup and the idle that followed.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        // The note list must finish itself, so it does not stay underneath the onboarding.
        assertTrue(main.isFinishing());
        Activity onboarding = Robolectric.buildActivity(SplashScreenActivity.class, next).setup().get();
        idle();
        assertTrue(Screens.visibleTexts(onboarding).contains("Welcome! Stay in touch with your school."));
    }
}
