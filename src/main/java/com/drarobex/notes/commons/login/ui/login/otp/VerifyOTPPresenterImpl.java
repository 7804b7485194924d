/*
 * Verifies a one-time code for a username and reports to a VerifyOTPView. start reads the
 * arguments, registers on the default EventBus for codes read from SMS, and in auto mode starts a
 * one-second countdown on a Handler. verifyOtp validates its input, looks up the stored OTP key
 * for the username and sends username, code and key through a Retrofit NotesAPI. verifyCallback
 * parses the reply and moves state to 5 or 4. start must run first, because it creates the
 * handler, event bus and preference helper that the other methods use.
 */
package com.drarobex.notes.commons.login.ui.login.otp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.drarobex.notes.commons.database.communication.OTPEvent;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.login.utils.OTPPrefUtils;
import com.drarobex.notes.commons.login.utils.PasswordPrefUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.ValidationUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * state holds 1 for idle, 2 while counting down for an auto-read OTP, 3 while a verification is
 * in flight, 4 after a failure and 5 after success. While it is 3, new verification and OTP
 * requests are refused.
 */
public class VerifyOTPPresenterImpl implements VerifyOTPPresenter {
    private static final String TAG = "VerifyOTPPresenter";

    private Context context;
    private VerifyOTPView view;
    private EventBus eventBus;
    private Handler handler;
    private OTPPrefUtils otpPrefUtils;
    /**
     * Countdown length in seconds: 300, or five minutes, matching the initial "5 : 00" text.
     */
    private static final int COUNTDOWN_TIME = 60 * 5;

    private String username;
    private String otp;
    private Date lastRequestTime;
    /**
     * When true, codes from the event bus are checked against the username given at start, and a
     * started verification shows a message instead of button progress.
     */
    private boolean autoRetrieval = true;
    private int state = 1;
    /**
     * A success that arrives while paused sets pendingSuccess, and onResume shows the dialog then.
     */
    private boolean paused = false;
    private boolean pendingSuccess = false;

    public VerifyOTPPresenterImpl(Context context, VerifyOTPView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Retrofit callback for the verify request; both success and failure paths end by updating
     * state and the view.
     */
    private Callback<Response> verifyCallback = new Callback<Response>() {
        @Override
        public void success(Response s, Response response) {
            handleVerifyResponse(s, response);
        }

        public void handleVerifyResponse(Response s_response, Response response) {
            String s = NetworkUtils.responseToString(s_response);
            UoloLogger.info(TAG, "response received");
            // A null body, like a JSONException below, returns with state still 3; only onTimeout
            // or a later reply moves it on.
            if (s == null) return;

            try {
                JSONObject jsonObject = new JSONObject(s);
                int statusCode = jsonObject.getInt("statusCode");
                // statusCode 1 means verified, and the key is read from data.key; any other code
                // is broken down by response_code.
                if (statusCode == 1) {
                    String key = jsonObject.getJSONObject("data").getString("key");
                    savePasswordAndProceed(key);

                } else {
                    int responseCode = jsonObject.getInt("response_code");
                    switch (responseCode) {
                        case NoteUtils.STATUS_OTP_KEY_MISMATCH:
                            UoloLogger.error(TAG, "key mismatch");
                            onKeyMismatch();
                            break;
                        case NoteUtils.STATUS_OTP_OTP_MISMATCH:
                            UoloLogger.error(TAG, "otp mismatch");
                            onOtpMismatch();
                            break;
                        default:
                            onServerError();
                    }
                }
            } catch (JSONException e) {
                UoloLogger.errorWithException(TAG, "JSONException", e);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            onServerError();
        }
    };

    @Override
    public void start(Bundle args) {
        // Registers only if not yet registered, since EventBus does not allow the same subscriber
        // twice.
        eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) eventBus.register(this);
        handler = new Handler();

        otpPrefUtils = new OTPPrefUtils(this.context);
        // Without arguments the screen runs in manual mode with no countdown.
        if (args == null) {
            autoRetrieval = false;
            view.setProgressVisible(true);
            view.setResendVisible(false);
            return;
        }
        this.username = args.getString("username", null);
        this.autoRetrieval = args.getBoolean("autoRetrieval", false);
        view.setUsername(!TextUtils.isEmpty(username) ? username : "");
        // Auto mode also needs a username; without one the flag is forced off.
        if (this.username == null || !autoRetrieval) {
            this.autoRetrieval = false;
            view.setProgressVisible(true);
            view.setResendVisible(false);
        }
        // State 2 blocks canRequestOtp; the first tick runs one second later.
        if (this.autoRetrieval) {
            this.state = 2;
            handler.postDelayed(countdownTask, 1000);
        }
        view.setTimerText("5 : 00");
    }

    @Override
    public void onPause() {
        // Unregistering stops OTP events while the screen is paused.
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;
        // onPause unregisters, so the SMS auto-read must be registered again here.
        if (eventBus != null && !eventBus.isRegistered(this)) eventBus.register(this);
        if (pendingSuccess) {
            view.showVerificationSuccess(username);
            pendingSuccess = false;
        }
    }

    @Override
    public void resendOtp() {
        // Cancels the countdown and returns to idle, so canRequestOtp becomes true again.
        this.autoRetrieval = false;
        this.state = 1;
        handler.removeCallbacks(countdownTask);
        view.setProgressVisible(true);
        view.setResendVisible(false);
    }

    @Override
    public void onTimeout() {
        // Acts only on an in-flight request; moving to 4 lets the user retry, while a late reply
        // is still handled by verifyCallback.
        if (state == 3) {
            state = 4;
            view.setProgressState(state);
            view.showMessage("Unable to connect. Please check your network connection.");
        }
    }

    @Override
    public void onDestroy() {
        // Clearing all handler messages also drops any pending delayed navigateBack.
        this.eventBus.unregister(this);
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void verifyOtp(String username, String input) {
        // The in-flight check comes first, so a second tap during a request only shows a message.
        if (state == 3) {
            view.showMessage("Verification in process");
            return;
        }
        // The username is stored before validation, so a rejected value is still kept.
        this.username = username;
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            view.showMessage("Unable to proceed. Please check your network connection");
            return;
        }
        if (username == null || username.isEmpty()) {
            view.showMessage("Please provide username");
            return;

        } else if (!ValidationUtils.isValidEmail(username) && !ValidationUtils.isValidMobileNumber(username)) {
            view.showMessage("Please provide valid Email Address or Mobile Number");
            return;
        }
        if (input == null || input.isEmpty()) {
            view.showMessage("Please provide OTP");
            return;
        }
        // The OTP key saved for this username is required; without it the screen shows a message
        // and goes back after 3 seconds.
        String key = otpPrefUtils.getValue(username);
        if (key == null || key.isEmpty()) {
            UoloLogger.error(TAG, "OTPKey is not present");
            view.showMessage("Unable to process your request. Please request Another OTP");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.navigateBack();
                }
            }, 3000);

