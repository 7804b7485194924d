/*
 * Runs a two-tab fee screen for one user, who is resolved in onCreate from the intent or from the
 * stored login before any view is bound. The Pay tab shows the school's fee page in a fragment,
 * together with a purpose and amount form. Submitting the form goes through requestPayment, then
 * the server callback, then openTransaction, which stores a local payment record and hands the
 * transaction's details to the breakdown screen. The history tab loads its list once through the
 * presenter, which calls back into showHistory, showEmptyState or showError. Every later step
 * relies on onCreate having found a user; without one the activity finishes before anything else
 * is set up.
 */
package com.drarobex.notes.paymentgateway;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.Data.PaymentDetailsRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.PaymentDetails;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.paymentgateway.paytmPaymentModule.FeePaymentFragment;
import com.drarobex.notes.paymentgateway.paytmPaymentModule.PaymentHistoryAdapter;
import com.drarobex.notes.paymentgateway.paytmPaymentModule.PaymentHistoryModel;
import com.drarobex.notes.paymentgateway.paytmPaymentModule.PaymentHistoryPresenterImpl;
import com.drarobex.notes.paymentgateway.paytmPaymentModule.PaymentHistoryResponse;
import com.drarobex.notes.paymentgateway.paytmPaymentModule.PaymentHistoryView;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fee payment screen, reached with extra "user_id" (the logged-in parent, or a child chosen in
 * SelectStudentActivity). One tab hosts the school portal's fee page (FeePaymentFragment); the
 * other lists the receipts already paid (PaymentHistoryPresenterImpl). Under the fee page, Pay Now
 * asks the school for a gateway transaction (NotesAPI.getLinkandTransactionId), records it in
 * paymentdetails as in progress and opens its breakdown (TransactionInfo), from which the gateway
 * page and the result follow. Whether a fee was paid is only what the school reports: this screen
 * never marks anything paid itself.
 */
public class PaymentActivity extends BaseActivity implements PaymentHistoryView {

    /**
     * Tag for log lines from this screen.
     */
    private static final String TAG = "PaymentActivity";
    /**
     * Lets showFeePage find the fee fragment already attached, for example after the activity is
     * recreated, instead of adding a second one.
     */
    private static final String FEE_FRAGMENT_TAG = "fee_payment_fragment";

