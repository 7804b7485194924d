/*
 * Walks a parent's fee payment from the main screen through the breakdown screen to the gateway
 * and back, here with a gateway that answers unpaid. The static helpers chain in order:
 * openPayments logs in and opens the payment screen, startPayment submits purpose and amount and
 * waits for the breakdown, openGateway starts the gateway page, and payOnGateway posts the payment
 * and reports the return page loaded. PaidGatewayTest reuses the same helpers. The tests check the
 * screens, the intents they start and the payment records in PaymentDetailsRepository, including
 * cancel, reconciliation of old payments, locale formatting and input checks.
 */
package com.drarobex.notes.paymentgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.Screens;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.commons.database.Data.PaymentDetailsRepository;
import com.drarobex.notes.commons.database.model.PaymentDetails;
import com.drarobex.notes.ui.community.KnitTest;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Job H1: a parent pays a fee from the main screen; the stand-in's gateway answers unpaid.
 */
public class PaymentTest extends AppTest {

    /** Logs Priya in and opens the payment screen from the main screen's Payments entry. */
    static PaymentActivity openPayments() throws InterruptedException {
        Intent main = SignIn.as("9800000003", "priya123");
        // setup runs the activity through create, start and resume so its menu can be used.
        NoteListActivity home = Robolectric.buildActivity(NoteListActivity.class, main).setup().get();
        KnitTest.chooseMenu(home, "Payments");
        Intent payments = shadowOf(home).getNextStartedActivity();
        // The payment screen must receive the signed-in user's id.
        assertEquals("10003", payments.getStringExtra("user_id"));
        return Robolectric.buildActivity(PaymentActivity.class, payments).setup().get();
    }

