/*
 * Runs a payment page in a WebView and turns its outcome into a stored payment status and a
 * hand-off to PaymentInfo. onCreate reads the link, tail, transaction id and display extras from
 * the intent, loads the matching PaymentDetails record and opens link plus tail with JavaScript
 * enabled. The chrome client watches load progress. When the URL reaches the payment server's
 * generatepaymenturl path, it stops loading and asks the server for the transaction status.
 * statusCallback keeps polling until it gets a final code, runs out of retries or is cut off by an
 * idle timer. Each of these exits writes the record and calls finishWithStatus, where the
 * resultSent flag allows only one PaymentInfo launch.
 */
package com.drarobex.notes.paymentgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.Data.PaymentDetailsRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.PaymentDetails;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.TypefaceUtils;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class PaymentWebViewActivity extends BaseActivity {
    final String logTag = "MyTag PaymentWebView";
    PaymentDetails paymentDetails;
    CountDownTimer timeoutTimer;
    String userId;
    User user;
    String transactionId, link, amount, purpose, childName, createdTs;
    Activity activity = this;
    /**
     * Set once a page reaches 100% while a status is still awaited. After that, the loading screen
     * shows progressText instead of the layout's own text.
     */
    boolean pageFinished = false;
    /**
     * Cleared by the first ending: the timeout, status 2 or 3, retries used up, or an unreadable
     * response. After that, later finished pages and later status codes are ignored.
     */
    boolean awaitingStatus = true;
    /**
     * Set inside finishWithStatus just before PaymentInfo is started. It keeps the timer, a late
     * response or the cancel dialog from starting it a second time.
     */
    boolean resultSent = false;
    /**
     * Makes the generatepaymenturl match send only one status request; each ending path clears it
     * again.
     */
    boolean statusRequested = false;
    boolean bankPageReached = false;
    PaymentDetailsRepository paymentDetailsRepository;
    /**
     * Shared by the status-1 branch and failure(). The request that raises it above 5 ends
     * polling, so at most six status requests go out: the first plus five repeats.
     */
    int retryCount = 0;
    AlertDialog.Builder dialogBuilder;
    WebView webView;
    View snackbarContainer;
    NotesAPI api;
    /**
     * Every status request goes to this base endpoint, through the api proxy created in onCreate.
     */
    RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint("https://app.payments.example/").build();

    private Typeface titleTypeface;
    private Typeface bodyTypeface;
    private Typeface buttonTypeface;
    TextView loadingTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        paymentDetailsRepository = new PaymentDetailsRepository(getApplicationContext());
        UoloLogger.info(logTag, "onCreate");
        titleTypeface = TypefaceUtils.getTypeface(getApplicationContext(), 1);
        bodyTypeface = TypefaceUtils.getTypeface(getApplicationContext(), 3);
        buttonTypeface = TypefaceUtils.getTypeface(getApplicationContext(), 5);
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setProgressBarVisibility(true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_web_view);
        api = restAdapter.create(NotesAPI.class);
        Toolbar toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        link = getIntent().getStringExtra("link");
        userId = getIntent().getStringExtra("user_id");
        user = new UserRepository(getApplicationContext())
                .getUserById(userId);
        transactionId = getIntent().getStringExtra("tid");
        amount = getIntent().getStringExtra("amountIntent");
        purpose = getIntent().getStringExtra("purposeIntent");
        childName = getIntent().getStringExtra("childNameIntent");
        createdTs = getIntent().getStringExtra("createdts");
        // If no stored record matches, paymentDetails is null. The ending paths write to it inside
        // a try whose catch still finishes with the same status string.
        paymentDetails = paymentDetailsRepository.getPaymentByTransactionId(transactionId);
        webView = (WebView) findViewById(R.id.payment_webview);
        loadingTitle = (TextView) findViewById(R.id.loading_title);

        snackbarContainer = findViewById(com.veldeto.smartparent.R.id.snackbar_container);
        dialogBuilder = new AlertDialog.Builder(this);
        webView.getSettings().setJavaScriptEnabled(true);
        final LinearLayout progressLayout = (LinearLayout) findViewById(R.id.pb);
        // Held for the chrome client, where a non-null tail is one of the conditions for marking
        // the bank page as reached.
        String tail = getIntent().getStringExtra("tail");
        webView.setWebChromeClient(new WebChromeClient() {
            String progressText = "Payment In Progress...";

            public void onProgressChanged(WebView view, int progress) {
                String url = webView.getUrl();
                setTitle("Payment");
                // Substring match on the current URL. statusRequested and resultSent keep it from
                // firing on each later progress event or after the result is out.
                if (url != null && url.indexOf("app.payments.example/payment/generatepaymenturl") >= 0 && !statusRequested && !resultSent) {
                    statusRequested = true;
                    UoloLogger.info(logTag, "Acme page found. So requesting the server for status");
                    // The page at that URL is never shown; the outcome comes from the status
                    // request instead.
                    webView.stopLoading();
                    UoloLogger.info(logTag, "webview stopped loading further page");
                    progressText = "Processing Payment...";
                    if (user != null) {
                        UoloLogger.info(logTag, "Sent a request to server...");
                        api.getTransactionStatus("txn_details",
                                user.id,
                                user.authtoken, transactionId, statusCallback);
                    } else {
                        UoloLogger.info(logTag, "User is null" + user + " " + userId);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), new Exception("User is null" + userId), null).toString()));
                    }
                }

                // Restarted on every progress change; gives up with an in-progress result after five idle minutes
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                // 300000 ms is five minutes with one-second ticks that do nothing. Because it
                // restarts on every progress event, the five minutes count from the last one.
                timeoutTimer = new CountDownTimer(300000, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        UoloLogger.info(logTag, resultSent + " Time out");
                        awaitingStatus = false;
                        // A status response may already have finished the activity. In that case
                        // the timer writes nothing and sends nothing.
                        if (!resultSent) {
                            try {
                                paymentDetails.statusCode = 1;
                                paymentDetails.success_state = "inprogress";
                                paymentDetailsRepository.updatePayment(paymentDetails);
                                statusRequested = false;
                                finishWithStatus("inprogress");
                            } catch (Exception e) {
                                UoloLogger.info(logTag, "Failed with status 2 " + e.toString());
                                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                finishWithStatus("inprogress");
                            }
                        }
                    }
                };
                timeoutTimer.start();

                if (progress == 100) {
                    if (awaitingStatus) {
                        pageFinished = true;
                        // The WebView is shown only for a finished page that is neither the status
                        // URL nor, once bankPageReached is set, a page on the checked host. Those
                        // stay behind the loading layout.
                        if (url != null && !(url.indexOf("app.payments.example/payment/generatepaymenturl") >= 0) && !(bankPageReached && (url.startsWith("https://www.instamojo.com") || url.startsWith("https://www.instamojo.com")))) {
                            progressLayout.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }


                        try {
                            UoloLogger.info(logTag, bankPageReached + " " + url);
                        } catch (Exception e) {
                            UoloLogger.info(logTag, e.toString());
                        }
                        if (url != null && link != null && tail != null && !url.startsWith(link)) {
                            bankPageReached = true;
                        }

                    }
                } else {
                    // Swaps the WebView for the loading layout only once per load, when the layout
                    // is not already visible. On the very first load pageFinished is false, so the
                    // layout keeps its default text.
                    if (progressLayout.getVisibility() != View.VISIBLE) {
                        if (pageFinished) {
                            loadingTitle.setText(progressText);
                        }
                        progressLayout.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                    }
                    // While a status request is pending, the loading text always reads as
                    // processing, whatever page is loading.
                    if (statusRequested) {
                        loadingTitle.setText("Processing Payment...");
                    }
                }
                UoloLogger.info(logTag, " bankPageReached " + bankPageReached);

            }
        });

        final Activity self = this;
        webView.setWebViewClient(new WebViewClient() {

            // Only reports the failure and does not retry. API 26 and above use the material
            // Snackbar in snackbarContainer; older versions use the SnackBar library attached to
            // this activity.
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                if (Build.VERSION.SDK_INT >= 26) {
                    Snackbar.make(snackbarContainer, "Unable to connect to internet. Make sure that you are connected to Internet and Try again.", Snackbar.LENGTH_SHORT).show();
                } else {

                    new SnackBar.Builder(self).withMessage("Unable to connect to internet. Make sure that you are connected to Internet and Try again.").withStyle(SnackBar.Style.ALERT).show();
                }
            }

        });
        // The tail extra is read again here and appended directly to link with no separator.
        webView.loadUrl(link + getIntent().getStringExtra("tail"));

    }

    @Override
    public void onResume() {
        super.onResume();
        UoloLogger.info(logTag, "onResume");
    }

    @Override
    public void onBackPressed() {
        // Back never moves through the WebView history; it always asks whether to cancel the
        // transaction.
        showCancelDialog();
    }

    /**
     * The display extras pass through unchanged from the launching intent, and success carries one
     * of "success", "fail", "inprogress" or "cancel". The activity finishes on every call, but
     * only the first call starts PaymentInfo.
     */
    public void finishWithStatus(String success) {

        Intent intent = new Intent(this, PaymentInfo.class);
        intent.putExtra("tid", transactionId);
        intent.putExtra("success", success);
        intent.putExtra("amountIntent", amount);
        intent.putExtra("purposeIntent", purpose);
        intent.putExtra("childNameIntent", childName);
        intent.putExtra("createdts", createdTs);
        activity.finish();
        finish();
        if (!resultSent) {
            UoloLogger.info(logTag, "Starting PaymentActivity with status " + success);
            resultSent = true;
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        UoloLogger.info(logTag, "onStop");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow is handled the same way as Back.
        if (android.R.id.home == id) {
            showCancelDialog();
            return true;
        }

        // The settings item is consumed without any action.
        if (id == com.veldeto.smartparent.R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending timeout from writing an in-progress status and starting PaymentInfo
        // after the activity is gone.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        super.onDestroy();
        UoloLogger.info(logTag, "onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UoloLogger.info(logTag, "onActivityResult");
    }

    /**
     * One callback instance serves every poll, so repeated requests go through the same handling
     * and share retryCount and the flags above.
     */
    Callback<Response> statusCallback = new Callback<Response>() {
        @Override
        public void success(Response o, Response response) {
            handleStatusResponse(o, response);
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        // Reads the raw body and takes response.txndetails.status. Code 3 ends as success, 2 as
        // fail, and 1 asks again until the retry limit. Any other code, or any code after
        // awaitingStatus is cleared, changes nothing and sends no new request.
        public void handleStatusResponse(Response o, Response response) {

            UoloLogger.info(logTag, "onSuccess");
            TypedByteArray typedByteArray = ((TypedByteArray) o.getBody());
            String body = new String(typedByteArray.getBytes());
            try {
                // Example: a body of {"response":{"txndetails":{"status":3}}} gives statusCode 3.
                // A missing key throws, and the catch below ends the flow as in-progress.
                JSONObject jsonObject = new JSONObject(body).getJSONObject("response").getJSONObject("txndetails");
                UoloLogger.info(logTag, jsonObject.toString());
                int statusCode = jsonObject.getInt("status");


                UoloLogger.info(logTag, "" + statusCode);
                if (awaitingStatus && statusCode == 3) {
                    awaitingStatus = false;
                    if (!resultSent) {
                        try {
                            paymentDetails.statusCode = 3;
                            paymentDetails.success_state = "success";
                            paymentDetailsRepository.updatePayment(paymentDetails);
                            statusRequested = false;
                            UoloLogger.info(logTag, "onSuccess Requests status " + statusCode);
                            finishWithStatus("success");
                        } catch (Exception e) {
                            finishWithStatus("success");
                        }
                    }
                } else if (awaitingStatus && statusCode == 2) {
                    UoloLogger.info(logTag, resultSent + " got with status 2");
                    awaitingStatus = false;
                    if (!resultSent) {
                        try {
                            paymentDetails.statusCode = 2;
                            paymentDetails.success_state = "fail";
                            paymentDetailsRepository.updatePayment(paymentDetails);
                            statusRequested = false;
                            UoloLogger.info(logTag, "onSuccess Requests status " + statusCode);
                            finishWithStatus("fail");
                        } catch (Exception e) {
                            UoloLogger.info(logTag, "Failed with status 2 " + e.toString());
                            finishWithStatus("fail");
                        }
                    }
                } else if (awaitingStatus && statusCode == 1) {
                    // Counts toward the same limit as transport failures. With five repeats
                    // already made, the next status 1 ends as in-progress.
                    retryCount++;
                    if (retryCount > 5) {
                        awaitingStatus = false;
                        if (!resultSent) {
                            try {
                                paymentDetails.statusCode = 1;
                                paymentDetails.success_state = "inprogress";
                                paymentDetailsRepository.updatePayment(paymentDetails);
                                statusRequested = false;
                                UoloLogger.info(logTag, "onSuccess Requests status " + statusCode);
                                finishWithStatus("inprogress");
                            } catch (Exception e) {
                                finishWithStatus("inprogress");
                            }

                        }
                    } else {
                        UoloLogger.info(logTag, "onSuccess Requests status " + statusCode);
                        UoloLogger.info(logTag, "onSuccess Requesting again");
                        // Asks again at once, with no delay between polls.
                        api.getTransactionStatus("txn_details",
                                user.id,
                                user.authtoken, transactionId, statusCallback);
                    }
                }
            } catch (Exception e) {
                UoloLogger.info("retrofit", e.toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                // Unparseable or unexpected bodies are treated as a final in-progress outcome, not
                // retried.
                awaitingStatus = false;
                if (!resultSent) {
                    try {
                        paymentDetails.statusCode = 1;
                        paymentDetails.success_state = "inprogress";
                        paymentDetailsRepository.updatePayment(paymentDetails);
                        statusRequested = false;
                        UoloLogger.info(logTag, "onSuccess Requests status 1");
                        finishWithStatus("inprogress");
                    } catch (Exception e2) {
                        finishWithStatus("inprogress");
                    }

                }
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            try {
                UoloLogger.info(logTag, retrofitError.toString());
                UoloLogger.info(logTag, "while getting status code encountered an error, so trying again");
                retryCount++;
                if (retryCount > 5) {
                    awaitingStatus = false;
                    if (!resultSent) {
                        paymentDetails.statusCode = 1;
                        paymentDetails.success_state = "inprogress";
                        paymentDetailsRepository.updatePayment(paymentDetails);
                        statusRequested = false;
                        UoloLogger.info(logTag, "onSuccess Requests status 1");
                        finishWithStatus("inprogress");
                    }
                } else {
                    api.getTransactionStatus("txn_details",
                            user.id,
                            user.authtoken, transactionId, statusCallback);
                }

            } catch (Exception e) {
                // Any exception here, including one from the database write, is logged; once
                // retries are used up the result is still sent as "inprogress".
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                if (retryCount > 5) {
                    awaitingStatus = false;
                    finishWithStatus("inprogress");
                }
            }
        }
    };

    /**
     * "Yes" marks the record as cancelled with status 4 and leaves via finishWithStatus. "No" only
     * closes the dialog, and the page keeps loading. If building the dialog throws, the error is
     * logged and no dialog appears.
     */
    private void showCancelDialog() {
        try {
            new MaterialDialog.Builder(this)
                    .title("Transaction")
                    .content("Pressing back would cancel the transaction. Do you want to Cancel?")
                    .typeface(titleTypeface, buttonTypeface)
                    .positiveText("Yes")
                    .negativeText("No")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            try {
                                UoloLogger.info(logTag, "onPositive");
                                // The repository and record are looked up again in case onCreate
                                // left them null.
                                if (paymentDetailsRepository == null) {
                                    paymentDetailsRepository = new PaymentDetailsRepository(getApplicationContext());
                                }
                                if (paymentDetails == null) {
                                    paymentDetails = paymentDetailsRepository.getPaymentByTransactionId(transactionId);
                                }
                                if (paymentDetails != null) {
                                    paymentDetails.success_state = "cancel";
                                    paymentDetails.statusCode = 4;
                                    paymentDetailsRepository.updatePayment(paymentDetails);
                                } else {
                                    UoloLogger.info(logTag, " payment details null");
                                }

                                dialog.dismiss();
                                // Called even when no record was found, so PaymentInfo still
                                // receives "cancel".
                                finishWithStatus("cancel");
                            } catch (Exception e) {
                                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                finishWithStatus("cancel");
                            }


                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            dialog.dismiss();
                        }

                    })
                    .build()
                    .show();
        } catch (Exception e) {
            UoloLogger.info(logTag, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }
}
