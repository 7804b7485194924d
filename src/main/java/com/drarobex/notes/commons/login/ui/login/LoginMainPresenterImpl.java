/*
 * Runs the login screen's logic: it takes credentials, sign-up data and phone or email checks from
 * a LoginMainView, calls a REST API through Retrofit, and reports progress and errors back to the
 * view. A successful login response is parsed into users and students, which are stored in
 * repositories. Then a WebSocket is opened and groups, user details and notes are requested in
 * turn, each response handler sending the next request until onSyncComplete opens the note list.
 * Fields such as loginState, loggedInUser, pendingUserIds and the request and response counters
 * carry state between the Retrofit callbacks, the WebSocket callbacks and the view lifecycle
 * calls. onCreate must run before anything else because it builds the API client, the repositories
 * and the Handler the other methods use.
 */
package com.drarobex.notes.commons.login.ui.login;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.LoginDetailsRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.StudentRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.AnalyticsEvent;
import com.drarobex.notes.commons.database.communication.NetworkConnectivityEvent;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.Student;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.login.ui.login.signup.SignUpData;
import com.drarobex.notes.commons.login.utils.PlayServicesUtils;
import com.drarobex.notes.commons.utils.DeviceDetailsUtils;

import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.UpdateChangesUtils;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Presenter that owns all login, sign-up, change-password and initial-sync state for one login
 * screen instance.
 */
public class LoginMainPresenterImpl implements LoginMainPresenter {
    private final String logTag = "LoginMainPresenter";
    /**
     * resumed is set true by onViewPaused and false by onViewResumed; pendingLoginRetry records a
     * change-password screen that could not be shown while resumed was true; syncCompleted stops
     * onClose from resetting state once the sync has finished.
     */
    private boolean resumed = false, pendingLoginRetry = false, syncCompleted = false;

    /**
     * Ids of users found through individual notes whose details still have to be fetched; filled
     * by addIndividualChannel and sent by requestUsersDetail in a second usersdetail round.
     */
    private JSONArray pendingUserIds;
    /**
     * Push registration id, read from stored preferences in onCreate or filled later by
     * registerForGcm; it can still be null when a login request is built.
     */
    private String gcmRegId;
    private UserRepository userRepository;
    private WebSocket webSocket;
    /**
     * Counts usersdetail requests sent and responses handled; processUsersResponse moves to the
     * next sync step only once the two are equal and non-zero.
     */
    private int requestsSent, responsesReceived;
    private NoteRepository noteRepository;
    /**
     * Progress step shown by the view: resetToIdle sets 0, sending a login sets 1, a login reply
     * with status 0 or any request failure sets 2, and onSyncComplete sets 3.
     */
    private int loginState = 0;
    /**
     * Set from the login response and then read by the WebSocket callbacks, which run on the
     * socket client's thread, so it is declared volatile.
     */
    private volatile User loggedInUser;
    private ChannelRepository channelRepository;
    private EventBus eventBus;
    private NotesAPI notesApi;
    private RestAdapter restAdapter;
    private LoginMainView loginView;
    private Context context;
    private Activity activity;
    private Handler handler;
    private StudentRepository studentRepository;
    private String username;

