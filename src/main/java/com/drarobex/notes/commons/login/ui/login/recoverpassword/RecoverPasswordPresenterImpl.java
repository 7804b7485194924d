/*
 * Runs the password-recovery request for the fragment. requestOtp validates the username and posts
 * it to the server through Retrofit; responseCallback then parses the JSON reply into one of the
 * STATE_ constants, which is pushed back to the view. The current state, username and usingEmail
 * are shared between the request and its asynchronous callback. The attached flag from onAttach
 * and onDetach keeps error results from touching the view after detach. The paused flag defers the
 * OTP-sent navigation until onResume.
 */
package com.drarobex.notes.commons.login.ui.login.recoverpassword;

import android.content.Context;

import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.login.utils.OTPPrefUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.ValidationUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RecoverPasswordPresenterImpl implements RecoverPasswordPresenter {
    /**
     * Progress states shared with the fragment's setProgressState; state starts at 0, which is
     * STATE_IDLE.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_SENDING = 1;
    public static final int STATE_OTP_SENT = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_LIMIT_EXCEEDED = 4;

    private RecoverPasswordView view;
    private Context context;
    private boolean paused = false;
    private boolean attached = false;
    private boolean pendingResend = false;
    private boolean usingEmail = false;
    /**
     * How long a request may stay in STATE_SENDING before canRequestOtp allows another.
     */
    private int timeoutMillis = 15000;

    private String username;
    private int state;

    private Date lastRequestTime;

    public RecoverPasswordPresenterImpl(RecoverPasswordView view, Context context) {
        this.view = view;
        this.context = context;
    }

    /*
     * Lifecycle methods
     */

    @Override
    public void onAttach() {
        attached = true;
    }

    @Override
    public void onDetach() {
        attached = false;
    }

    @Override
    public void onPause() {
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;
        // an OTP sent while paused opens the OTP screen now
        if (pendingResend) {
            pendingResend = false;
            notifyOtpSent();
        }
    }

    /* Recover Password Presenter Interface methods */

    @Override
    public boolean canRequestOtp() {
        // Only an in-flight request can block. For a request sent at time t, asking at t+10000 ms
        // returns false and asking at t+15000 ms returns true. requestOtp itself still refuses
        // every call while the state is SENDING.
        if (state != STATE_SENDING) return true;

        return lastRequestTime == null || new Date().getTime() - lastRequestTime.getTime() >= timeoutMillis;
    }

    @Override
    public void requestOtp() {
        // Checks run in this order: limit exceeded, request in flight, empty username, then
        // format. Each failure reports to the view and leaves the state unchanged.
        if (state == STATE_LIMIT_EXCEEDED) {
            view.showRecoveryLimitExceeded();
            return;
        }
        if (state == STATE_SENDING) {
            view.showMessage("Already sent a request");
            return;
        }
        String username = view.getUsername();
        if (username == null || username.isEmpty()) {
            view.showMessage("Please provide username");
            return;
        }

        usingEmail = false;
        if (ValidationUtils.isValidMobile(username)) {
            // A valid mobile number starting with '0' is refused with a contact message instead of
            // being sent.
            if(username.charAt(0) == '0') {
                view.showMessage("We are unable to send OTP. Please contact us at support@company.example");
                return;
            }
        } else if (ValidationUtils.isValidEmail(username)) {
            usingEmail = true;
        } else {
            view.showMessage("Please provide a valid email address or phone number");
            return;
        }

        // The username is stored for the callback only when the request is really sent. The
        // timestamp and the SENDING state are set right after the call is queued, so
        // canRequestOtp's timeout counts from that point.
        if (NetworkUtils.isNetworkAvailable(context, true)) {
            this.username = username;
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint("https://app.company.example/")
                    .build();

            NotesAPI notesAPI = restAdapter.create(NotesAPI.class);
            // Asynchronous call; the reply arrives in responseCallback.
            notesAPI.requestOTP(username, responseCallback);

            lastRequestTime = new Date();
            state = STATE_SENDING;
            view.setProgressState(state);
        } else {
            view.showMessage("Unable to proceed. Please check your network connection");
        }
    }

    @Override
    public void onConnectionFailed() {
        // Ignored unless a request is in flight. It moves the state to error, so the button and
        // canRequestOtp no longer treat the request as pending.
        if (state == STATE_SENDING) {
            state = STATE_ERROR;
            view.setProgressState(state);
            view.showMessage("Unable to connect. Please check your network connection.");
        }
    }

    /*
     * Other private methods
     */

    private Callback<Response> responseCallback = new Callback<Response>() {
        @Override
        public void success(Response result, Response response) {
            handleResponse(result, response);
        }

        public void handleResponse(Response result, Response response) {
            // A null body string counts as a server error.
            String responseString = NetworkUtils.responseToString(result);

            if (responseString == null) {
                UoloLogger.error("RecoverPassword", "responseString is null");
                showServerError();
                return;
            }

            UoloLogger.info("RecoverPassword", "response ->" + responseString);

            handleResponseBody(responseString);
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.info("RecoverPassword", "url" + error.getUrl());
            UoloLogger.info("RecoverPassword", "kind " + error.getKind().toString());

            if (error.getSuccessType() != null) {
                UoloLogger.info("RecoverPassword", "successType :" + error.toString());
            } else {
                UoloLogger.error("RecoverPassword", "successType is null");
            }

            // Every transport or HTTP failure ends in the same generic server error.
            showServerError();
        }
    };

    private void showServerError() {
        // After onDetach the result is dropped and the state stays SENDING.
        if (!attached) {
            return;
        }
        state = STATE_ERROR;
        view.showMessage("Unable to connect to server. Please try again later.");
        view.setProgressState(state);
    }

    private void showUsernameNotFound() {
        if (!attached) {
            UoloLogger.error("RecoverPassword", "not attached");
            return;
        }
        state = STATE_ERROR;
        view.showMessage("Provided username does not exist. Kindly provide valid username");
        view.setProgressState(state);
    }

    private void showLimitExceeded() {
        if (!attached) {
            return;
        }
        state = STATE_LIMIT_EXCEEDED;

        // While paused, the state is recorded but nothing is shown. The dialog appears the next
        // time requestOtp is called, since that method checks STATE_LIMIT_EXCEEDED first.
        if (!paused) {
            view.showMessage("Recovery Limit Exceeded");
            view.setProgressState(state);

            view.showRecoveryLimitExceeded();
        }
    }

    private void handleOtpKey(String key) {
        // Not gated by attached: the state is set, the key saved and the navigation attempted
        // whatever the attach flag.
        state = STATE_OTP_SENT;
        view.setProgressState(state);

        // The key is stored in the OTP preferences under the username that was sent.
        saveOtpPref(username, key);
        notifyOtpSent();
    }

    private void notifyOtpSent() {
        // When paused, pendingResend is set and onResume shows it.
        if (paused) {
            pendingResend = true;
            return;
        }
        view.showOtpSent(username, usingEmail);
    }

    private void saveOtpPref(String username, String key) {
        new OTPPrefUtils(context).putValue(username, key);
    }

    private void handleResponseBody(String responseString) {
        try {
            JSONObject responseObject = new JSONObject(responseString);
            // Both statusCode and response_code are required. A missing field or an unparsable
            // body throws JSONException and becomes a server error, even for a success reply.
            int statusCode = responseObject.getInt("statusCode");

            int responseCode = responseObject.getInt("response_code");

            // A statusCode of 1 means success; any other value is sorted by response_code into
            // user not found, limit exceeded or a generic server error.
            if (statusCode != 1) {
                switch (responseCode) {
                    case NoteUtils.STATUS_RECOVERY_USER_NOT_FOUND:
                        showUsernameNotFound();
                        break;
                    case NoteUtils.STATUS_RECOVERY_TRY_LIMIT_EXCEEDED:
                        showLimitExceeded();
                        break;
                    default:
                        showServerError();
                        break;
                }
                return;
            }

            // On success the OTP key is read from data.key.
            JSONObject dataObject = responseObject.getJSONObject("data");
            String key = dataObject.getString("key");

            handleOtpKey(key);
        }
        catch (JSONException e) {
            showServerError();
        }
    }
}
