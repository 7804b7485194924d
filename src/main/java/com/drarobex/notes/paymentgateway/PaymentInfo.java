/*
 * Shows the outcome of one payment: it reads the transaction id, amount, timestamp, purpose, child
 * name and status from the launching intent, then looks up a stored payment by transaction id. The
 * status string picks the header text, colour and icon. If a stored record exists, its fields fill
 * the detail views, and it is deleted when its status code is 2 or 3; otherwise the intent extras
 * are shown as received. The home and done menu items both set result 303 and go back.
 */
package com.drarobex.notes.paymentgateway;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.veldeto.smartparent.utils.CircularImageView;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.PaymentDetailsRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.PaymentDetails;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.Calendar;

public class PaymentInfo extends AppCompatActivity {

    /**
     * Prefix written with every log message from this screen.
     */
    String TAG = "MyTag PaymentInfo";
    String childName;
    TextView paymentIdView;
    TextView paymentDateView;
    TextView paymentAmountView;
    TextView childNameView;
    TextView mobileNumView;
    TextView headerView;
    String transactionId;
    String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    String amount;
    String createdTimestamp;
    String purpose;
    String status;
    CircularImageView transactionSymbolView;
    Typeface headerTypeface;
    Typeface detailTypeface;
    Typeface titleTypeface;
    Typeface subtitleTypeface;
    /**
     * Formats the stored record's creation date for display.
     */
    DateUtils dateUtils = new DateUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UoloLogger.info(TAG, "onCreate");
        // Fonts are loaded before the layout exists and are applied only after the views are
        // found.
        titleTypeface = TypefaceUtils.getTypeface(this.getBaseContext(), 5);
        headerTypeface = TypefaceUtils.getTypeface(this.getBaseContext(), 1);
        detailTypeface = TypefaceUtils.getTypeface(this.getBaseContext(), 6);
        subtitleTypeface = TypefaceUtils.getTypeface(this.getBaseContext(), 2);

        PaymentDetailsRepository paymentRepo = new PaymentDetailsRepository(getApplicationContext());
        transactionId = getIntent().getStringExtra("tid");
        amount = getIntent().getStringExtra("amountIntent");
        createdTimestamp = getIntent().getStringExtra("createdts");
        UoloLogger.info(TAG, createdTimestamp);
        purpose = getIntent().getStringExtra("purposeIntent");
        childName = getIntent().getStringExtra("childNameIntent");