    /** Types a purpose and amount, taps Pay Now and returns the breakdown screen the school's answer opens. */
    static TransactionInfo startPayment(PaymentActivity payments, String purpose, String amount) throws InterruptedException {
        ((EditText) payments.findViewById(R.id.payment_purpose_edittext)).setText(purpose);
        ((EditText) payments.findViewById(R.id.payment_amount_edittext)).setText(amount);
        // Pay Now sends the request to the school; the breakdown screen opens only when the answer
        // arrives.
        payments.findViewById(R.id.payment_pay_now_button).performClick();
        Intent[] next = new Intent[1];
        // The one-slot array lets the polling lambda hand out the intent it finds.
        waitFor("the transaction breakdown", 30, () -> (next[0] = shadowOf(payments).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(TransactionInfo.class, next[0]).setup().get();
    }

    /** Pay Now on the breakdown opens the gateway page for the transaction. */
    static PaymentWebViewActivity openGateway(TransactionInfo breakdown) {
        breakdown.findViewById(R.id.btn_pay_now).performClick();
        // The gateway screen starts synchronously on the click, so no waiting is needed.
        Intent gateway = shadowOf(breakdown).getNextStartedActivity();
        return Robolectric.buildActivity(PaymentWebViewActivity.class, gateway).setup().get();
    }

    /**
     * Plays the WebView's part, which Robolectric does not load: the user taps Pay on the gateway
     * page (a form post), the gateway answers and redirects to the school's return page, which
     * the WebView reports fully loaded.
     */
    static void payOnGateway(PaymentWebViewActivity gateway, String txnid) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL("https://app.payments.example/payment/charge").openConnection();
        // Redirects are not followed so the 302 and its Location header, the return page, can be
        // read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The form body carries only the transaction id.
            out.write(("txnid=" + txnid).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String returnPage = post.getHeaderField("Location");
        WebView webView = gateway.findViewById(R.id.payment_webview);
        // The shadow WebView records the load without fetching the page.
        webView.loadUrl(returnPage);
        // Reporting 100 percent progress tells the activity the return page has finished loading.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void parentSeesFeesStartsPaymentAndTheGatewayLeavesItUnpaid() throws Exception {
        PaymentActivity payments = openPayments();
        WebView feePage = payments.findViewById(R.id.webview);
        // The fee page address ends with the stored login id, or an empty string if none is
        // stored.
        String loginId = RuntimeEnvironment.getApplication().getSharedPreferences("app_pref", 0).getString("login_id", "");
        assertEquals("https://app.schoolportal.example/paytmpay/pay-fee/" + loginId, shadowOf(feePage).getLastLoadedUrl());

        payments.findViewById(R.id.payment_history_tab).performClick();
        // With nothing paid yet the history shows its empty message.
        waitFor("the empty history", 30, () -> Screens.visibleTexts(payments).contains("No payments yet"));

        payments.findViewById(R.id.payment_pay_tab).performClick();
        TransactionInfo breakdown = startPayment(payments, "Term 2 tuition fee", "12500");
        assertEquals("Priya Shah", text(breakdown, R.id.child_name));
        // For a typed 12500 the breakdown shows a total of 12795.00, so the breakdown adds to the
        // typed amount rather than showing it unchanged.
        assertTrue(text(breakdown, R.id.payment_total_amount).endsWith("12795.00"));
        PaymentDetailsRepository repository = new PaymentDetailsRepository(payments);
        PaymentDetails recorded = repository.getAllPayments().get(0);
        // A started payment is recorded with status code 1 and the amount as typed.
        assertEquals(1, recorded.statusCode);
        assertEquals("12500", recorded.amount);

        PaymentWebViewActivity gateway = openGateway(breakdown);
        payOnGateway(gateway, recorded.transaction_id);
        Intent[] result = new Intent[1];
        waitFor("the payment result", 30, () -> (result[0] = shadowOf(gateway).getNextStartedActivity()) != null);
        assertEquals("fail", result[0].getStringExtra("success"));
        // The unpaid answer changes the record's status to 2.
        assertEquals(2, repository.getPaymentByTransactionId(recorded.transaction_id).statusCode);

        PaymentInfo info = Robolectric.buildActivity(PaymentInfo.class, result[0]).setup().get();
        assertTrue(text(info, R.id.header_success).startsWith("Payment Failed"));
        assertEquals(recorded.transaction_id, text(info, R.id.payment_id));
        // a finished payment leaves the device once shown
        assertNull(repository.getPaymentByTransactionId(recorded.transaction_id));
    }

    @Test
    public void leavingTheGatewayCancelsAndTheStalePaymentIsReportedAndRemoved() throws Exception {
        PaymentActivity payments = openPayments();
        PaymentWebViewActivity gateway = openGateway(startPayment(payments, "Bus fee, term 2", "3000"));
        PaymentDetailsRepository repository = new PaymentDetailsRepository(payments);
        String txnid = repository.getAllPayments().get(0).transaction_id;

        // Going back opens a confirmation dialog; the looper is drained so it is shown.
        gateway.onBackPressed();
        idle();
        com.afollestad.materialdialogs.MaterialDialog dialog =
                (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        // Confirming cancels and returns the result "cancel"; the record's status becomes 4.
        assertEquals("cancel", shadowOf(gateway).getNextStartedActivity().getStringExtra("success"));
        PaymentDetails cancelled = repository.getPaymentByTransactionId(txnid);
        assertEquals(4, cancelled.statusCode);

        // a quarter of an hour later the reconciliation reports it abandoned, and removes it once
        // the school confirms; an old failed payment is removed without asking
        cancelled.created_at = new Date(System.currentTimeMillis() - 16 * 60 * 1000L);
        repository.updatePayment(cancelled);
        PaymentDetails failed = new PaymentDetails();
        failed.transaction_id = "TXN-OLD";
        failed.user_id = "10003";
        failed.statusCode = 2;
        failed.created_at = cancelled.created_at;
        // A second, already failed payment of the same age, with a fixed id the test can look up.
        repository.addPayment(failed);
        Robolectric.buildService(PostPreviousTransactionStatusToServerService.class).create().startCommand(0, 1);
        // Advances the main looper 61 seconds of virtual time so the service's delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(repository.getPaymentByTransactionId("TXN-OLD"));
        // The cancelled payment goes only after the school answers, so it is polled.
        waitFor("the reported payment to go", 30, () -> repository.getPaymentByTransactionId(txnid) == null);
    }

    @Test
    public void onADeviceWritingDecimalsWithACommaTheTotalGoesToTheGatewayWithAPoint() throws Exception {
        Locale device = Locale.getDefault();
        // German formatting writes decimals with a comma, which the total must not pick up.
        Locale.setDefault(Locale.GERMANY);
        try {
            TransactionInfo breakdown = startPayment(openPayments(), "Term 2 tuition fee", "12500");
            assertTrue(text(breakdown, R.id.payment_total_amount).endsWith("12795.00"));
            breakdown.findViewById(R.id.btn_pay_now).performClick();
            // The gateway gets the total with a decimal point whatever the device locale.
            assertEquals("12795.00", shadowOf(breakdown).getNextStartedActivity().getStringExtra("amountIntent"));
        } finally {
            // Restored in finally so a failed assertion does not leave other tests in German
            // formatting.
            Locale.setDefault(device);
        }
    }

    @Test
    public void paymentWithoutPurposeOrAmountIsNotRequested() throws Exception {
        PaymentActivity payments = openPayments();
        ((EditText) payments.findViewById(R.id.payment_purpose_edittext)).setText("Term 2 tuition fee");
        ((EditText) payments.findViewById(R.id.payment_amount_edittext)).setText("0");
        payments.findViewById(R.id.payment_pay_now_button).performClick();
        // An amount of 0 is refused with an error on the amount field.
        assertNotNull(((EditText) payments.findViewById(R.id.payment_amount_edittext)).getError());
        ((EditText) payments.findViewById(R.id.payment_purpose_edittext)).setText("");
        ((EditText) payments.findViewById(R.id.payment_amount_edittext)).setText("100");
        payments.findViewById(R.id.payment_pay_now_button).performClick();
        // An empty purpose is refused with an error on the purpose field.
        assertNotNull(((EditText) payments.findViewById(R.id.payment_purpose_edittext)).getError());
        idle();
        assertNull(shadowOf(payments).getNextStartedActivity());
        // No payment was recorded; the repository returns null, not an empty list, when it holds
        // none.
        assertNull(new PaymentDetailsRepository(payments).getAllPayments());
    }
}
