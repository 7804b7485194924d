/*
 * Follows a fee payment through to the paid result and the history receipt, reusing PaymentTest's
 * helpers to open payments, start a payment, open the gateway and post the payment. A class rule
 * sets the system property that makes the gateway answer paid for every test in this class and
 * clears it afterwards.
 */
package com.drarobex.notes.paymentgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.commons.database.Data.PaymentDetailsRepository;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/**
 * The paid branch, which only a test can reach: this class starts the stand-in with a gateway
 * that answers paid.
 */
public class PaidGatewayTest extends AppTest {

    @ClassRule
    public static final ExternalResource PAYING_GATEWAY = new ExternalResource() {
        @Override
        protected void before() {
            System.setProperty("standin.gateway", "paid");
        }

        @Override
        protected void after() {
            System.clearProperty("standin.gateway");
        }
    };

    @Test
    public void paidPaymentShowsSuccessAndBecomesAReceiptOfTheHistory() throws Exception {
        PaymentActivity payments = PaymentTest.openPayments();
        TransactionInfo breakdown = PaymentTest.startPayment(payments, "Term 2 tuition fee", "12500");
        PaymentDetailsRepository repository = new PaymentDetailsRepository(payments);
        // The transaction id comes from the first recorded payment, which startPayment has just
        // added.
        String txnid = repository.getAllPayments().get(0).transaction_id;
        PaymentWebViewActivity gateway = PaymentTest.openGateway(breakdown);
        PaymentTest.payOnGateway(gateway, txnid);
        Intent[] result = new Intent[1];
        // The result screen starts asynchronously after the gateway answers, so it is polled; the
        // one-slot array lets the lambda hand the intent out.
        waitFor("the payment result", 30, () -> (result[0] = shadowOf(gateway).getNextStartedActivity()) != null);
        assertEquals("success", result[0].getStringExtra("success"));

        PaymentInfo info = Robolectric.buildActivity(PaymentInfo.class, result[0]).setup().get();
        assertEquals("Payment Successful", PaymentTest.text(info, R.id.header_success));
        // Once the result is shown, the payment record is gone from the device.
        assertNull(repository.getPaymentByTransactionId(txnid));

        // A fresh payment screen with the same intent shows the history as a user returning to it
        // would.
        PaymentActivity again = Robolectric.buildActivity(PaymentActivity.class, payments.getIntent()).setup().get();
        again.findViewById(R.id.payment_history_tab).performClick();
        RecyclerView history = again.findViewById(R.id.payment_history_recyclerview);
        // The history holds exactly one receipt, the payment just made.
        waitFor("the receipt", 30, () -> history.getChildCount() == 1);
        View receipt = history.getChildAt(0);
        // The receipt shows the typed amount with two decimals and the parent's name.
        assertTrue(((TextView) receipt.findViewById(R.id.tv_paid_amount_value)).getText().toString().endsWith("12500.00"));
        assertTrue(((TextView) receipt.findViewById(R.id.tv_name_value)).getText().toString().endsWith("Priya Shah"));
    }
}