            return;
        }
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("https://app.notesapp.example/").build();
        NotesAPI retrofitService = adapter.create(NotesAPI.class);
        retrofitService.verifyOTP(username, input, key, verifyCallback);
        this.lastRequestTime = new Date();
        // State becomes 3 right after the request is queued; the reply arrives later through
        // verifyCallback.
        this.state = 3;
        if (!autoRetrieval) {
            view.setProgressState(state);

        } else {
            view.showMessage("Verfying OTP");
        }
    }

    @Override
    public boolean canRequestOtp() {
        return this.state != 2 && this.state != 3;
    }

    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Each tick decrements first: 300 becomes 299 and shows "4 : 59" (299 / 60 = 4, 299 %
            // 60 = 59). After "0 : 00", the next tick reaches -1 and expires, about 301 seconds
            // after start.
            countdownSeconds--;
            if (countdownSeconds < 0) {
                onCountdownExpired();

            } else {
                String timeString = countdownSeconds / 60 + " : " + String.format("%02d", (countdownSeconds % 60));
                view.setTimerText(timeString);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Declared after countdownTask, but the task only reads it when run, by which time it holds
     * 300.
     */
    private int countdownSeconds = COUNTDOWN_TIME;

    private void onCountdownExpired() {
        // An in-flight or completed verification keeps its state; otherwise the screen returns to
        // idle with a hint.
        if (state == 3 || state == 5) return;
        view.showMessage("It might take some time to receive the OTP");
        view.setResendVisible(false);
        view.setProgressVisible(true);
        this.state = 1;
        view.setProgressState(state);
    }

    private void savePasswordAndProceed(String key) {
        PasswordPrefUtils passwordPrefUtils = new PasswordPrefUtils(this.context);
        // The returned key is stored under the username before the view is updated.
        passwordPrefUtils.putValue(this.username, key);
        state = 5;
        view.setProgressState(state);
        if (paused) {
            pendingSuccess = true;

        } else {
            view.showVerificationSuccess(username);
        }
    }

    private void onKeyMismatch() {
        view.showMessage("Unable to process your request. Please request another OTP");
        // A key mismatch means the stored key is useless, so the screen goes back after 2 seconds
        // so the user can request another OTP.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.navigateBack();
            }
        }, 2000);
        state = 4;
        view.setProgressState(state);

    }

    private void onOtpMismatch() {
        view.showMessage("Incorrect OTP provided. Please provide correct OTP");
        state = 4;
        view.setProgressState(state);
    }

    private void onServerError() {
        view.showMessage("Unable to connect to the server. Please try again later");
        state = 4;
        view.setProgressState(state);
    }

    public void onEventMainThread(OTPEvent event) {
        // Called by EventBus on the main thread; only events with request code 1 are handled.
        if (event.getRequestCode() == 1) {
            this.otp = event.getOtp();
            if (otp != null && !otp.isEmpty()) {
                // Auto mode verifies at once with the start username. Manual mode first fills the
                // PIN view and uses the username the view holds.
                if (autoRetrieval) {
                    verifyOtp(username, otp);

                } else {
                    view.showMessage("We received an OTP : " + otp);
                    view.setOtpValue(otp);
                    verifyOtp(view.getUsername(), otp);
                }
            }
        }
    }
}