    /**
     * Only stores the collaborators; no field used by the request methods exists until onCreate
     * runs.
     */
    public LoginMainPresenterImpl(LoginMainView loginView, Context context, Activity activity) {
        this.loginView = loginView;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Must be called before any other method, since it creates the EventBus registration, Handler,
     * repositories, REST adapter and notesApi.
     */
    @Override
    public void onCreate(Bundle state) {
        eventBus = EventBus.getDefault();
        // Registration lets onEventMainThread receive NetworkConnectivityEvent posts; release
        // undoes it.
        eventBus.register(this);

        // The Handler is bound to the looper of the thread that runs onCreate, and onSyncComplete
        // posts its view updates through it.
        handler = new Handler();

        eventBus.post(new AnalyticsEvent("LoginActivity", 1));
        // When Play Services are missing no registration id is read, so gcmRegId stays null and
        // device info is sent without one.
        if (checkPlayServices()) {
            gcmRegId = PlayServicesUtils.getRegistrationId(context);
            // An empty stored id starts an asynchronous token request; the login can run before it
            // completes.
            if (gcmRegId.isEmpty()) {
                registerForGcm();
            }
            UoloLogger.info(logTag, "GCM_REG_ID = " + gcmRegId);
        } else {
            UoloLogger.error(logTag, "PlayServices errors");
        }
        initSslSocketFactory();

        channelRepository = new ChannelRepository(context);
        userRepository = new UserRepository(context);
        noteRepository = new NoteRepository(context);

        // Log level NONE means the custom logger below receives no request or response lines
        // unless the level is raised.
        restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://app.notely.example/")
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        Log.d("NOTELY_NOTES_API", message);
                    }
                })
                .build();

        notesApi = restAdapter.create(NotesAPI.class);
    }

    /**
     * Sets resumed to true; resumeLogin reads this flag to decide whether to defer the
     * change-password screen.
     */
    @Override
    public void onViewPaused() {
        resumed = true;
    }

    /**
     * Clears resumed and shows any change-password screen that resumeLogin deferred, using the
     * username kept from the last login attempt.
     */
    @Override
    public void onViewResumed() {
        resumed = false;
        if (pendingLoginRetry) {
            pendingLoginRetry = false;
            loginView.showChangePassword(username, false);
        }
    }

    /**
     * Unregisters from EventBus only; the WebSocket is closed separately in onDestroy.
     */
    @Override
    public void release() {
        eventBus.unregister(this);
    }

    /**
     * Shared failure path for the login and sync handlers: it drops the progress back to step 0
     * and shows the network error view.
     */
    private void resetToIdle() {
        loginState = 0;
        loginView.showNetworkError();
    }

    /**
     * Opens the sync WebSocket only when no connection is held; a held connection is reused and no
     * new groups request is sent.
     */
    public void initWebSocket() {
        URI uri;
        try {
            uri = new URI("wss://app.notely.example:443/wss2/");
        } catch (URISyntaxException e) {
            UoloLogger.errorWithException(logTag, "URISyntaxException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            loginView.showForgotPassword();
            return;
        }

        if (webSocket == null) {
            UoloLogger.info(logTag, "Ws Address: " + "wss://app.notely.example:443/wss2/");

            final WebSocketClient client = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    UoloLogger.info(logTag, "onOpen");
                    UoloLogger.info(logTag, "websocet connection opened");
                    requestGroups();
                    sendDeviceUpdate();
                }

                @Override
                public void onMessage(String message) {
                    onWebSocketMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // The close code, reason and remote flag are logged together.
                    UoloLogger.info(logTag, "onClose " + code + " " + reason);
                    UoloLogger.error(logTag, "websocket closed: " + String.valueOf(code) + " ," +
                            reason + " ," + remote);
                    // Clearing the reference lets a later initWebSocket build a fresh client.
                    webSocket = null;
                    // A close before onSyncComplete aborts the sync: pending ids are dropped so a
                    // new attempt starts clean, and the view returns to step 0. After the sync the
                    // close is only logged.
                    if (!syncCompleted) {
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, new Exception(String.valueOf(code) + " ," +
                                reason + " ," + remote), null).toString()));
                        pendingUserIds = null;
                        resetToIdle();
                    }
                }

                // Only drops the socket reference; no state reset happens here.
                @Override
                public void onError(Exception ex) {
                    UoloLogger.errorWithException(logTag, "websocket error: ", ex);
                    webSocket = null;
                }
            };

            try {
                UoloLogger.info(logTag, "Connect mWebSocket");
                // An unconnected socket from the platform's default SSL factory is handed to the
                // client, which connects it to the wss URI.
                Socket factorySocket = SSLSocketFactory.getDefault().createSocket();
                client.setSocket(factorySocket);
                // The Java-WebSocket lost-connection check takes seconds, so 600 allows ten
                // minutes without a pong.
                client.setConnectionLostTimeout(600);
                // connect() starts the client's own thread and returns before the handshake
                // finishes, so the connection reference is stored at once while sending starts
                // only from onOpen.
                client.connect();

                webSocket = client.getConnection();
            } catch (AssertionError e) {
                UoloLogger.error(logTag, "" + e.getMessage());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            } catch (Exception e) {
                UoloLogger.errorWithException(logTag, "Exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            }
        }
    }


    /**
     * Starts a login: checks connectivity, builds an HTTP Basic header from the credentials, sends
     * the login request with device info, and moves the view to step 1.
     */
    @Override
    public void onCredentialsEntered(String username, String password) {

        // Without a network the view is sent back and no state changes, so loginState keeps its
        // old value.
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            loginView.showErrorMessage("Unable to proceed. Check you network connection.");
            loginView.onBackNavigated();
            return;
        }
        // The username is kept so that loginCallback can store it on the user and resumeLogin can
        // prefill the change-password screen.
        this.username = username;
        // Basic authentication joins the two values with a colon, so user "u1" with password "pw"
        // becomes "u1:pw" before UTF-8 and Base64 encoding.
        String base = username + ":" + password;
        byte[] data;
        try {
            data = base.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            UoloLogger.errorWithException(logTag, "UnsupportedEncodingException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            return;
        }

        // NO_WRAP keeps the Base64 output on one line; a line break would corrupt the header
        // value.
        String basicAuth = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP);
        UoloLogger.info(logTag, "auth header created");
        UoloLogger.info(logTag, "login value " + getDeviceInfo().toString());

        // Asynchronous; loginCallback handles the reply, and the state below is set right after
        // dispatch, not after the reply.
        notesApi.login(basicAuth, getDeviceInfo().toString(), loginCallback);
        EventBus.getDefault().post(new AnalyticsEvent("LoginActivity", "Login",
                "Click Login",
                "Login",
                "", 1));

        loginState = 1;
        UoloLogger.info(logTag, "change to progress");
        loginView.setStepProgress(loginState);

        loginView.openHelp();

    }


    /**
     * Handles the login reply. The body is parsed only after the storage permission is granted;
     * then users, students and flags are stored and the sync is started or the change-password
     * step is shown.
     */
    Callback<Response> loginCallback = new Callback<Response>() {
        @Override
        public void success(final Response response, Response response2) {
            UoloLogger.info(logTag, "success");
            UoloLogger.info(logTag, String.valueOf(response.getBody()));
            // Dexter asks for WRITE_EXTERNAL_STORAGE first; a denial ends the attempt without
            // reading the body.
            Dexter.withActivity(activity)

                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse grantedResponse) {
                            String responseString = NetworkUtils.responseToString(response);
                            UoloLogger.info("successV1", String.valueOf(responseString));
                            // A body that cannot be read as text ends the attempt at step 0.
                            if (responseString == null) {
                                UoloLogger.error(logTag, "null response string");
                                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, new Exception("null response"), null).toString()));

                                resetToIdle();
                                return;
                            }
                            try {
                                UoloLogger.info(logTag, responseString);
                                JSONObject result = new JSONObject(responseString);
                                // statusCode 0 marks a rejected login: the view moves to step 2
                                // and the method returns without storing anything, whatever
                                // errcode holds.
                                if ((result.getInt("statusCode") == 0)) {
                                    loginState = 2;
                                    loginView.setStepProgress(loginState);
                                    UoloLogger.debug(logTag, "got status as 0..");
                                    JSONObject jsonObjectInside = result.getJSONObject("data");
                                    // A missing data object or errcode throws JSONException, which
                                    // the outer catch turns into resetToIdle.
                                    int error_code = jsonObjectInside.getInt("errcode");
                                    String errMesg = jsonObjectInside.getString("errmsg");
                                    UoloLogger.debug(logTag, "got error code as:" + error_code);
                                    // Only errcode 612 shows the server's message and the terms
                                    // dialog; other codes leave the view at step 2 with no
                                    // message.
                                    if (error_code == 612) {
                                        UoloLogger.debug(logTag, "showing error snack bar message..");
                                        loginView.showErrorMessage(errMesg);
                                        loginView.showTermsDialog();
                                    }
                                    return;
                                }

                                // Optional flags are parsed in their own try block, so a malformed
                                // attendance or modules entry is logged and the login goes on.
                                try {
                                    if (result.has("data")) {
                                        JSONObject data = result.getJSONObject("data");
                                        if (data.has("attendance")) {
                                            SharedPreferences.Editor userPreferences = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).edit();
                                            userPreferences.putBoolean("ATTENDANCE_MODULE_SLUG", data.getBoolean("attendance"));
                                            userPreferences.apply();
                                        }
                                        if (data.has("modules")) {
                                            JSONArray jsonArrayModules = data.getJSONArray("modules");
                                            if ((jsonArrayModules != null) && (jsonArrayModules.length() > 0)) {

                                                // Scans the modules array for moduleid "65" and
                                                // stores that entry's read flag as
                                                // dictation_allowed; the loop stops at the first
                                                // match, so later duplicates are ignored.
                                                for (int i = 0; i < jsonArrayModules.length(); i++) {
                                                    JSONObject objectModules = jsonArrayModules.getJSONObject(i);

                                                    if ((objectModules.getString("moduleid")).equals("65")) {
                                                        boolean enabledModouelId = objectModules.getBoolean("read");
                                                        Log.d(logTag, "Assignment enable moduleid: " + enabledModouelId);
                                                        SharedPreferences.Editor userPreferencesDictation = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).edit();
                                                        userPreferencesDictation.putBoolean("dictation_allowed", objectModules.getBoolean("read"));
                                                        userPreferencesDictation.apply();
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d(logTag, "updateSelfData: No such flag found {ATTENDANCE} : in request");
                                }
                                try {
                                    // Catching Exception means a missing data or logindetails
                                    // object only skips the online class flag.
                                    if (result.getJSONObject("data").getJSONObject("logindetails").has("onlineclass")) {
                                        boolean isOnlineClassAvailable = result.getJSONObject("data").getJSONObject("logindetails").getBoolean("onlineclass");
                                        SharedPreferences.Editor userPreferences = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).edit();
                                        userPreferences.putBoolean("online_class_key", isOnlineClassAvailable).apply();
                                    }

                                } catch (Exception e) {
                                    Log.d(logTag, "No such value found {onlineclass}: ");
                                }

                                // The decoded list's first entry is treated as the logged-in user
                                // and any further entries as child users; an empty or null list
                                // aborts at step 0.
                                List<User> users = NoteUtils.decodeLoginData(result, context);
                                if (users == null || users.isEmpty()) {
                                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, new Exception("Users data is null :: " + responseString), null).toString()));
                                    resetToIdle();
                                    return;
                                }
                                loggedInUser = users.get(0);

                                // The user id, email and first mobile are attached to Firebase
                                // Analytics before the user is stored.
                                FirebaseAnalytics.getInstance(context).setUserId(loggedInUser.id);
                                FirebaseAnalytics.getInstance(context).setUserProperty("userId", loggedInUser.id);
                                FirebaseAnalytics.getInstance(context).setUserProperty("email", loggedInUser.email);
                                FirebaseAnalytics.getInstance(context).setUserProperty("mobile", loggedInUser.mobile1);
                                if (loggedInUser.mobile2 != null) {
                                    UoloLogger.info(logTag, "User has mobile2 : " + loggedInUser.mobile2);
                                } else {
                                    UoloLogger.info(logTag, "User do not have mobile2, mobile1=" + loggedInUser.mobile1);
                                }
                                // store login id to lookup for login
                                loggedInUser.username = username;

                                // Recreated if null so that storing the user never depends on the
                                // order of lifecycle calls.
                                if (userRepository == null)
                                    userRepository = new UserRepository(context);

                                // A null gcmRegId keeps whatever gcm_id came from the login data.
                                if (gcmRegId != null)
                                    loggedInUser.gcm_id = gcmRegId;

                                // Upsert by id: an existing row is updated and a new id is
                                // inserted.
                                if (userRepository.existsById(loggedInUser.id))
                                    userRepository.updateUser(loggedInUser);
                                else
                                    userRepository.insertUser(loggedInUser);
                                // Module flag errors are contained here so they cannot stop the
                                // login.
                                if ((loggedInUser.modules != null) && (context != null)) {
                                    try {
                                        NoteUtils.changeNurtureAndPaymentFlag(loggedInUser.modules, context);
                                    } catch (Exception e) {
                                        UoloLogger.errorWithException(logTag, "Exception", e);
                                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
                                    }
                                }

                                SharedPreferences.Editor editor = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).edit();
                                // Starts at index 1 to skip the logged-in user. Each child's uid
                                // is saved under its id in upper case, so id "ab12" is stored
                                // under "AB12", and the child row is upserted.
                                for (int i = 1; i < users.size(); i++) {
                                    User us = users.get(i);
                                    if (us.uid != null) {
                                        editor.putString(us.id.toUpperCase(), us.uid);
                                        editor.apply();
                                    }
                                    if (us != null) {
                                        UoloLogger.info(logTag, "add child user to db : " + us.id + " " + us.fname);
                                        if (userRepository.existsById(us.id)) {
                                            userRepository.updateUser(us);
                                        } else {
                                            userRepository.insertUser(us);
                                        }
                                    }
                                }

                                // Students with a null or empty pid are skipped, and the rest are
                                // upserted by pid.
                                if (loggedInUser.students != null) {
                                    if (studentRepository == null) {
                                        studentRepository = new StudentRepository(context);
                                    }
                                    for (int i = 0; i < loggedInUser.students.size(); i++) {
                                        Student st = loggedInUser.students.get(i);
                                        if (st != null && st.pid != null && !st.pid.isEmpty()) {
                                            if (studentRepository.existsByPid(st.pid))
                                                studentRepository.updateStudent(st);
                                            else
                                                studentRepository.insertStudent(st);
                                        }
                                    }
                                    // After the loop the repository's resetDatabase is called and
                                    // the field cleared, so the next login builds a new
                                    // StudentRepository.
                                    studentRepository.resetDatabase();
                                    studentRepository = null;
                                }


                                // When the server asks for a password change, the view returns to
                                // step 0 and the sync waits; changePasswordCallback opens the
                                // socket once the new token arrives.
                                if (loggedInUser.changePassword == 1) {
                                    UoloLogger.info(logTag, "change password call");
                                    loginState = 0;
                                    loginView.setStepProgress(loginState);
                                    resumeLogin();
                                    return;
                                }
                                // Normal path: user data is stored and the WebSocket sync begins,
                                // with onOpen sending the first request.
                                initWebSocket();
                                return;
                            } catch (JSONException e) {
                                UoloLogger.errorWithException(logTag, "JSONException", e);
                                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
                            } catch (ParseException e) {
                                UoloLogger.errorWithException(logTag, "ParseException", e);
                                Crashlytics.logException(e);
                            }
                            // Reached only after a JSON or date parse failure; every successful
                            // branch above returns first.
                            resetToIdle();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // Denial leaves nothing stored; the user sees a snackbar pointing to
                            // settings and the view goes back to step 0.
                            loginView.showSettingsSnackbar("To send media, please allow Notely to access your device's media file's. Tap on Settings.");
                            resetToIdle();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues straight to the system permission dialog without showing a
                            // custom rationale.
                            token.continuePermissionRequest();
                        }
                    }).check();
        }

        // Transport or HTTP failure: moves to step 2 and picks a message from the HTTP status
        // class.
        @Override
        public void failure(RetrofitError error) {

            UoloLogger.error(logTag, "failure");
            UoloLogger.error(logTag, String.valueOf(error));
            loginState = 2;
            loginView.setStepProgress(loginState);


            UoloLogger.info(logTag, error.getUrl());
            UoloLogger.info(logTag, "kind " + error.getKind().toString());
            if (error.getSuccessType() != null)
                UoloLogger.info(logTag, "successType :" + error.getSuccessType().toString());
            else
                UoloLogger.error(logTag, "successType is null");
            if (error.getResponse() != null) {
                UoloLogger.info(logTag, "error status: " + error.getResponse().getStatus());
                UoloLogger.info(logTag, "error reason: " + error.getResponse().getReason());

                int status = error.getResponse().getStatus();

                // Integer division picks the status class, so 401 and 404 give 4 (invalid
                // credentials) and 500 or 503 give 5 (server unavailable); 3xx shows no message
                // but still opens the terms dialog.
                switch (status / 100) {
                    case 4:
                        loginView.showErrorMessage("Unable to Log in. Invalid username or password");
                        break;
                    case 5:
                        loginView.showErrorMessage("Unable to connect to server. Try again in some time");
                        break;
                    default:
                        break;
                }
                loginView.showTermsDialog();
            } else {
                UoloLogger.error(logTag, "response is null");

                loginView.showErrorMessage("Unable to connect to server. Try again in some time");
                loginView.showTermsDialog();
            }
        }
    };


    /**
     * Stores the group sync timestamp and the channels, then resets both counters and starts the
     * usersdetail round that needs those channels. Any parse failure ends the sync at step 0.
     */
    public void processGroupsResponse(JSONObject result) {
        try {
            if (result.getJSONObject("response").has("syncts")) {
                String lastSyncTs = result.getJSONObject("response").getString("syncts");
                NoteUtils.setLastTimeSyncGroup(context, lastSyncTs);
            }
            List<Channel> channels = NoteUtils.getChannelsDetail(result.getJSONObject("response").getJSONArray("groups"));
            channelRepository.insertChannels(channels);
            // The counters are zeroed here so that each usersdetail round is counted from this
            // point.
            requestsSent = responsesReceived = 0;
            requestUsersDetail();
            return;
        } catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        } catch (ParseException e) {
            UoloLogger.errorWithException(logTag, "ParseException", e);
            Crashlytics.logException(e);
        }
        resetToIdle();
    }

    /**
     * Stores user details for one usersdetail reply. When every sent request has been answered, it
     * either fetches notes or, on the pending-id round, refreshes individual channels and finishes
     * the sync.
     */
    public void processUsersResponse(JSONObject result) {
        try {
            if (result.getJSONObject("response").has("syncts")) {
                String lastSyncTs = result.getJSONObject("response").getString("syncts");
                NoteUtils.setLastTimeSyncUser(context, lastSyncTs);
            }

            List<User> users = NoteUtils.getUsersDetail(result.getJSONObject("response").getJSONArray("users"));
            // An explicit iterator is used so entries can be removed while looping without a
            // ConcurrentModificationException.
            Iterator<User> iterator = users.iterator();
            while (iterator.hasNext()) {
                User user = iterator.next();
                // removed logged in user and the children, whose rows the login data filled more fully
                if (user.id.equals(loggedInUser.id) || ("," + loggedInUser.child_references).contains("," + user.id + ",")) {
                    iterator.remove();
                } else {
                    UoloLogger.info(logTag, "added user: " + user.username);
                }
            }
            userRepository.upsertUsers(users);

            // Example: three split id lists set requestsSent to 3, and only the third reply passes
            // the equality check below.
            responsesReceived++;
            if ((responsesReceived != 0) && (requestsSent != 0) && (responsesReceived == requestsSent)) {
                // A non-empty pendingUserIds means this is the second round started from
                // processNotesResponse, so notes were already fetched and the sync ends here.
                if(pendingUserIds != null && pendingUserIds.length() > 0) {
                    for(User user : users) {
                        if ((!channelRepository.existsChannel(user.id))
                                && (loggedInUser.individual_channels.indexOf(user.id) <= 0
                                || channelRepository.existsChannel(user.id))) {
                            UoloLogger.error(logTag, "indie channel not found");
                            continue;
                        }
                        // The channel is created through addIndividualChannel if it is missing,
                        // then looked up again so the name update below has a row to change.
                        Channel indieChannel = channelRepository.getChannelById(user.id);
                        if (indieChannel == null) {
                            addIndividualChannel(user.id);
                            indieChannel = channelRepository.getChannelById(user.id);
                        }
                        if (indieChannel != null) {
                            UoloLogger.info(logTag, "updating indieChannel");
                            // The channel name joins first and last name with a space, so fname
                            // "X" and lname "Y" give "X Y".
                            indieChannel.name = user.fname + " " + user.lname;
                            indieChannel.profile_pic_url = user.profile_pic_url;
                            indieChannel.profile_pic_local_path = user.profile_pic_local_path;
                            indieChannel.systemUpdatedAt = new Date();
                            channelRepository.updateChannel(indieChannel);
                        } else {
                            UoloLogger.error(logTag, "indie channel not found");
                        }
                    }
                    onSyncComplete();
                }
                else {
                    requestNotes();
                }
            }
        }
        catch (JSONException e) {
            UoloLogger.info(logTag, "jsondata: "+ result.toString());
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            resetToIdle();
        }
        catch (ParseException e) {
            UoloLogger.errorWithException(logTag, "ParseException", e);
            Crashlytics.logException(e);
            resetToIdle();
        }
    }

    /**
     * First sync request, sent from onOpen; its reply goes to processGroupsResponse through
     * onWebSocketMessage.
     */
    public void requestGroups() {
        try {
            JSONObject message = NoteUtils.getBaseRequest(loggedInUser, context);
            message.put("request", "mygroups/v3.0");
            sendWebSocketMessage(message.toString());
            loginView.showErrorMessage("Getting Groups information");
            UoloLogger.info(logTag, "getChannesl data sent");
        } catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            resetToIdle();
        }
    }

    /**
     * Gathers the distinct subscriber ids of every subscribed channel that exists locally. The
     * HashSet removes duplicates and empty ids are skipped, so channels with [u1,u2] and [u2,""]
     * give [u1,u2]. A bad entry only skips that channel.
     */
    public JSONArray collectSubscriberIds() {
        JSONArray subscribedChannels = NoteUtils.getSubscribedChannels(loggedInUser);
        Set<String> userSet = new HashSet<>();

        for (int i = 0; i < subscribedChannels.length(); i++) {
            try {
                String channelId = subscribedChannels.getString(i);
                Channel channel = channelRepository.getChannelById(channelId);
                if (channel != null) {
                    UoloLogger.info(logTag, "channel id: " + channel.id);
                    JSONArray subscribers = NoteUtils.getSubscribers(channel);
                    for (int j = 0; j < subscribers.length(); j++) {
                        UoloLogger.info(logTag, "found user: " + subscribers.getString(j));
                        if (subscribers.getString(j).isEmpty()) continue;
                        userSet.add(subscribers.getString(j));
                    }
                }
            }
            catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            }
        }

        UoloLogger.info(logTag, "hashset size: " + String.valueOf(userSet.size()));
        JSONArray userArr = new JSONArray();
        for (String s : userSet) {
            userArr.put(s);
        }
        return userArr;
    }

    /**
     * Sends one or more usersdetail requests and counts each in requestsSent. Pending ids take
     * priority, then the split lists, then a single request with all subscriber ids.
     */
    public void requestUsersDetail() {
        try {
            List<JSONArray> listOfArr = NoteUtils.getSplitUserIdList(collectSubscriberIds());

            JSONObject jsonObj = NoteUtils.getBaseRequest(loggedInUser, context);
            jsonObj.put("request", "usersdetail/v3.0");

            // The pending branch sends only the ids found in notes and does not query subscribers
            // again.
            if(pendingUserIds != null && pendingUserIds.length() > 0) {
                jsonObj.put("userids", pendingUserIds);
                sendWebSocketMessage(jsonObj.toString());
                requestsSent++;
            } else if (listOfArr.size() == 0) {
                jsonObj.put("userids", collectSubscriberIds());
                sendWebSocketMessage(jsonObj.toString());
                requestsSent++;

                loginView.showErrorMessage("Getting Contacts.This might take a while.");
            } else {
                // The same request object is reused and userids is overwritten before each send,
                // which is correct because toString serializes it at that moment.
                for(JSONArray jsonArray : listOfArr) {
                    jsonObj.put("userids", jsonArray);
                    sendWebSocketMessage(jsonObj.toString());
                    requestsSent++;
                }
                loginView.showErrorMessage("Getting Contacts.This might take a while.");
            }
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            resetToIdle();
        }
    }



    /**
     * Requests the notes with fixed source, version and lastsyncts values; processNotesResponse
     * handles the reply.
     */
    public void requestNotes() {
        try {
            JSONObject jsonObj = NoteUtils.getBaseRequest(loggedInUser, context);
            jsonObj.put("request", "notes/v3.2");
            jsonObj.put("source", "LOGIN");
            jsonObj.put("version", "3.2");
            jsonObj.put("lastsyncts", "-1");
            sendWebSocketMessage(jsonObj.toString());
            UoloLogger.info(logTag, "get notes data query sent");

            loginView.showErrorMessage("Getting your latest notes");
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            resetToIdle();
        }
    }

    /**
     * Drops deleted notes, marks the rest, creates individual channels for one-to-one notes, saves
     * everything, stores read and sync timestamps, and then runs a pending-id round or finishes
     * the sync.
     */
    public void processNotesResponse(JSONObject responseData) {
        try {
            // tempCount is never reset inside the loop, so once one note creates a channel,
            // updateUser runs for that note and every later one.
            int tempCount = 0;
            List<Note> notes = NoteUtils.getNotes(context, responseData.getJSONObject("response"), true);

            UoloLogger.info(logTag, "Total Notes Count : " + notes.size());

            // An empty string replaces null so the comma checks in ensureIndividualChannel never
            // build a "null" entry.
            if(loggedInUser.individual_channels == null){
                loggedInUser.individual_channels = "";
            }
            for (Iterator<Note> iterator = notes.iterator(); iterator.hasNext();) {
                Note note = iterator.next();
                UoloLogger.info(logTag, "note: " + note.id + " " + note.title);
                UoloLogger.info(logTag, "read ts: " + note.recipient_read_ts);
                if (note.systemIsDeleted)
                    iterator.remove();
            }

            // The first remaining note's creation time is stored; nothing is stored when every
            // note was deleted.
            if (notes.size() > 0) {
                long ts = notes.get(0).systemCreatedAt.getTime();
                NoteUtils.setFirstNoteTS(context, ts);
            }

            for (Note note : notes) {
                note.state = 2;

                // Notes the user composed are marked read.
                if (note.composer_id.equals(loggedInUser.id))
                    note.read_status = 1;

                // For one-to-one notes the channel id joins the creator and recipient ids, so
                // creator u1 and recipient u7 give "u1,u7".
                if (note.mtype == 2) {
                    note.channel_id = note.systemCreatedBy + "," + note.recipient_id;
                    tempCount += ensureIndividualChannel(note);
                    UoloLogger.info(logTag, "tempCount: "+tempCount);
                    UoloLogger.info(logTag, "Individual Note Found");
                } else {
                    UoloLogger.info(logTag, "Group Note Found");
                }

                if(tempCount > 0) {
                    Log.i(logTag, String.format("udating user, userID: %s, Individual channel: %s", loggedInUser.id, loggedInUser.individual_channels));
                    userRepository.updateUser(loggedInUser);
                }
            }
            // Notes are saved only after every individual channel has been made, so each note's
            // channel already exists.
            noteRepository.saveNotesWithMedia(notes, true);

            // update read time for notes
            if (responseData.has("onetoone")) {
                JSONArray array = responseData.getJSONArray("onetoone");
                UoloLogger.info(logTag, "ontoone " + array.length());
                UoloLogger.info(logTag, "ontoone " + array.toString());
                noteRepository.updateReadTimestamps(array);
            } else {
                UoloLogger.info(logTag, "onetoone not found " + responseData.toString());
            }

            if (responseData.getJSONObject("response").has("syncts")) {
                String lastSysncTs = responseData.getJSONObject("response").getString("syncts");
                NoteUtils.setLastTimeSyncFlag(context, lastSysncTs);
                UoloLogger.info(logTag, "sync ts response: " + lastSysncTs);
            } else
                UoloLogger.error(logTag, "lastsync is not present");

            // addIndividualChannel may have queued ids while the notes were processed; their
            // details are fetched before finishing.
            if(pendingUserIds != null && pendingUserIds.length() > 0) {
                requestUsersDetail();
            }
            else {
                onSyncComplete();
            }
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            resetToIdle();
        }
    }

    /**
     * Final sync step: marks step 3, saves preferences, sets syncCompleted so a later socket close
     * does nothing, then hands the UI to the note list through the Handler.
     */
    private void onSyncComplete() {
        loginState = 3;
        loginView.setStepProgress(loginState);

        saveUserPreferences();

        syncCompleted = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    loginView.playRevealAnimation(loggedInUser.id);
                }
            }
        });

        Runnable showAction = new Runnable() {
            @Override
            public void run() {
                loginView.openNoteList(loggedInUser.id);
            }
        };
        // On Lollipop and newer the note list opens 300 ms after the reveal animation is posted;
        // older versions open it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            handler.postDelayed(showAction, 300);

        } else {
            handler.post(showAction);
        }
    }


    /**
     * Returns 1 when it adds a new individual channel for the other party in the note and 0
     * otherwise. It uses the recipient when the user created the note, and the creator when the
     * user or one of its child references is the recipient.
     */
    private int ensureIndividualChannel(Note note) {
        if(loggedInUser == null) {
            Log.e(logTag, "Logged in user is null and unable to create individual channel");
            return 0;
        }

        if (loggedInUser.id.equals(note.systemCreatedBy)) {
            // Commas on both sides match whole ids: with individual_channels "", ",," lacks
            // ",u5,", so ",u5" is appended. On the next note ",,u5," contains ",u5," and nothing
            // is added.
            if (!("," + loggedInUser.individual_channels + ",").contains("," + note.recipient_id + ",")) {
                loggedInUser.individual_channels += ("," + note.recipient_id);
                addIndividualChannel(note.recipient_id);
                return 1;
            }
        } else {
            if ((loggedInUser.id.equals(note.recipient_id)) ||
                    ((loggedInUser.child_references != null) && loggedInUser.child_references.contains(note.recipient_id))) {
                if (!("," + loggedInUser.individual_channels + ",").contains("," + note.systemCreatedBy + ",")) {
                    loggedInUser.individual_channels += ("," + note.systemCreatedBy);
                    addIndividualChannel(note.systemCreatedBy);
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Creates a placeholder user named "User" when the id is unknown, queues the id so its real
     * details are fetched, and adds the channel only if no channel with that id exists.
     */
    private void addIndividualChannel(String senderId) {
        User user = userRepository.getUserById(senderId);
        if(user == null) {
            UoloLogger.info(logTag, "new user received");
            user = new User();
            user.id = senderId;
            user.fname = "User";
            user.lname = "";
            user.systemCreatedAt = new Date();
            user.systemUpdatedAt = new Date();
            userRepository.insertUser(user);
            UoloLogger.info(logTag, "created new user");
        }

        if(pendingUserIds == null) {
            pendingUserIds = new JSONArray();
        }
        pendingUserIds.put(senderId);

        Channel indieChannel = NoteUtils.createIndividualChannel(loggedInUser, user);
        if (indieChannel != null && !channelRepository.existsChannel(indieChannel.id)) {
            UoloLogger.info(logTag, "create indie channel: " + indieChannel.id + " " + indieChannel.name);
            channelRepository.addChannel(indieChannel);
        }
    }

    /**
     * The token arrives asynchronously; it is stored with the current date and written to
     * gcmRegId, which later login or device requests read.
     */
    public void registerForGcm() {

        UoloLogger.info(logTag, "register for gcm in background");

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                gcmRegId = newToken;
                String msg = "Device registered, registration ID=" + gcmRegId;
                PlayServicesUtils.storeRegistrationId(context, gcmRegId, new Date());

                UoloLogger.info(logTag, "REG_ID = " + gcmRegId);
            }
        });
    }

    /**
     * Maps the helper's result: 1 means available, 0 shows the Play Services error in the view, -1
     * is logged, and every case other than 1 returns false.
     */
    public boolean checkPlayServices() {
        int resultCode = PlayServicesUtils.isPlayServicesAvailable(context);
        switch (resultCode) {
            case 1:
                UoloLogger.info(logTag, "play serivces present");
                return true;
            case 0:
                UoloLogger.error(logTag, "Play services not found");
                loginView.showPlayServicesError(resultCode);
                break;
            case -1:
                UoloLogger.error(logTag, "Invalid device");
                break;
            default:
        }
        return false;
    }

    /**
     * Sets the platform's default SSL socket factory as the default for HttpsURLConnection; a
     * failure is only logged and reported.
     */
    private void initSslSocketFactory() {
        try {
            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        } catch (Exception e) {
            UoloLogger.errorWithException(logTag, "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }
    }

    /**
     * Builds the device description sent with the login request. If gcmRegId is still null,
     * JSONObject.put removes the newid key, so the field is absent.
     */
    public JSONObject getDeviceInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            String deviceName = DeviceDetailsUtils.getDeviceId(context);
            String mailId = DeviceDetailsUtils.getAccountName(context);
            String device = Build.MODEL;
            String build = Build.PRODUCT;
            String OSversion = android.os.Build.VERSION.RELEASE;
            String SDKversion = Integer.toString(android.os.Build.VERSION.SDK_INT);

            jsonObject.put("deviceid", deviceName);
            jsonObject.put("mailid", mailId);
            jsonObject.put("model", device);
            jsonObject.put("osversion", OSversion);
            jsonObject.put("sdkversion", SDKversion);
            jsonObject.put("build", build);
            jsonObject.put("oldid", "");
            jsonObject.put("isFcm", true);
            jsonObject.put("newid", gcmRegId);
            jsonObject.put("type", "g");
            jsonObject.put("android_app_version", 2302);

            Log.e("DEVICE INFO", jsonObject.toString());
        } catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }

        return jsonObject;
    }

    /**
     * Returns an empty object when no user is logged in; otherwise the base request carries the
     * device details with type "g".
     */
    public JSONObject getDeviceUpdateRequest() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (loggedInUser == null) {
                return new JSONObject();
            } else {
                JSONObject deviceInfo = NoteUtils.getDeviceInfoForLogin(context, loggedInUser);
                jsonObject = NoteUtils.getBaseRequest(loggedInUser, context);
                jsonObject.put("request", "updatedevicedetail/v3.0");
                jsonObject.put("version", "3.0");
                deviceInfo.put("type", "g");
                jsonObject.put("deviceinfo", deviceInfo);
            }
            UoloLogger.info(logTag, "alex gcm test " + jsonObject.toString());
        } catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }

        return jsonObject;
    }

    /**
     * Sent from onOpen after the groups request; its reply makes onWebSocketMessage copy gcm_id
     * into old_gcm_id.
     */
    public void sendDeviceUpdate() {
        try {
            JSONObject object = getDeviceUpdateRequest();
            sendWebSocketMessage(object.toString());
        } catch (Exception e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }
    }

    @Override
    public int getCurrentState() {
        return loginState;
    }


    /**
     * Handles the email availability check. A data.exists of 0 reports true to the view and any
     * other number reports false; an unreadable or malformed body resets to step 0.
     */
    Callback<Response> emailCheckCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            handleEmailCheckResponse(response, response2);
        }

        public void handleEmailCheckResponse(Response response, Response response2) {
            String responseString = NetworkUtils.responseToString(response);
            if (responseString == null) {
                UoloLogger.error(logTag, "responseString is null");
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, new Exception("responseString is null"), null).toString()));
                resetToIdle();
                return;
            }

            UoloLogger.info(logTag, "response: " + responseString);
            UoloLogger.info(logTag, "url: " + response.getUrl());

            try {
                JSONObject result = new JSONObject(responseString);
                JSONObject dataObject = result.getJSONObject("data");
                int exists = dataObject.getInt("exists");
                // exists -- false
                // not exists -- true
                loginView.onEmailChecked(exists == 0);
                return;
            } catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            }

            resetToIdle();
        }

        // Failure moves to step 2 and shows the network error; loginState is set to 2 twice.
        @Override
        public void failure(RetrofitError error) {
            UoloLogger.error(logTag, "failure");
            UoloLogger.error(logTag, String.valueOf(error));
            loginState = 2;
            loginView.setStepProgress(loginState);

            UoloLogger.info(logTag, "url" + error.getUrl());
            UoloLogger.info(logTag, "kind " + error.getKind().toString());
            if (error.getSuccessType() != null)
                UoloLogger.info(logTag, "successType :" + error.getSuccessType().toString());
            else
                UoloLogger.error(logTag, "successType is null");

            loginState = 2;
            loginView.showNetworkError();
        }
    };

    /**
     * Checks connectivity before the call, so an offline device goes back without reaching the
     * callback.
     */
    @Override
    public void requestEmailCheck(String mobile) {

        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            loginView.showErrorMessage("Unable to proceed. Check you network connection.");
            loginView.onBackNavigated();
            return;
        }
        notesApi.checkEmailAvailability(mobile, emailCheckCallback);
    }

    /**
     * A null result from toJson shows the forgot-password view instead of sending the request.
     */
    @Override
    public void onSignUpData(SignUpData data) {

        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            loginView.showErrorMessage("Unable to proceed. Check you network connection.");
            loginView.onBackNavigated();
            return;
        }

        UoloLogger.info(logTag, "crunching data");
        JSONObject jsonObject = data.toJson();
        if (jsonObject == null) {
            UoloLogger.info(logTag, "null data");
            loginView.showForgotPassword();
        } else {
            UoloLogger.info(logTag, "signing up " + jsonObject.toString());
            notesApi.signup(jsonObject.toString(), signupCallback);
            loginView.openHelp();
        }
    }

    /**
     * Sign-up counts as successful only when statusCode is 1 and data.user_id is non-empty; every
     * other reply is reported and resets to step 0.
     */
    Callback<Response> signupCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            handleSignupResponse(response, response2);
        }

        public void handleSignupResponse(Response response, Response response2) {
            String responseString = NetworkUtils.responseToString(response);
            UoloLogger.info(logTag, "url success: " + response.getUrl());
            UoloLogger.info(logTag, "response: " + responseString);

            if (responseString == null) {
                UoloLogger.error(logTag, "responseString is null");
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, new Exception("responseString is null"), null).toString()));
                resetToIdle();
                return;
            }
            try {
                JSONObject result = new JSONObject(responseString);
                int statusCode = result.getInt("statusCode");
                if (statusCode != 1) {
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, new Exception(responseString), null).toString()));
                    resetToIdle();
                } else {
                    JSONObject data = result.getJSONObject("data");
                    String userId = data.getString("user_id");
                    if (userId.isEmpty()) {
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, new Exception(responseString), null).toString()));
                        resetToIdle();
                    } else {
                        UoloLogger.info(logTag, "onSignupSuccess");
                        loginView.showSignupForm();
                    }
                }

            } catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, new Exception(responseString), responseString).toString()));
                resetToIdle();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.error(logTag, "failure");
            UoloLogger.error(logTag, String.valueOf(error));
            loginState = 2;
            loginView.setStepProgress(loginState);

            UoloLogger.info(logTag, "url" + error.getUrl());
            UoloLogger.info(logTag, "kind " + error.getKind().toString());
            if (error.getSuccessType() != null)
                UoloLogger.info(logTag, "successType :" + error.getSuccessType().toString());
            else
                UoloLogger.error(logTag, "successType is null");

            loginView.showNetworkError();
        }
    };

    /**
     * The first preference is written with commit, which blocks until it is saved; the user id
     * preferences use apply, which saves in the background.
     */
    private void saveUserPreferences() {
        SharedPreferences settings = context.getSharedPreferences("app_pref", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("reload_groups_0_1_76_1", false);
        editor.commit();

        // persist user id to prefs
        SharedPreferences testprefs1 = context.getSharedPreferences("testpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = testprefs1.edit();
        editor1.putString("loggedInUserId", loggedInUser.id);
        editor1.putString("studentId", "0");
        editor1.apply();

        // update pref values
        UpdateChangesUtils.initialize(context).setChangesSeen(true);
    }

    /**
     * Same connectivity guard as the other requests; the reply goes to phoneCheckCallback.
     */
    @Override
    public void requestPhoneCheck(String message) {
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            loginView.showErrorMessage("Unable to proceed. Check you network connection.");
            loginView.onBackNavigated();
            return;
        }

        notesApi.checkPhoneAvailability(message, phoneCheckCallback);
    }

    /**
     * While resumed is true the change-password screen is deferred to onViewResumed through
     * pendingLoginRetry; otherwise it is shown at once.
     */
    private void resumeLogin() {
        if (resumed) {
            pendingLoginRetry = true;
        } else {
            loginView.showChangePassword(username, false);
        }
    }

    /**
     * Handles the password change. A matching request name, success 1 and a non-empty token update
     * the stored user, the login details and NoteUtils, and then the WebSocket sync starts as
     * after a normal login.
     */
    Callback<Response> changePasswordCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            handleChangePasswordResponse(response, response2);
        }

        public void handleChangePasswordResponse(Response response, Response response2) {
            String responseString = NetworkUtils.responseToString(response);
            if (responseString == null) {
                UoloLogger.error(logTag, "responseString is null");
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, new Exception("responseString is null "), null).toString()));
                resetToIdle();
                loginView.showLoginForm();
                return;
            }

            UoloLogger.info(logTag, "response: " + responseString);
            UoloLogger.info(logTag, "url: " + response.getUrl());

            try {
                JSONObject result = new JSONObject(responseString);
                String request = result.getString("request");
                // A reply for any other request name is reported and aborts at step 0.
                if (request != null && !request.equals("change_password/v3.0")) {
                    UoloLogger.wtf(logTag, "unknown request: " + request);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, new Exception("unknown request: "), request).toString()));
                    resetToIdle();
                    return;
                }

                int success = result.getInt("success");
                // A success value other than 1 shows the forgot-password view without resetting
                // loginState.
                if (success != 1) {
                    UoloLogger.error(logTag, "success: " + String.valueOf(success));
                    loginView.showForgotPassword();
                    return;
                }

                JSONObject resp = result.getJSONObject("response");
                JSONObject data = resp.getJSONObject("data");
                String token = data.getString("token");
                if (token == null || token.isEmpty()) {
                    UoloLogger.wtf(logTag, "token not present");
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, new Exception("token not present "), request).toString()));
                    loginView.showNetworkError();
                    return;
                }

                // The new token is written to the in-memory user first, so the base requests built
                // during the sync carry it.
                loggedInUser.authtoken = token;
                userRepository.updateUser(loggedInUser);

                LoginDetailsRepository loginDetailsRepository = new LoginDetailsRepository(context);
                loginDetailsRepository.updateToken(token);

                NoteUtils.updateToken(context, token);

                initWebSocket();

                return;
            } catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            }

            resetToIdle();
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.error(logTag, "failure");
            UoloLogger.error(logTag, String.valueOf(error));
            loginState = 2;
            loginView.setStepProgress(loginState);

            UoloLogger.info(logTag, "url" + error.getUrl());
            UoloLogger.info(logTag, "kind " + error.getKind().toString());
            if (error.getSuccessType() != null)
                UoloLogger.info(logTag, "successType :" + error.getSuccessType().toString());
            else
                UoloLogger.error(logTag, "successType is null");

            loginView.showNetworkError();
        }
    };


    /**
     * Needs loggedInUser with a non-empty id and authtoken from the earlier login reply; if any is
     * missing, it returns to the login form without a request.
     */
    @Override
    public void changePassword(String message) {
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            loginView.showErrorMessage("Unable to proceed. Check you network connection.");
            loginView.onBackNavigated();
            return;
        }

        UoloLogger.info(logTag, "crunching data");

        if(loggedInUser == null) {
            UoloLogger.error(logTag, "user is null");
            loginView.showForgotPassword();
            loginView.showLoginForm();
            return;
        }

        String userId = loggedInUser.id;
        String token = loggedInUser.authtoken;
        if(userId == null || userId.isEmpty()) {
            UoloLogger.error(logTag, "userId not present");
            loginView.showForgotPassword();
            loginView.showLoginForm();
            return;
        }

        if(token == null || token.isEmpty()) {
            UoloLogger.error(logTag, "token is not present");
            loginView.showForgotPassword();
            loginView.showLoginForm();
            return;
        }

        notesApi.changePassword("change_password/v3.0", userId, NoteUtils.getDeviceUniqueId(context), "3.0",
                NoteUtils.getLoginId(context), token, message, changePasswordCallback);

        loginView.openHelp();
    }

    /**
     * Mirrors the email check: data.exists of 0 reports the number as free to onMobileChecked.
     */
    Callback<Response> phoneCheckCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            handlePhoneCheckResponse(response, response2);
        }

        public void handlePhoneCheckResponse(Response response, Response response2) {
            String responseString = NetworkUtils.responseToString(response);
            if (responseString == null) {
                UoloLogger.error(logTag, "responseString is null");
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, new Exception("responseString is null"), null).toString()));
                resetToIdle();
                return;
            }

            UoloLogger.info(logTag, "response: " + responseString);
            UoloLogger.info(logTag, "url: " + response.getUrl());

            try {
                JSONObject result = new JSONObject(responseString);
                JSONObject dataObject = result.getJSONObject("data");
                int exists = dataObject.getInt("exists");
                // exists -- false
                // not exists -- true
                loginView.onMobileChecked(exists == 0);
                return;
            } catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            }

            resetToIdle();
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.error(logTag, "failure");
            UoloLogger.error(logTag, String.valueOf(error));
            loginState = 2;
            loginView.setStepProgress(loginState);

            UoloLogger.info(logTag, "url" + error.getUrl());
            UoloLogger.info(logTag, "kind " + error.getKind().toString());
            if (error.getSuccessType() != null)
                UoloLogger.info(logTag, "successType :" + error.getSuccessType().toString());
            else
                UoloLogger.error(logTag, "successType is null");

            loginView.showNetworkError();
        }
    };


    /**
     * synchronized so that sends from the socket thread and from other callers never overlap;
     * failures are logged and reported, not rethrown.
     */
    private synchronized void sendWebSocketMessage(String msg) {
        try {
            UoloLogger.info("sending data ::", msg);
            webSocket.send(msg);
        } catch (java.lang.AssertionError e) {
            UoloLogger.errorWithThrowable(logTag, "AssertionError", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        } catch (Exception e) {
            UoloLogger.errorWithException(logTag, "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }
    }

    /**
     * Routes each WebSocket reply by its request field to the matching handler. Replies with
     * success 0 are only logged, and replies without a request field are ignored.
     */
    private void onWebSocketMessage(String message) {
        UoloLogger.info(logTag, "onMessage string");
        UoloLogger.info(logTag, message);

        JSONObject jsonData;
        JSONObject responseData;

        try {
            jsonData = new JSONObject(message);

            if (jsonData.getInt("success") == 0) {
                UoloLogger.error(logTag, "request failed");
            } else {
                // Each handler gets a new JSONObject parsed from the text, so one handler's
                // changes never reach another.
                responseData = new JSONObject(jsonData.toString());

                if (!responseData.has("request"))
                    return;

                String requestType = responseData.getString("request");
                if (requestType.equals("usersdetail/v3.0")) {
                    processUsersResponse(new JSONObject(responseData.toString()));
                } else if (requestType.equals("mygroups/v3.0")) {
                    processGroupsResponse(new JSONObject(responseData.toString()));
                } else if (requestType.equals("notes/v3.2")) {
                    processNotesResponse(new JSONObject(responseData.toString()));
                }

                else if (requestType.equals("updatedevicedetail/v3.0")) {
                    // The device-update reply copies the current gcm_id into old_gcm_id and saves
                    // the user.
                    loggedInUser.old_gcm_id = loggedInUser.gcm_id;
                    userRepository.updateUser(loggedInUser);
                }
            }
        } catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
        }
    }

    /**
     * Closes and drops the socket; because syncCompleted may still be false, the resulting onClose
     * can reset the view to step 0.
     */
    @Override
    public void onDestroy() {
        if (webSocket != null) {
            webSocket.close();
            webSocket = null;
        }
    }

    /* Handle network error*/

    private void handleNetworkLoss() {
        // Input fields are always cleared; only a login in progress at step 1 moves to step 2.
        loginView.clearFields();
        if (loginState == 1) {
            loginState = 2;
            loginView.setStepProgress(loginState);
        }
    }

    /**
     * EventBus delivers events to a method with this name on the main thread; only connectivity
     * state 1 is handled.
     */
    public void onEventMainThread(NetworkConnectivityEvent event) {
        UoloLogger.info(logTag, "NetworkConnectivityEvent: " + event.getConnectivityState());

        switch (event.getConnectivityState()) {
            case 1:
                handleNetworkLoss();
                break;
            default:
        }
    }
}
