/*
 * Drives password recovery from the login screen: the username step, the recovery fragment, the
 * OTP request, OTP entry by a broadcast SMS or a typed pin, and the new-password step. The
 * ActivityController is kept so a test can pause and resume the activity between requesting the
 * OTP and the SMS arriving. The type, click and shown helpers always act on the fragment in the
 * container, and click idles the main looper so navigation has finished before the next check.
 * StandIn.lastSms supplies the sent text and StandIn.logged the request counts that the assertions
 * compare.
 */
package com.drarobex.notes.commons.login.ui.login.recoverpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drarobex.notes.AppTest;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.login.ui.login.LoginMainActivity;
import com.drarobex.notes.commons.login.ui.login.changepassword.ChangePasswordFragment;
import com.drarobex.notes.commons.login.ui.login.otp.VerifyOTPFragment;
import com.goodiebag.pinview.Pinview;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** A6: forgot password from the login screen: OTP by SMS (read by the app), then a new password. */
public class ForgotPasswordTest extends AppTest {

    /**
     * The controller is kept alongside the activity so the lifecycle can be driven again later in
     * a test.
     */
    private ActivityController<LoginMainActivity> controller;
    private LoginMainActivity activity;

    @Before
    public void openLogin() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginMainActivity.class);
        intent.putExtra("isForLogin", "Login");
        // setup() takes the activity through create, start and resume, and the idle that follows
        // runs whatever those steps posted.
        controller = Robolectric.buildActivity(LoginMainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The view must be an EditText in the current fragment; a wrong id or a wrong fragment fails
     * with a ClassCastException or a NullPointerException.
     */
    private void type(int id, String text) {
        ((EditText) shown().getView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        shown().getView().findViewById(id).performClick();
        idle();
    }

    /** The first login step with this user name, then "forgot password" on the password step. */
    private void forgotPasswordOf(String username) {
        type(R.id.et_mobile_no, username);
        click(R.id.iv_next);
        // The assertion makes every test that uses this helper fail early if the flow did not
        // reach recovery.
        click(R.id.iv_already_have_otp);
        assertTrue(shown() instanceof RecoverPasswordFragment);
    }

    /** What the SMS Retriever hands the app when the server's text arrives. */
    private static void smsArrives(String text) {
        // The action and extra keys are those the SMS Retriever API uses, so the app's receiver
        // gets the same shape of intent a successful retrieval delivers.
        Intent sms = new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        sms.putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(CommonStatusCodes.SUCCESS));
        sms.putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", text);
        // The broadcast reaches any receiver the app registered for this action, and idle runs its
        // onReceive before the caller goes on.
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        idle();
    }

    private static String snackbarText(LoginMainActivity activity) {
        // The whole decor view is searched because the snackbar sits above the fragment's view;
        // without one the result is an empty string.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void otpReadFromSmsThenNewPassword() throws Exception {
        forgotPasswordOf("9800000003");
        // the number typed at login is filled in
        assertEquals("9800000003", ((EditText) shown().getView().findViewById(R.id.username_edittext)).getText().toString());
        click(R.id.iv_next_otp_submit);
        waitFor("the OTP screen", 10, () -> shown() instanceof VerifyOTPFragment);

        // This is the last text recorded for the number and is non-null only if the OTP request
        // went out.
        String sms = StandIn.lastSms("9800000003");
        assertNotNull(sms);
        // the user looks at the messages app meanwhile
        controller.pause().stop().start().resume();
        smsArrives(sms);
        waitFor("the verified dialog", 10, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog verified = ShadowDialog.getLatestDialog();
        assertEquals("Verification Successful", ((TextView) verified.findViewById(R.id.tv_title)).getText().toString());
        verified.findViewById(R.id.tv_positive_btn).performClick();
        idle();

        assertTrue(shown() instanceof ChangePasswordFragment);
        type(R.id.password_edittext, "priya456");
        type(R.id.confirm_password_edittext, "priya456");
        int changed = StandIn.logged("/notesv3/changepwd -> 200");
        click(R.id.iv_next_password);
        waitFor("the changed dialog", 10, () -> "Password Changed".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString()));
        assertEquals(changed + 1, StandIn.logged("/notesv3/changepwd -> 200"));
        // Unlike the delta on the line above, this count must be zero for the whole run.
        assertEquals(0, StandIn.logged("/notesv3/changepwd -> 200 ("));
        // "Login" opens the login screen again
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive_btn).performClick();
        // The started intent and the finishing activity show that the flow opens the login screen
        // anew rather than returning to an earlier step.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginMainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otpThatDoesNotMatchIsRefused() throws Exception {
        forgotPasswordOf("priya.shah@mail.example");
        click(R.id.iv_next_otp_submit);
        // for an e-mail the app says where the OTP went before it asks for it
        waitFor("the sent dialog", 10, () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive_btn).performClick();
        idle();
        assertTrue(shown() instanceof VerifyOTPFragment);
        // replaceAll keeps only the digits between "Use " and " as OTP"; if the text does not
        // match, the whole text is kept and the wrong code below still differs from it.
        String otp = StandIn.lastSms("priya.shah@mail.example").replaceAll(".*Use (\\d+) as OTP.*", "$1");
        // This picks a code that surely differs from the sent one: "0000", or "1111" when the OTP
        // happens to be "0000".
        String wrong = otp.equals("0000") ? "1111" : "0000";
        Pinview pin = shown().getView().findViewById(R.id.pinView);
        // the user taps into the pin field (Robolectric keeps the activity's focus apart)
        shadowOf(activity).setCurrentFocus(pin.getChildAt(0));
        pin.setValue(wrong);
        click(R.id.iv_next_otp_varify);
        waitFor("the refusal", 10, () -> snackbarText(activity).startsWith("Incorrect OTP"));
        assertTrue(shown() instanceof VerifyOTPFragment);
    }

    @Test
    public void unknownOrMissingUserGetsNoOtp() throws Exception {
        forgotPasswordOf("nobody@mail.example");
        click(R.id.iv_next_otp_submit);
        waitFor("the refusal", 10, () -> snackbarText(activity).startsWith("Provided username does not exist"));
        // The username is cleared after the unknown-user refusal, so the next submit tests the
        // empty-field check.
        type(R.id.username_edittext, "");
        // This baseline is taken after the unknown-user request, so it covers only the empty and
        // leading-zero attempts below.
        int asked = StandIn.logged("/notesv3/requestotp");
        click(R.id.iv_next_otp_submit);
        assertEquals("Please provide username", snackbarText(activity));
        // With its leading zero this number has eleven digits, and the refusal for it comes
        // without a request, as the unchanged count below shows.
        type(R.id.username_edittext, "09800000003");
        click(R.id.iv_next_otp_submit);
        assertTrue(snackbarText(activity).startsWith("We are unable to send OTP"));
        assertEquals(asked, StandIn.logged("/notesv3/requestotp"));
        assertTrue(shown() instanceof RecoverPasswordFragment);
    }
}