        // Looked up before the layout is inflated; a null result sends the screen to the
        // intent-extra branch further down.
        PaymentDetails transactionDetails = paymentRepo.getPaymentByTransactionId(transactionId);
        // Must run before any findViewById call, or those calls return null and the setTypeface
        // calls below throw.
        setContentView(R.layout.activity_payment_info);
        // The toolbar id comes from a different R class than the other views.
        Toolbar toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        transactionSymbolView = (CircularImageView) findViewById(R.id.transaction_symbol);
        setSupportActionBar(toolbar);
        paymentIdView = (TextView) findViewById(R.id.payment_id);
        paymentDateView = (TextView) findViewById(R.id.payment_date);
        paymentAmountView = (TextView) findViewById(R.id.payment_amount);
        childNameView = (TextView) findViewById(R.id.payment_child_name);
        mobileNumView = (TextView) findViewById(R.id.payment_mobile_num);
        headerView = (TextView) findViewById(R.id.header_success);
        // Only four exact values change the header: "success", "fail", "cancel" and "inprogress".
        // Any other value keeps the layout's default header and icon.
        status = getIntent().getStringExtra("success");
        paymentIdView.setTypeface(detailTypeface);
        paymentDateView.setTypeface(detailTypeface);
        paymentAmountView.setTypeface(detailTypeface);
        childNameView.setTypeface(detailTypeface);
        mobileNumView.setTypeface(detailTypeface);
        headerView.setTypeface(headerTypeface);
        Log.i(TAG, status);
        // compareTo returning 0 means an exact, case-sensitive match, so "Success" would fall
        // through every branch.
        if (status.compareTo("success") == 0)
            headerView.setText("Payment Successful");
        else if (status.compareTo("fail") == 0) {
            // Html.fromHtml turns the break tag into a line break, putting the refund notice on a
            // second line.
            headerView.setText(Html.fromHtml("Payment Failed<br/>If your money is deducted from your account it will be refunded within 10 working days."));
            headerView.setTextColor(Color.RED);
            // A 48dp cancel icon with a yellow accent outline on a white background replaces the
            // default symbol.
            transactionSymbolView.setImageDrawable(new IconicsDrawable(getApplicationContext(), GoogleMaterial.Icon.gmd_cancel).sizeDp(48).backgroundColor(getResources().getColor(com.drarobex.notes.commons.R.color.white)).contourColor(getResources().getColor(com.drarobex.notes.commons.R.color.yellow_accent)).color(getResources().getColor(com.drarobex.notes.commons.R.color.yellow_accent)).contourWidthDp(1));
        } else if (status.compareTo("cancel") == 0) {
            // "cancel" and "inprogress" give the same dark grey text and the same outline error
            // icon.
            headerView.setText("Payment awaiting confirmation...");
            headerView.setTextColor(Color.DKGRAY);
            transactionSymbolView.setImageDrawable(new IconicsDrawable(getApplicationContext(), GoogleMaterial.Icon.gmd_error_outline).sizeDp(48).backgroundColor(getResources().getColor(com.drarobex.notes.commons.R.color.white)));
        } else if (status.compareTo("inprogress") == 0) {
            headerView.setText("Payment awaiting confirmation...");
            headerView.setTextColor(Color.DKGRAY);
            transactionSymbolView.setImageDrawable(new IconicsDrawable(getApplicationContext(), GoogleMaterial.Icon.gmd_error_outline).sizeDp(48).backgroundColor(getResources().getColor(com.drarobex.notes.commons.R.color.white)));
        }
        // A stored record takes precedence over the extras passed in the intent.
        if (transactionDetails != null) {
            try {
                paymentIdView.setText(transactionDetails.transaction_id);
                transactionDetails.success_state = status;
                Calendar calendar = Calendar.getInstance();
                // created_at is a Date. It is wrapped in a Calendar because the formatter takes a
                // Calendar, and a null date throws into the catch below.
                calendar.setTime(transactionDetails.created_at);
                paymentDateView.setText(dateUtils.formatDayMonthTime(calendar));
                // Appends to the text the layout already holds; if the view shows "Rs" and the
                // amount is "500", it becomes "Rs 500".
                paymentAmountView.setText(paymentAmountView.getText() + " " + transactionDetails.amount);
                childNameView.setText(transactionDetails.paid_for_child);
                mobileNumView.setText(transactionDetails.comments);
                // Deletion happens after the views are filled, so the screen still shows the
                // record that has just been removed from the repository.
                if (transactionDetails.statusCode == 2 || transactionDetails.statusCode == 3) {
                    paymentRepo.deletePayment(transactionDetails);
                }
            } catch (Exception e) {
                // Any failure in the block above is reported instead of crashing. Views set before
                // the failure keep their new text, and the rest keep their layout defaults.
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
        } else {
            // Fallback path: the timestamp extra is shown as the raw string, without the date
            // formatting applied to stored records.
            paymentDateView.setText(createdTimestamp);
            paymentIdView.setText(transactionId);
            paymentAmountView.setText(paymentAmountView.getText() + " " + amount);
            childNameView.setText(childName);
            mobileNumView.setText(purpose);
        }
        // Shows the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payments, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home and done items are handled the same way.
        int id = item.getItemId();
        /* In case Home button is clicked */
        if (android.R.id.home == id) {
            UoloLogger.info(TAG, " Home button Clicked");
            // The result is set before leaving so the calling activity receives 303 in its result
            // callback.
            setResult(303);
            onBackPressed();
            return true;
        }
        /* In case Back button is clicked */
        if (id == R.id.action_done) {
            UoloLogger.info(TAG, " Back button Clicked");
            setResult(303);
            onBackPressed();
            return true;
        }
        // Other items are passed on to the default handling.
        return super.onOptionsItemSelected(item);
    }


}
