/*
 * Shows a payment summary before paying and then hands off to the web payment screen. onCreate
 * reads the child, purpose, school, the three amount parts, timestamp, link, transaction id and
 * user id from the launching intent. It then sizes the rows to the screen, sets fonts, recomputes
 * the total from the three amount parts and fills the views. The Pay Now click packs the stored
 * fields into a new intent for PaymentWebViewActivity and finishes this screen, so going back from
 * the payment page does not return here. Back and Up both report result code 301 to the caller.
 */
package com.drarobex.notes.paymentgateway;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.TypefaceUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TransactionInfo extends AppCompatActivity {
    /**
     * TypefaceUtils typeface 1 is applied to values and the Pay Now button, and typeface 5 to
     * labels and the third-party info text.
     */
    Typeface valueTypeface, labelTypeface;
    LinearLayout childLayout, totalLayout, feeAmountLayout, serviceTaxLayout, schoolNameLayout, originalAmountLayout, purposeLayout;
    TextView childNameView, purposeView, schoolNameView, amountView, feeAmountView,
            serviceTaxView, totalAmountView, payNowButton, childNameLabel, purposeLabel, schoolNameLabel,
            amountLabel, feeAmountLabel, serviceTaxLabel, totalAmountLabel,thirdPartyInfoView;

    String transactionId,userId;
    String childName, purpose, schoolName, originalAmount, feeAmount, serviceTaxAmount, totalAmount, createdTimestamp;
    String logTag = "MyTag TransactionInfo";
    /**
     * Running sum of the three amount parts. It starts at zero and is added to only in onCreate,
     * so each instance builds its total fresh.
     */
    double total = 0;
    /**
     * The pattern .## keeps at most two fraction digits and drops them for whole values. US
     * symbols force a dot separator whatever the device locale. For example, 129.5 formats as
     * 129.5 and 150.0 formats as 150.
     */
    DecimalFormat amountFormat = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * paymentTail arrives under the key args and is forwarded under tail; paymentLink keeps the
     * key link both ways.
     */
    String paymentLink,paymentTail;

    @Override
    public void onBackPressed() {
        // Result 301 is set before super so it is already in place when the activity finishes and
        // the caller receives it.
        setResult(301);
        super.onBackPressed();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow is routed through onBackPressed so it also returns result 301.
        if (android.R.id.home == item.getItemId()) {
            UoloLogger.info(logTag," Home button Clicked");
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_info);

        Toolbar toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        childLayout = (LinearLayout) findViewById(R.id.child_layout);
        totalLayout = (LinearLayout) findViewById(R.id.total_layout);
        feeAmountLayout = (LinearLayout) findViewById(R.id.fee_amount_layout);
        serviceTaxLayout = (LinearLayout) findViewById(R.id.service_tax_layout);
        originalAmountLayout = (LinearLayout) findViewById(R.id.originalamount_layout);
        purposeLayout = (LinearLayout) findViewById(R.id.purpose_layout);
        schoolNameLayout = (LinearLayout) findViewById(R.id.school_name_layout);
        // Target row height in pixels; the resize step below never sets a row taller than this.
        int cardHeight = 78;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: a 1920 px tall screen with a 168 px action bar gives (1920 - 336) / 15 = 105 px
        // per row.
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Row height: screen height minus twice the action bar, split into 15 rows
        int heightpx = (height - (getSupportActionBar().getHeight() * 2)) / 15;

        valueTypeface = TypefaceUtils.getTypeface(getApplicationContext(), 1);
        labelTypeface = TypefaceUtils.getTypeface(getApplicationContext(), 5);
        // Every extra is read as a String. originalAmount, feeAmount and serviceTaxAmount must
        // hold numbers because they are parsed below, and the value read from totalAmountString is
        // later replaced by the recomputed sum.
        childName = getIntent().getStringExtra("childNameString");
        purpose = getIntent().getStringExtra("purposeString");
        originalAmount = getIntent().getStringExtra("originalAmountString");
        feeAmount = getIntent().getStringExtra("feeAmountString");
        serviceTaxAmount = getIntent().getStringExtra("serviceTaxAmountString");
        totalAmount = getIntent().getStringExtra("totalAmountString");
        schoolName = getIntent().getStringExtra("schoolNameString");
        createdTimestamp = getIntent().getStringExtra("createdts");
        UoloLogger.info(logTag,createdTimestamp);
        paymentLink = getIntent().getStringExtra("link");
        transactionId = getIntent().getStringExtra("tId");
        userId = getIntent().getStringExtra("user_id");
        paymentTail = getIntent().getStringExtra("args");
        childNameView = (TextView) findViewById(R.id.child_name);
        purposeView = (TextView) findViewById(R.id.payment_purpose);
        amountView = (TextView) findViewById(R.id.payment_amount);
        feeAmountView = (TextView) findViewById(R.id.payment_fee_amount);
        serviceTaxView = (TextView) findViewById(R.id.payment_service_tax_amount);
        totalAmountView = (TextView) findViewById(R.id.payment_total_amount);
        schoolNameView = (TextView) findViewById(R.id.payment_school_name);
        thirdPartyInfoView = (TextView) findViewById(R.id.third_party_info_textview);
        payNowButton = (TextView) findViewById(R.id.btn_pay_now);
        childNameLabel = (TextView) findViewById(R.id.child_name_label);
        purposeLabel = (TextView) findViewById(R.id.payment_purpose_label);
        amountLabel = (TextView) findViewById(R.id.payment_amount_label);
        feeAmountLabel = (TextView) findViewById(R.id.payment_fee_amount_label);
        serviceTaxLabel = (TextView) findViewById(R.id.payment_service_tax_amount_label);
        totalAmountLabel = (TextView) findViewById(R.id.payment_total_amount_label);
        schoolNameLabel = (TextView) findViewById(R.id.payment_school_name_label);
        Log.i(logTag, "" + heightpx);
        // Rows are resized only when the computed height is at least 10 px under 78 or is 78 or
        // more; heights from 69 to 77 keep the layout's own sizes. Example: 105 fails the first
        // test, passes the second and is clamped to 78; 60 passes the first test and stays 60; 70
        // fails both tests, so nothing is set.
        if (heightpx - cardHeight <= -10 || heightpx >= cardHeight) {
            heightpx = Math.min(cardHeight, heightpx);
            // The child, purpose and amount rows get a minimum height so long text can still grow
            // them, while the fee, tax, total and school rows get a fixed height.
            childNameView.setMinHeight(heightpx);
            purposeView.setMinHeight(heightpx);
            amountView.setMinHeight(heightpx);
            feeAmountView.setHeight(heightpx);
            serviceTaxView.setHeight(heightpx);
            totalAmountView.setHeight(heightpx);
            schoolNameView.setHeight(heightpx);
            childNameLabel.setMinHeight(heightpx);
            purposeLabel.setMinHeight(heightpx);
            amountLabel.setMinHeight(heightpx);
            feeAmountLabel.setHeight(heightpx);
            serviceTaxLabel.setHeight(heightpx);
            totalAmountLabel.setHeight(heightpx);
            schoolNameLabel.setHeight(heightpx);
        }
        childNameView.setTypeface(valueTypeface);
        purposeView.setTypeface(valueTypeface);
        amountView.setTypeface(valueTypeface);
        feeAmountView.setTypeface(valueTypeface);
        serviceTaxView.setTypeface(valueTypeface);
        totalAmountView.setTypeface(valueTypeface);
        schoolNameView.setTypeface(valueTypeface);
        payNowButton.setTypeface(valueTypeface);
        childNameLabel.setTypeface(labelTypeface);
        purposeLabel.setTypeface(labelTypeface);
        amountLabel.setTypeface(labelTypeface);
        feeAmountLabel.setTypeface(labelTypeface);
        serviceTaxLabel.setTypeface(labelTypeface);
        totalAmountLabel.setTypeface(labelTypeface);
        schoolNameLabel.setTypeface(labelTypeface);
        thirdPartyInfoView.setTypeface(labelTypeface);

        // Double.parseDouble throws on a null or non-numeric extra, so all three parts must be
        // present as numbers. Example: 100 + 25 + 4.5 = 129.5, which formats as 129.5 and is
        // padded below to 129.50.
        total += Double.parseDouble(originalAmount);
        total += Double.parseDouble(feeAmount);
        total += Double.parseDouble(serviceTaxAmount);
        totalAmount = amountFormat.format(total);
        // Pad a single decimal digit to two
        if (totalAmount.length() > 1 && totalAmount.charAt(totalAmount.length() - 2) == '.')
            totalAmount += '0';


        // The base amount gets the same treatment. A whole value such as 150 keeps no decimals
        // because the pad only fires when exactly one digit follows the dot. The length > 1 guard
        // keeps the charAt index in range for one-character results.
        originalAmount = amountFormat.format(Double.parseDouble(originalAmount));
        if (originalAmount.length() > 1 && originalAmount.charAt(originalAmount.length() - 2) == '.')
            originalAmount += '0';

        childNameView.setText(childName);
        purposeView.setText(purpose);
        // Each amount is appended to the text the layout already holds rather than replacing it;
        // the fee and tax parts are shown exactly as received, unformatted.
        amountView.setText(amountView.getText() + originalAmount);
        feeAmountView.setText(feeAmountView.getText() + feeAmount);
        serviceTaxView.setText(serviceTaxView.getText() + serviceTaxAmount);
        totalAmountView.setText(totalAmountView.getText() + totalAmount);
        schoolNameView.setText(schoolName);



        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the recomputed, formatted total rather than the incoming total extra, and
                // passes the transaction id under tid although it was read under tId.
                Intent paymentpage=new Intent(TransactionInfo.this, PaymentWebViewActivity.class);
                paymentpage.putExtra("tail", paymentTail);
                paymentpage.putExtra("link", paymentLink);
                paymentpage.putExtra("tid", transactionId);
                paymentpage.putExtra("user_id",userId);
                UoloLogger.info(logTag,"User Id "+userId);
                paymentpage.putExtra("amountIntent",totalAmount);
                paymentpage.putExtra("purposeIntent",purpose);
                paymentpage.putExtra("childNameIntent",childName);
                paymentpage.putExtra("createdts",createdTimestamp);
                // finish() only marks this activity to close after the click handler returns, so
                // startActivity on the next line still launches from it, and the summary then
                // leaves the back stack.
                finish();
                startActivity(paymentpage);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
