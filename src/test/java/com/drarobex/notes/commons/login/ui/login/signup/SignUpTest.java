/*
 * Walks the three-step sign-up reached from the login screen's help dialog: role, then name and
 * mobile, then e-mail and password. openSignUp grants storage-write permission, opens the login
 * screen and passes the dialog, so each test begins on the first sign-up fragment. Counts from
 * StandIn.logged taken before and after show which requests went out. A new account signs up once
 * and then logs in, a taken mobile or e-mail stops before sign-up, and local checks stop before
 * any request.
 */
package com.drarobex.notes.commons.login.ui.login.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drarobex.notes.AppTest;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.login.ui.login.LoginMainActivity;
import com.drarobex.notes.commons.login.ui.login.recoverpassword.RecoverPasswordFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** A5: sign-up from the login screen's help dialog, its checks, and the sign-in that follows. */
public class SignUpTest extends AppTest {

    private LoginMainActivity activity;

    @Before
    public void openSignUp() {
        // The permission is granted before the activity is built, so any check made during setup
        // already sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginMainActivity.class);
        intent.putExtra("isForLogin", "Login");
        activity = Robolectric.buildActivity(LoginMainActivity.class, intent).setup().get();
        idle();
        // The sign-up control opens a help dialog first, and its positive button leads into the
        // form.
        activity.findViewById(R.id.iv_signup_instead).performClick();
        // getLatestDialog returns the dialog the click just showed.
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.tv_positive_btn).performClick();
        idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void type(int id, String text) {
        ((EditText) shown().getView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        shown().getView().findViewById(id).performClick();
        idle();
    }

    /** Steps 1 and 2: role, then name and mobile. */
    private void teacherNamed(String name, String mobile) {
        assertTrue(shown() instanceof SignUpFragment1);
        RadioGroup roles = shown().getView().findViewById(R.id.rg_student_teacher);
        ((RadioButton) roles.getChildAt(1)).setChecked(true);
        click(R.id.iv_next_user_type);
        assertTrue(shown() instanceof SignUpFragment2);
        type(R.id.et_name, name);
        type(R.id.et_mobile, mobile);
        click(R.id.iv_next_name_mobile);
        assertTrue(shown() instanceof SignUpFragment);
    }

    /**
     * The same password goes into both password fields, so only the e-mail and password checks can
     * fail here.
     */
    private void submit(String email, String password) {
        type(R.id.email_edittext, email);
        type(R.id.password_edittext, password);
        type(R.id.confirm_password_edittext, password);
        click(R.id.iv_next_password);
    }

    @Test
    public void newTeacherIsSignedUpOnceAndSignedIn() throws Exception {
        int signups = StandIn.logged("/notesv3/signup");
        int refused = StandIn.logged("/notesv3/signup -> 200 (");
        // This baseline counts successful logins, so the later plus-one shows exactly one sign-in
        // followed the sign-up.
        int logins = StandIn.logged("/rest/loginuser/3.1 -> 200");
        teacherNamed("Anita Desai", "9811111111");
        submit("anita.desai@mail.example", "anita123");
        // e-mail free, then mobile free, then one sign-up, then the app signs in with mobile and password
        Intent[] main = new Intent[1];
        // The polled intent is kept in the array because getNextStartedActivity removes it from
        // the queue once returned.
        waitFor("the main screen after sign-up", 60, () -> (main[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("com.drarobex.notes.ui.notelist.NoteListActivity", main[0].getComponent().getClassName());
        assertEquals(logins + 1, StandIn.logged("/rest/loginuser/3.1 -> 200"));
        assertEquals(signups + 1, StandIn.logged("/notesv3/signup"));
        assertEquals(refused, StandIn.logged("/notesv3/signup -> 200 ("));
    }

    @Test
    public void takenMobileOffersThePasswordRecoveryForIt() throws Exception {
        int signups = StandIn.logged("/notesv3/signup");
        teacherNamed("Priya Shah", "9800000003");
        // The e-mail is left empty because this test needs only the mobile number to be taken.
        submit("", "priya456");
        waitFor("the taken-mobile dialog", 10, () -> ShadowDialog.getLatestDialog() instanceof
                com.afollestad.materialdialogs.MaterialDialog);
        Dialog taken = ShadowDialog.getLatestDialog();
        // The negative button, not the positive one, is the one pressed to reach recovery.
        taken.findViewById(com.afollestad.materialdialogs.R.id.buttonDefaultNegative).performClick();
        idle();
        // "Get Password" opens the recovery with the taken number filled in
        assertTrue(shown() instanceof RecoverPasswordFragment);
        assertEquals("9800000003", ((EditText) shown().getView().findViewById(R.id.username_edittext)).getText().toString());
        assertEquals(signups, StandIn.logged("/notesv3/signup"));
    }

    @Test
    public void takenEmailIsRefusedWithoutSignUp() throws Exception {
        int signups = StandIn.logged("/notesv3/signup");
        // An unchanged phone-check count shows that the taken e-mail stops the flow before the
        // mobile is checked.
        int phoneChecks = StandIn.logged("/notes/phoneexists");
        teacherNamed("Asha Menon", "9822222222");
        submit("asha.menon@greenvalley.example", "asha4567");
        waitFor("the taken-email dialog", 10, () -> ShadowDialog.getLatestDialog() instanceof
                com.afollestad.materialdialogs.MaterialDialog);
        assertEquals(signups, StandIn.logged("/notesv3/signup"));
        assertEquals(phoneChecks, StandIn.logged("/notes/phoneexists"));
    }

    @Test
    public void emptyOrShortFieldsAreRefusedBeforeAnyRequest() {
        // The baseline is taken with the /notes/ argument; an equal count at the end shows that
        // none of the attempts below added to it.
        int checks = StandIn.logged("/notes/");
        assertTrue(shown() instanceof SignUpFragment1);
        // no role chosen
        click(R.id.iv_next_user_type);
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.tv_user_type_error_txt).getVisibility());
        RadioGroup roles = shown().getView().findViewById(R.id.rg_student_teacher);
        ((RadioButton) roles.getChildAt(1)).setChecked(true);
        click(R.id.iv_next_user_type);
        // no name, then a short mobile
        click(R.id.iv_next_name_mobile);
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.tv_name_error_txt).getVisibility());
        type(R.id.et_name, "Anita Desai");
        // Five digits are too short for the mobile check, so its error shows and the flow stays on
        // this step.
        type(R.id.et_mobile, "98111");
        click(R.id.iv_next_name_mobile);
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.tv_mobile_error_txt).getVisibility());
        type(R.id.et_mobile, "9811111111");
        click(R.id.iv_next_name_mobile);
        // a short password, then a confirmation that does not match
        submit("", "abc");
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.tv_pass_error_txt).getVisibility());
        assertEquals("Password should be at least 6 characters long.",
                ((TextView) shown().getView().findViewById(R.id.tv_pass_error_txt)).getText().toString());
        type(R.id.password_edittext, "anita123");
        // The two entries differ only in their last digit, enough to show the mismatch error.
        type(R.id.confirm_password_edittext, "anita124");
        click(R.id.iv_next_password);
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.tv_confirm_pass_error_txt).getVisibility());
        assertEquals("Confirm password does not match.",
                ((TextView) shown().getView().findViewById(R.id.tv_confirm_pass_error_txt)).getText().toString());
        assertEquals(checks, StandIn.logged("/notes/"));
    }
}
