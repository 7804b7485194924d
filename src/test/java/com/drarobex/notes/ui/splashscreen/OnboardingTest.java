/*
 * Runs the onboarding reached when no one is logged in. It counts the slides, checks that the
 * start button appears only on the last one, and checks that with all four permissions granted the
 * button leads to the login screen's first step. Another test waits on the automatic slide timer.
 * The last answers Dexter's permission activity with storage refused and follows the snackbar to
 * the app's system settings.
 */
package com.drarobex.notes.ui.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.commons.login.ui.login.LoginMainActivity;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A2: the onboarding's slides, its permission request, then the login screen. */
public class OnboardingTest extends AppTest {

    /**
     * Listed in the order Dexter is answered in the refusal test; the results array there lines up
     * with it, so index 2 is storage.
     */
    private static final String[] ASKED = {Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    /** The onboarding as the main screen opens it for a person with no login (StartTest). */
    private Activity openOnboarding() {
        // The flags match those used when the main screen opens onboarding for someone without a
        // login.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }

    @Test
    public void slidesThenPermissionsThenLogin() throws Exception {
        Activity splash = openOnboarding();
        ViewPager pager = splash.findViewById(R.id.slider_viewPager);
        Button getStarted = splash.findViewById(R.id.get_started_button);
        // Four slides, and the button starts INVISIBLE (keeping its space) on the first one.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, getStarted.getVisibility());
        // Index 3 is the last of the four slides.
        pager.setCurrentItem(3);
        idle();
        // "Get started" shows on the last slide only
        assertEquals(View.VISIBLE, getStarted.getVisibility());

        // Granting every asked permission beforehand lets the tap lead straight on to login.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        getStarted.performClick();
        // Polls until the splash finishes, with a limit of 10.
        waitFor("login to open", 10, splash::isFinishing);
        Intent login = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginMainActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Login", login.getStringExtra("isForLogin"));
        // the login screen opens on its first step, the email or mobile field
        LoginMainActivity loginScreen = Robolectric.buildActivity(LoginMainActivity.class, login).setup().get();
        idle();
        // The first step is the fragment tagged LOGIN_FRAGMENT_1, found after idle() lets the
        // fragment transaction run.
        assertNotNull(loginScreen.getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT_1"));
    }

    @Test
    public void theSlidesMoveOnEveryThreeSeconds() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
        ViewPager pager = splash.get().findViewById(R.id.slider_viewPager);
        // The first move is given a limit of 6, twice the period, to allow for when the timer
        // started.
        waitFor("the second slide", 6, () -> pager.getCurrentItem() == 1);
        // the next slide comes one period (3 s) later, not two
        waitFor("the third slide", 5, () -> pager.getCurrentItem() == 2);
        // Takes the activity through pause, stop and destroy so that its lifecycle ends within the
        // test.
        splash.pause().stop().destroy();
    }

    @Test
    public void storageRefusedKeepsOnboardingWithSettingsLink() throws Exception {
        Activity splash = openOnboarding();
        // Skip also asks for the permissions, so Dexter's activity is the next one started.
        splash.findViewById(R.id.skip_button).performClick();
        // Dexter asks the system through its own transparent activity; the user refuses storage
        Intent ask = shadowOf(splash).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup();
        // The results follow ASKED: index 2, storage, is denied, and the other three are granted.
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        // The three granted permissions are also granted in the shadow, so any later check of the
        // permission state agrees with the results.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECORD_AUDIO);
        // Request code 42 is handed straight to Dexter's callback, as if the system dialog had
        // answered.
        dexter.get().onRequestPermissionsResult(42, ASKED, results);
        idle();

        // A refusal keeps onboarding open.
        assertFalse(splash.isFinishing());
        // (the started intents Robolectric records now hold only Dexter's system request)
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent());
        }
        View root = splash.getWindow().getDecorView();
        // The snackbar is attached under the decor view, so its text is searched from the root and
        // polled until it appears.
        waitFor("the storage snackbar", 5, () -> root.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView text = root.findViewById(com.google.android.material.R.id.snackbar_text);
        assertTrue(text.getText().toString().contains("storage permission"));
        // The snackbar's action opens the app-details system settings, where storage can be
        // allowed by hand.
        root.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The Dexter activity is also taken through pause, stop and destroy.
        dexter.pause().stop().destroy();
    }
}
