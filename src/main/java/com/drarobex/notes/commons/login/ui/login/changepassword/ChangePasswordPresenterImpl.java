/*
 * Validates the change-password form read through ChangePasswordView and sends the change by one
 * of three routes, keeping one button state that it pushes to the view's progress button. When the
 * current password is required, it calls changePassword with a Basic auth header built from the
 * username and current password. When that password is skipped, the new one goes to the view's
 * onPasswordReady or, in the OTP flow, to changePasswordOTP together with a key stored for the
 * username. initialize reads the username and OTP flag and registers for connectivity events, and
 * release unregisters. Successful server responses store the username for auto-login.
 */
package com.drarobex.notes.commons.login.ui.login.changepassword;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import com.drarobex.notes.commons.database.communication.NetworkConnectivityEvent;
import com.drarobex.notes.commons.login.utils.PasswordPrefUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePasswordPresenterImpl implements ChangePasswordPresenter {

    private String username;
    private ChangePasswordView view;
    private Context context;
    // button state: 0 normal, 1 loading, 2 error, 3 success
    private int state = 0;
    /**
     * requestStartedAt is stamped once a request has gone out; lastBackPressTime holds the first
     * press of a pending two-press exit, or null.
     */
    private Date requestStartedAt, lastBackPressTime = null;
    private Handler handler;
    /**
     * isOtpFlow comes from the "isOTPInvolved" argument and picks the route used when the current
     * password is skipped. While isDialogDeferred is set, outcome dialogs are replaced by the two
     * pending flags.
     */
    private boolean isOtpFlow = false, isDialogDeferred = false, otpDialogPending = false, passwordChangedPending = false;
    /**
     * Copied just before a request is sent and written to preferences only after a successful
     * response.
     */
    private String autoLoginUser;

    public ChangePasswordPresenterImpl(ChangePasswordView view, Context context) {
        this.view = view;
        this.context = context;
    }

    private void saveAutoLoginCredentials() {
        // Writes to the private "UserDetails" preferences; apply() updates memory at once and
        // writes to disk asynchronously.
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putString("AUTOLOGIN_USER", autoLoginUser);
        prefsEditor.apply();
    }

    @Override
    public void initialize(Bundle args) {
        // The handler is created even for a null bundle, but with a null bundle the username, OTP
        // flag and EventBus registration all stay unset.
        handler = new Handler();
        // Early return when no arguments
        if(args == null) return;

        // A missing "username" key keeps the current username instead of clearing it.
        username = args.getString("username", username);
        isOtpFlow = args.getBoolean("isOTPInvolved", false);
        // The isRegistered check stops repeated initialize calls from registering twice.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void release() {
        EventBus.getDefault().unregister(this);
    }

    //check for all criteria needed and call for web verification
    @Override
    public void submitPasswordChange(boolean skipOldPassword) {
        // A second tap while loading is ignored.
        if(state == 1) {
            UoloLogger.info("ChangePasswordPresenter", "already working");
            return;
        }

        String oldPassword = "";
        if(!skipOldPassword) {
            //get password
            oldPassword = view.getOldPassword().trim();

            if (oldPassword.isEmpty()) {
                view.showMessage("Please enter current password.");
                return;
            }
        }

        String newPassword = view.getNewPassword();
        String confirmPassword = view.getConfirmPassword();

        //check if password is empty
        if (newPassword == null || newPassword.isEmpty()) {
            view.showMessage("Please enter the new password.");
            return;
        }

        //check if password length is less than 6 characters long
        if(newPassword.length()<6) {
            // Example: "abc12" has 5 characters and stops here; "abc123" passes.
            view.showMessage("Password should be at least 6 characters long.");
            return;
        }

        //check if user has entered confirm new password
        if (confirmPassword == null || confirmPassword.isEmpty()) {
            view.showMessage("Please confirm your password.");
            return;
        }

        //if both new password and confirm new password do not match
        if (!newPassword.equals(confirmPassword)) {
            view.showMessage("Confirm password do not match.");
            return;
        }

        //if current password and new password match
        if (oldPassword.compareTo(confirmPassword)==0) {
            // When the current password is skipped, oldPassword is "" and confirmPassword is
            // already known to be non-empty, so only the current-password route can stop here, for
            // example with current "pass12" and new "pass12".
            view.showMessage("Current password and new Password should not be same.");
            return;
        }

        // The skipped route sets state 1 first because proceedWithPassword may finish
        // synchronously. The fragment's onPasswordReady can call onRequestFailed, which sets 2,
        // and the OTP pre-checks set 0; in either case loading is not shown.
        if(skipOldPassword) {
            state = 1;
            proceedWithPassword(newPassword);
            if (state != 1)
                return;
        } else {
            // A false return means a local check failed (network, username or encoding) and
            // nothing was sent.
            if (!sendChangeRequest(oldPassword, newPassword))
                return;
        }
        requestStartedAt = new Date();
        state = 1;
        view.setButtonState(state);
    }

    @Override
    public void onRequestFailed() {
        state = 2;
        view.setButtonState(state);
        view.showMessage("Something went wrong. Please try again");
    }

    /**
     * Without OTP the password goes to the view, which hands it to the login host; with OTP it
     * goes to the server along with the stored key.
     */
    private void proceedWithPassword(String password) {
        if(!isOtpFlow)
            view.onPasswordReady(password);
        else
            sendOtpChangeRequest(password);
    }

    private boolean sendChangeRequest(String oldPassword, String newPassword) {
        // On failure, resetButton returns the state to 0 through the view.
        if(!NetworkUtils.isNetworkAvailable(context, true)){
            view.showMessage("Unable to proceed. Check you network connection.");
            view.resetButton();
            return false;
        }

        String username = view.getUsername();
        // An empty or null username stops here with no message and leaves the state unchanged.
        if(username == null || username.isEmpty())
            return false;

        // Example: username "amy" with current password "pw" gives "amy:pw", which is encoded as
        // UTF-8 then Base64 with NO_WRAP so no line break enters the header, producing "Basic
        // YW15OnB3".
        String credential = username +":"+oldPassword;
        String auth = "Basic ";
        try {
            auth+= Base64.encodeToString(credential.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            UoloLogger.errorWithException("ChangePasswordPresenter", "UnsupportedEncodingException", e);
            return false;
        }
        UoloLogger.info("ChangePasswordPresenter", "auth header created");

        // A new adapter and API proxy are built for every request.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://app.service.example/")
                .build();
        NotesAPI notesAPI = restAdapter.create(NotesAPI.class);
        UoloLogger.info("ChangePasswordPresenter", "send request to change password");

        autoLoginUser = username;
        // The call is asynchronous: passwordCallback reports the outcome, and returning true lets
        // submitPasswordChange show loading right away.
        notesAPI.changePassword(auth, newPassword, passwordCallback);
        return true;
    }

    private Callback<Response> passwordCallback = new Callback<Response>() {
        @Override
        public void success(Response responseString, Response response) {
            handleChangeResponse(responseString, response);
        }

        public void handleChangeResponse(Response responseString, Response response) {
            String strResponse = NetworkUtils.responseToString(responseString);
            // A body that cannot be read as a string counts as failure.
            if (strResponse == null) {
                UoloLogger.error("ChangePasswordPresenter", "responseString is null");
                setFailedState();
                return;
            }
            UoloLogger.info("ChangePasswordPresenter", "response: " + strResponse);
            UoloLogger.info("ChangePasswordPresenter", "url: " + responseString.getUrl());


            try {
                JSONObject jsonObject = new JSONObject(strResponse);
                // The body must be JSON with an integer "statusCode". Only 0 means the current
                // password was rejected; any other value counts as success and must carry
                // data.token, or the JSONException path marks failure.
                int statusCode = jsonObject.getInt("statusCode");

                if (statusCode == 0) {
                    view.showMessage("Current password does not match. Provide correct password");
                    setFailedState();
                    return;
                }

                JSONObject data = jsonObject.getJSONObject("data");
                String token = data.getString("token");

                // The success state is set and the username stored before the token goes to the
                // view, which forwards it only to a ChangePasswordActivityView host.
                setSuccessState();
                saveAutoLoginCredentials();
                view.setToken(token);
            } catch (JSONException e) {
                UoloLogger.errorWithException("ChangePasswordPresenter", "JSONException", e);
                setFailedState();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.error("ChangePasswordPresenter", "failure");
            UoloLogger.error("ChangePasswordPresenter", String.valueOf(error));

            // The button goes to error first. A 401 response then shows the wrong-password
            // message, and every other failure, with or without a response, goes to
            // showConnectionError.
            state = 2;
            view.setButtonState(state);

            UoloLogger.info("ChangePasswordPresenter", "url"+error.getUrl());
            UoloLogger.info("ChangePasswordPresenter", "kind "+error.getKind().toString());

            if(error.getResponse() != null) {
                int httpStatus = error.getResponse().getStatus();
                if (error.getSuccessType() != null)
                    UoloLogger.info("ChangePasswordPresenter", "successType :" + error.getSuccessType().toString());
                else
                    UoloLogger.error("ChangePasswordPresenter", "successType is null");

                if (httpStatus == 401) {
                    view.showMessage("Entered current password is wrong. Provide correct password");
                    setFailedState();
                    return;
                }
            }

            // showConnectionError calls back into onRequestFailed, which sets state 2 again and
            // adds the generic message.
            view.showConnectionError();
        }
    };

    @Override
    public void setFailedState() {
        state = 2;
        view.setButtonState(state);
    }

    public void setSuccessState() {
        state = 3;
        view.setButtonState(state);
    }

    @Override
    public boolean isIdle() {
        return state != 1;
    }

    @Override
    public boolean canNavigateBack() {
        // Success always allows leaving.
        if(state == 3)
            return true;
        else if(state == 1) {
            // While loading, back is blocked and any half-finished double press is forgotten.
            lastBackPressTime = null;
            return false;
        } else {
            // Example in state 0 or 2: a first press at t=0 stores the time and returns false, and
            // a press at t=1500 ms returns true. A press at t=2500 ms instead shows the prompts
            // again and clears the time, so the next press starts over.
            if (lastBackPressTime == null) {
                lastBackPressTime = new Date();
                view.showMessage("Change password before going forward");
                view.showToast("Press again to go back");
                return false;
            }
            else {
                // Check time elapsed
                Date now = new Date();
                UoloLogger.info("ChangePasswordPresenter", "difference: "+(now.getTime() - lastBackPressTime.getTime()));
                if(now.getTime() - lastBackPressTime.getTime() < 2000)
                    return true;

                view.showMessage("Change password before going forward");
                view.showToast("Press again to go back");
                lastBackPressTime = null;
                return false;
            }
        }
    }

    @Override
    public void resetState() {
        state = 0;
        view.setButtonState(state);
    }

    @Override
    public void onConnectionLost() {
        // Only a request in flight is failed; losing connectivity in any other state changes
        // nothing.
        if(state == 1) {
            state = 2;
            view.setButtonState(state);
            view.showMessage("Unable to connect to network. Please check your network connection");
        }
    }

    /**
     * Because of its onEventMainThread name, EventBus calls this on the main thread, and only
     * while it is registered: from initialize with a non-null bundle until release.
     */
    public void onEventMainThread(NetworkConnectivityEvent event) {
        // 1 signals lost connectivity
        if(event.getConnectivityState() == 1) {
            onConnectionLost();
        }
    }

    /***************  OTP flow *******************/

    private void sendOtpChangeRequest(String password) {
        // Check network connection.
        if(!NetworkUtils.isNetworkAvailable(context, true)){
            // Each early exit here sets state 0 without touching the button, so
            // submitPasswordChange sees that the state is not 1 and returns before showing
            // loading.
            view.showMessage("Unable to proceed. Check you network connection.");
            view.resetButton();
            state = 0;
            return;
        }

        // Early closure for username
        if(username == null) {
            view.showMessage("Unable to process your request. Please request another OTP");
            UoloLogger.error("ChangePasswordPresenter", "username is null");
            state = 0;
            view.showOtpRequestDialog();
            return;
        }

        // Fetch stored password key
        PasswordPrefUtils passwordPrefUtils = new PasswordPrefUtils(context) ;
        // The key is looked up by the username from the arguments. A null or empty key cannot be
        // sent, so the user is asked to request another OTP.
        String oldPass = passwordPrefUtils.getValue(username);
        if(oldPass == null || oldPass.isEmpty()) {
            view.showMessage("Unable to process your request. Please request another OTP");
            UoloLogger.error("ChangePasswordPresenter", "password key is not present");
            state = 0;
            view.showOtpRequestDialog();
            return;
        }
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://app.service.example/")
                .build();
        NotesAPI notesAPI = restAdapter.create(NotesAPI.class);
        UoloLogger.info("ChangePasswordPresenter", "send request to change password");

        autoLoginUser = username;
        // This route sends the username, new password and stored key as call arguments, with no
        // auth header, and answers through otpCallback.
        notesAPI.changePasswordOTP(username, password, oldPass, otpCallback);
    }

    private Callback<Response> otpCallback = new Callback<Response>() {
        @Override
        public void success(Response responseString, Response response) {
            handleOtpResponse(responseString, response);
        }

        public void handleOtpResponse(Response responseString, Response response) {
            String strResponse = NetworkUtils.responseToString(responseString);
            UoloLogger.info("ChangePasswordPresenter", "Response -> "+strResponse);
            if (strResponse == null) {
                UoloLogger.error("ChangePasswordPresenter", "responseString is null");
                showOtpFailure();
                return;
            }

            UoloLogger.info("ChangePasswordPresenter", "pasre json response");
            try {
                JSONObject jsonObject = new JSONObject(strResponse);
                int statusCode = jsonObject.getInt("statusCode");

                // Success needs statusCode exactly 1, so 0, 2 or any other value fails here,
                // unlike the current-password route where only 0 fails.
                if (statusCode != 1) {
                    UoloLogger.error("ChangePasswordPresenter", "status code: " + statusCode);
                    showOtpFailure();
                    return;
                }
                // The auto-login username is saved before the success dialog is shown.
                saveAutoLoginCredentials();
                showSuccess();
            } catch (JSONException e) {
                UoloLogger.error("ChangePasswordPresenter", "unable to parse json response");
                UoloLogger.errorWithException("ChangePasswordPresenter", "JSONException", e);
                UoloLogger.error("ChangePasswordPresenter", "at the end so change password error");
                showOtpFailure();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // Every transport or HTTP failure gets the same OTP failure handling, with no special
            // case for 401.
            showOtpFailure();
        }
    };

    private void showOtpFailure() {
        state = 2;
        view.setButtonState(state);
        view.showMessage("Unable to process your request. Please request another OTP");
        // With deferral on, only otpDialogPending is recorded and no dialog appears.
        if(!isDialogDeferred)
            view.showOtpRequestDialog();
        else
            otpDialogPending = true;
    }

    private void showSuccess() {
        state = 3;
        view.setButtonState(state);
        if(!isDialogDeferred)
            view.showPasswordChangedDialog();
        else
            passwordChangedPending = true;
    }

    private void ignore() {}
}