    private View feeContainer;
    private View historyLayout;
    private ProgressBar historyProgress;
    private TextView historyEmptyView;
    private RecyclerView historyRecycler;
    private Button payTab;
    private Button historyTab;
    /**
     * Created in onCreate with this activity as its view, so it reports back through the
     * PaymentHistoryView methods below.
     */
    private PaymentHistoryPresenterImpl historyPresenter;
    /**
     * Set once the history has a final answer, either records or an empty list. It is not set
     * after an error or a lack of network, so tapping the history tab again retries the request.
     */
    private boolean historyLoaded = false;
    /**
     * The user the fees are for. After onCreate it is never null, because the activity finishes
     * first when no user is found.
     */
    private User user;
    /**
     * The id stored in "app_pref" under "logged_in_user". It decides who pays in requestPayment
     * and whether showFeePage addresses the page to a child.
     */
    private String loggedInUserId;
    private EditText purposeEditText;
    private EditText amountEditText;
    private Button payNowButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        SharedPreferences prefs = getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        loggedInUserId = prefs.getString("logged_in_user", null);
        String userId = getIntent().getStringExtra("user_id");
        // A missing or empty "user_id" extra means the logged-in user pays their own fees.
        if (TextUtils.isEmpty(userId)) {
            userId = loggedInUserId;
        }
        if (!TextUtils.isEmpty(userId)) {
            user = new UserRepository(this).getUserById(userId);
        }
        // Stops here when neither id gives a stored user, so no listener or presenter is ever set
        // up without one.
        if (user == null) {
            UoloLogger.error(TAG, "no user for payment: " + userId);
            Toast.makeText(this, "Please login to pay fees", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.payment_toolbar);
        toolbar.setTitle("Fee Payment");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        feeContainer = findViewById(R.id.payment_fee_layout);
        historyLayout = findViewById(R.id.payment_history_layout);
        historyProgress = (ProgressBar) findViewById(R.id.payment_history_progress);
        historyEmptyView = (TextView) findViewById(R.id.payment_history_empty_textview);
        historyRecycler = (RecyclerView) findViewById(R.id.payment_history_recyclerview);
        historyRecycler.setLayoutManager(new LinearLayoutManager(this));
        payTab = (Button) findViewById(R.id.payment_pay_tab);
        historyTab = (Button) findViewById(R.id.payment_history_tab);

        payTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeePage();
            }
        });
        historyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistoryPage();
            }
        });

        purposeEditText = (EditText) findViewById(R.id.payment_purpose_edittext);
        amountEditText = (EditText) findViewById(R.id.payment_amount_edittext);
        payNowButton = (Button) findViewById(R.id.payment_pay_now_button);
        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPayment();
            }
        });

        // initApi runs before showFeePage, so the presenter is ready before any tab can be tapped.
        historyPresenter = new PaymentHistoryPresenterImpl(this, this);
        historyPresenter.initApi();
        showFeePage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The portal's fee page. For the parent's own login the page is addressed by the stored login
     * id (FeePaymentFragment falls back to it on ""); for a child it is addressed by the child's
     * uid.
     */
    private void showFeePage() {
        payTab.setEnabled(false);
        historyTab.setEnabled(true);
        historyLayout.setVisibility(View.GONE);
        feeContainer.setVisibility(View.VISIBLE);
        // The fragment is only built when none carries the tag. Tab switches merely toggle
        // visibility, so the portal page keeps its loaded state.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FEE_FRAGMENT_TAG);
        if (fragment == null) {
            String payFor = "";
            // For example, logged-in "p1" opening the screen for child "c2" whose uid is "U9"
            // gives payFor "U9". Opening for "p1" itself, or for a child with an empty uid, leaves
            // payFor as "".
            if (!user.id.equals(loggedInUserId) && !TextUtils.isEmpty(user.uid)) {
                payFor = user.uid;
            }
            fragment = FeePaymentFragment.newInstance(payFor, user.id);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.payment_fragment_container, fragment, FEE_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    private void showHistoryPage() {
        payTab.setEnabled(true);
        historyTab.setEnabled(false);
        feeContainer.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
        // Once a result has been shown, switching back to this tab shows it again without another
        // request.
        if (historyLoaded) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            historyProgress.setVisibility(View.GONE);
            historyEmptyView.setVisibility(View.VISIBLE);
            historyEmptyView.setText("Unable to connect. Please check your network connection.");
            return;
        }
        historyProgress.setVisibility(View.VISIBLE);
        historyEmptyView.setVisibility(View.GONE);
        // The history is requested with NoteUtils.getLoginId, not with user.id, so it is the same
        // list whichever child the screen was opened for.
        historyPresenter.fetchPaymentHistory(NoteUtils.getLoginId(this));
    }

    @Override
    public void showHistory(PaymentHistoryResponse response) {
        // Presenter callbacks can arrive after the activity has started finishing; the guard keeps
        // them from touching its views.
        if (isFinishing()) {
            return;
        }
        // A null response and an empty or null record list both lead to the empty state.
        List<PaymentHistoryModel> records = response == null ? null : response.getRecords();
        if (records == null || records.isEmpty()) {
            showEmptyState();
            return;
        }
        historyLoaded = true;
        historyProgress.setVisibility(View.GONE);
        historyEmptyView.setVisibility(View.GONE);
        PaymentHistoryAdapter adapter = new PaymentHistoryAdapter(records);
        adapter.setItemClickListener(new PaymentHistoryAdapter.ReceiptItemClickListener() {
            @Override
            public void onItemClick(String url) {
                openReceipt(url);
            }
        });
        historyRecycler.setAdapter(adapter);
    }

    @Override
    public void showError() {
        if (isFinishing()) {
            return;
        }
        // historyLoaded stays false here, so the next tap on the history tab tries again.
        historyProgress.setVisibility(View.GONE);
        historyEmptyView.setVisibility(View.VISIBLE);
        historyEmptyView.setText("Unable to load the payment history. Please try again.");
    }

    @Override
    public void showEmptyState() {
        if (isFinishing()) {
            return;
        }
        // An empty list counts as a final answer and is not fetched again while this activity
        // lives.
        historyLoaded = true;
        historyProgress.setVisibility(View.GONE);
        historyEmptyView.setVisibility(View.VISIBLE);
        historyEmptyView.setText("No payments yet");
    }

    /**
     * Asks the school for a gateway transaction for the typed purpose and amount, paid for this
     * screen's user by the logged-in one.
     */
    private void requestPayment() {
        // Both fields are trimmed. The trimmed amount text is what gets sent and stored, not a
        // parsed number.
        final String purpose = purposeEditText.getText().toString().trim();
        final String amount = amountEditText.getText().toString().trim();
        if (purpose.isEmpty()) {
            purposeEditText.setError("Please write what the payment is for");
            return;
        }
        try {
            // "" and "abc" throw NumberFormatException, "0" and "-5" give a signum of 0 or less,
            // and "12.50" passes. All three failures show the same error.
            if (new BigDecimal(amount).signum() <= 0) {
                amountEditText.setError("Please enter an amount");
                return;
            }
        } catch (NumberFormatException e) {
            amountEditText.setError("Please enter an amount");
            return;
        }
        // The payer is always the logged-in user, even when the screen was opened for a child. The
        // payer's email and auth token go with the request.
        final User payer = new UserRepository(this).getUserById(loggedInUserId);
        if (payer == null) {
            Toast.makeText(this, "Please login to pay fees", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            Toast.makeText(this, "Unable to connect. Please check your network connection.", Toast.LENGTH_SHORT).show();
            return;
        }
        PaymentInfoPojo paymentInfo = new PaymentInfoPojo();
        paymentInfo.setPaidforuserid(user.id);
        paymentInfo.setAmount(amount);
        paymentInfo.setComments(purpose);
        paymentInfo.setEmailid(payer.email);
        paymentInfo.setGateway_provider("instamojo");
        // The button stays disabled while the request runs, which blocks a second tap from
        // starting a second transaction. Both callbacks enable it again.
        payNowButton.setEnabled(false);
        NotesAPI api = new RestAdapter.Builder().setEndpoint("https://app.payments.example/").build().create(NotesAPI.class);
        // The current time in milliseconds goes with the request as a string, next to the payer's
        // id and auth token.
        api.getLinkandTransactionId(new Gson().toJson(paymentInfo), "paymentrequest", String.valueOf(System.currentTimeMillis()),
                payer.id, payer.authtoken, new Callback<Response>() {
                    @Override
                    public void success(Response o, Response response) {
                        payNowButton.setEnabled(true);
                        PaymentRequestResponse request = null;
                        try {
                            // The transaction sits under the "response" key of the JSON body. Any
                            // parse failure is logged and leaves request null, which falls into
                            // the toast below.
                            JsonObject body = JsonParser.parseString(NetworkUtils.responseToString(o)).getAsJsonObject();
                            if (body.has("response")) {
                                request = new Gson().fromJson(body.get("response"), PaymentRequestResponse.class);
                            }
                        } catch (Exception e) {
                            UoloLogger.errorWithException(TAG, "unreadable payment request reply", e);
                        }
                        // A reply without both a transaction id and a payment link cannot open the
                        // gateway, so nothing is stored.
                        if (request == null || TextUtils.isEmpty(request.getTxnid()) || TextUtils.isEmpty(request.getPaymentlink())) {
                            Toast.makeText(PaymentActivity.this, "Unable to start the payment. Please try again.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        openTransaction(payer, purpose, amount, request);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        UoloLogger.error(TAG, "payment request failed: " + error);
                        payNowButton.setEnabled(true);
                        Toast.makeText(PaymentActivity.this, "Unable to start the payment. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Records the transaction as in progress (PaymentWebViewActivity and PaymentInfo update it, the
     * reconciliation service reports it if it stays unfinished) and shows its breakdown.
     */
    private void openTransaction(User payer, String purpose, String amount, PaymentRequestResponse request) {
        // With fname "A" and a null lname this gives "A " trimmed to "A". The trim also removes
        // the space when lname is "".
        String childName = (user.fname + " " + (user.lname == null ? "" : user.lname)).trim();
        PaymentDetails payment = new PaymentDetails();
        payment.transaction_id = request.getTxnid();
        payment.user_id = payer.id;
        payment.childId = user.id;
        payment.paid_for_child = childName;
        payment.amount = amount;
        payment.comments = purpose;
        payment.emailid = payer.email;
        payment.feeAmount = request.getFeeamount();
        payment.feeTax = request.getFeetax();
        payment.payment_link = request.getPaymentlink();
        payment.schoolName = request.getDivname();
        payment.created_at = new Date();
        payment.statusCode = 1;
        payment.success_state = "inprogress";
        // The record is stored before the breakdown screen opens, so it exists even if the user
        // leaves that screen without paying.
        new PaymentDetailsRepository(getApplicationContext()).addPayment(payment);

        String tail;
        try {
            // The field names come from the server reply. With commentsfield "c", txnidfield "t",
            // purpose "Term fee" and amount "500", the result is
            // "?data_c=Term+fee&data_t=<txnid>&data_amount=500". URLEncoder turns spaces into '+'.
            tail = "?data_" + request.getCommentsfield() + "=" + URLEncoder.encode(purpose, "UTF-8")
                    + "&data_" + request.getTxnidfield() + "=" + URLEncoder.encode(request.getTxnid(), "UTF-8")
                    + "&data_amount=" + URLEncoder.encode(amount, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so in practice this branch
            // leaves the query string empty only in theory.
            tail = "";
        }
        Intent intent = new Intent(this, TransactionInfo.class);
        intent.putExtra("childNameString", childName);
        intent.putExtra("purposeString", purpose);
        intent.putExtra("originalAmountString", amount);
        intent.putExtra("feeAmountString", request.getFeeamount());
        intent.putExtra("serviceTaxAmountString", request.getFeetax());
        intent.putExtra("schoolNameString", request.getDivname());
        intent.putExtra("createdts", request.createdts);
        intent.putExtra("link", request.getPaymentlink());
        intent.putExtra("tId", request.getTxnid());
        // This "user_id" is the payer's id, not the id this screen was opened with.
        intent.putExtra("user_id", payer.id);
        intent.putExtra("args", tail);
        startActivity(intent);
    }

    /**
     * Hands the receipt URL to whatever app handles ACTION_VIEW for it.
     */
    private void openReceipt(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            UoloLogger.errorWithException(TAG, "no app opens the receipt", e);
            Toast.makeText(this, "Unable to open the receipt", Toast.LENGTH_SHORT).show();
        }
    }
}
