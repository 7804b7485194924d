/*
 * Keeps one websocket connection to the notes server and sends every outgoing request through an
 * in-memory queue keyed by request id, trying again until a reply carrying that id removes it.
 * Requests are built from app events, push messages, alarms and network changes, and pass through
 * sendRequest and queueRequest. Some kinds are also written to the ServerRequest table, so the
 * constructor can restore them after a restart. Replies reach handleServerMessage, which routes
 * them by request name to methods that save notes, channels and users through the repositories.
 * Nothing is sent until login details have been fetched over HTTPS, and the local notifications
 * read preference flags held in fields.
 */
package com.drarobex.notes.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.drarobex.notes.App;
import com.drarobex.notes.analytics.FirebaseAnalyticsHelper;
import com.drarobex.notes.backgroundtasks.PeriodicJobsUtil;
import com.drarobex.notes.commons.communication.MainUserChanged;
import com.drarobex.notes.commons.database.Data.AppInstallsRepository;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.LoginDetailsRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.Data.StudentRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.IncomingNoteEvent;
import com.drarobex.notes.commons.database.communication.NetworkConnectivityEvent;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ServerRequest;
import com.drarobex.notes.commons.database.model.Student;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.model.quiz.Quiz;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.database.utils.RequestObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.login.utils.PlayServicesUtils;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.DeviceDetailsUtils;

import com.drarobex.notes.commons.utils.LocalNotifcationutils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.AlarmEvent;
import com.drarobex.notes.communication.AppServerEvent;
import com.drarobex.notes.communication.AppUpGradeEvent;
import com.drarobex.notes.communication.FeedEvent;
import com.drarobex.notes.communication.GCMIntentServiceEvent;
import com.drarobex.notes.communication.LocationServiceResponseEvent;
import com.drarobex.notes.communication.LogOutEvent;
import com.drarobex.notes.communication.MediaDownloaderEvent;
import com.drarobex.notes.communication.MediaUploaderEvent;
import com.drarobex.notes.communication.NewMyNoteEvent;
import com.drarobex.notes.communication.NotificationCommunicationEvent;
import com.drarobex.notes.communication.ResponseEvent;
import com.drarobex.notes.communication.RetrievedNotesEvent;
import com.drarobex.notes.communication.SuccessEvent;
import com.drarobex.notes.communication.UpdateRequestEvent;
import com.drarobex.notes.communication.UserEngagementEvent;
import com.drarobex.notes.communication.WebSocketConnectionEvent;
import com.drarobex.notes.communication.WebSocketResponseEvent;
import com.drarobex.notes.community.events.CommunityEvent;
import com.drarobex.notes.localNotification.NewNoteNotifDeleteHandler;
import com.drarobex.notes.paymentgateway.PaymentActivity;
import com.drarobex.notes.ui.channel.ChannelActivity;
import com.drarobex.notes.ui.community.ViewQuestionActivity;
import com.drarobex.notes.ui.notelist.NoteListActivity;
import com.drarobex.notes.ui.notelist.grouplist.GroupListEvent;
import com.drarobex.notes.ui.profile.studentprofile.StudentProfileActivity;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.DailyPrefsUtils;
import com.drarobex.notes.utils.ImageUploaderUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.NotetypeUtils;
import com.drarobex.notes.utils.NotificationUtil;
import com.drarobex.notes.utils.UpdateAppUtils;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * Singleton that owns the websocket connection and an in-memory request queue keyed by request id,
 * partly mirrored in the ServerRequest table. It also holds the sync timestamps and raises the
 * notifications for incoming data. connectSocket, isConnectionOpen, processRequestQueue,
 * queueRequest, removeRequest, deleteScheduledNotes and updatePendingRequestTokens are
 * synchronized on the instance.
 */
public class UoloWebSocketClient implements ServerFetchRequest {
    private static final String logTag = "UoloWebSocketClient";

    /**
     * Shared by every notification method. Each one that finds its system notification channel
     * missing builds the channel here before registering it, so this field holds whichever channel
     * was created last, not the channel of the last notification shown.
     */
    public static NotificationChannel channel;

    /**
     * The single instance. getInstance creates it lazily, destroyInstance sets it back to null,
     * and reinitialize swaps in a new one while carrying the old queue across.
     */
    private static UoloWebSocketClient instance;
    /**
     * Context for preferences, services, intents, notifications and repositories; it is held for
     * the whole life of the singleton.
     */
    private Application application;
    /**
     * Looked up once in the constructor and used by every notify, cancel and channel-creation
     * call, except the one in onNotificationCommunication, which fetches its own.
     */
    private NotificationManager notificationManager;

    //fields to track the state of WebSocket Connection
    private WebSocketClient socketClient;
    /**
     * Set both when a connect attempt starts and when the socket opens. connectSocket refuses a
     * new attempt within 15 seconds of it, and testConnection counts that same window as a pass.
     */
    private Date lastConnectTime;
    /**
     * Both handlers post to the main looper. mainHandler runs the offline reconnect retry, the
     * delayed queue flushes after a close or error, delayed success events and service starts;
     * connectionHandler runs only the five-minute checkerTask.
     */
    private Handler mainHandler, connectionHandler;
    /**
     * reconnectRunnable is posted by connectSocket while the network is down. checkerTask reposts
     * itself so the connection is checked for as long as it stays posted.
     */
    private Runnable reconnectRunnable, checkerTask;

    //data
    private HashMap<String, RequestObject> requestQueue;
    /**
     * Incoming notes shown in the new-notes summary notification. saveNotes appends to it, and
     * onNotificationCommunication removes the notes of a viewed channel, so the summary lists
     * every note received since it was last cleared, not just the latest reply.
     */
    List<Note> pendingNotes;
    /**
     * Membership changes per channel id, recorded by saveGroupDetails and saveUpdatedGroups with
     * an Integer tag. Removed members use the id plus "r" as key, so they do not overwrite the
     * added members of the same channel. The field is not cleared in this class, so each event
     * that carries it holds every change seen so far.
     */
    HashMap<String, Pair<Set<String>, Integer>> channelChanges = new HashMap<>();
    /**
     * Composer UserObjects by user id. getComposerUserObject fills it and clearLocalData empties
     * it; avatars set on these objects stay cached with them.
     */
    private HashMap<String, UserObject> userObjectCache;
    private HashMap<String, Channel> channelCache;
    /**
     * Loaded from the user table using the id saved in the app_pref preferences. Many methods
     * reload it when null, and the request builders pass it to NoteUtils.getBaseRequest, so they
     * expect a logged-in user.
     */
    private User loggedInUser;

    //repository objects
    private NoteRepository noteRepository;
    private UserRepository userRepository;
    private ChannelRepository channelRepository;
    /**
     * Holds the persisted copies of queued requests. queueRequest writes them, removeRequest
     * deletes them, and the constructor reads them back to refill the queue.
     */
    private ServerRequestRepository serverRequestRepository;
    /**
     * Runs connectionCheckTask so that isConnectionOpen can give up on a blocked check after 10
     * seconds; a cached pool adds a new thread when earlier checks are still blocked.
     */
    ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Static, so both flags outlive destroyInstance. loginDetailsFetched starts true; the
     * constructor and onAppUpgradeEvent set it false, and while it is false sendRequest holds
     * every request. loginDetailsInProgress stops a second HTTPS fetch from starting while one is
     * still pending.
     */
    private static boolean loginDetailsFetched = true, loginDetailsInProgress;
    /**
     * The three sync times come from the syncts of the server replies and are also stored through
     * NoteUtils, so they survive restarts. The request builders read the stored value and fall
     * back to a window before now when none exists.
     */
    private String lastGroupSyncTs;
    private String lastSyncTs;
    private String lastUserSyncTs;
    /**
     * Retrofit interface for the calls made over HTTPS instead of the socket: login details,
     * logout, communities and templates. initApiClient builds it on first use.
     */
    private NotesAPI notesApi;

    /**
     * Edge length in pixels for avatar and letter-tile bitmaps in notifications; it falls back to
     * 48 px when the dimension resource cannot be read.
     */
    private int tileSize;
    private int tileColor;
    /**
     * Created on first use by createLetterTile and reused afterwards.
     */
    private LetterTileProvider letterTileProvider;

    /**
     * The last new-group notification built; only showNewGroupNotification writes or reads it.
     */
    private Notification groupNotification;

    /**
     * Switches loaded by loadNotificationPreferences. notifMainEnabled gates the new-notes,
     * discussion and engagement notifications; the sound and vibrate flags add those defaults;
     * fuzeNotifEnabled gates the engagement notifications and communityNotifEnabled the discussion
     * ones.
     */
    private boolean notifMainEnabled;
    private boolean notifSoundEnabled;
    private boolean notifVibrateEnabled;
    private boolean fuzeNotifEnabled;
    private boolean communityNotifEnabled;

    private SharedPreferences notifPrefs;
    /**
     * Read from LocalNotifcationutils; together with notifMainEnabled it decides whether the
     * new-notes summary is posted at all.
     */
    private boolean localNotifEnabled;

    /**
     * Mode used for the app_pref and notif_preferences files.
     */
    private int prefsMode = Context.MODE_PRIVATE;
    /**
     * Counted by reconnectRunnable each time a delayed retry runs.
     */
    private int reconnectAttempts = 0;
    /**
     * Starts at -1 so the first periodic notes call always passes; after that getLatestNotes skips
     * periodic calls made within 25 minutes of the last one.
     */
    private long lastPeriodicCallTime = -1;

    /**
     * Counts back-to-back ConcurrentModificationException retries in processRequestQueue. It is
     * reset after a complete pass or once the third retry has also failed.
     */
    int processRetryCount = 0;

    /**
     * Handles the communities sync started by requestCommunities over HTTPS. The reply saves the
     * community list and the lastsyncts for the next request; a failure is only logged, so the
     * stored sync time stays as it was.
     */
    Callback<JsonObject> communitiesCallback = new Callback<JsonObject>() {
        @Override
        public void success(JsonObject jsonObject, Response response) {
            handleResponse(jsonObject, response);
        }

        public void handleResponse(JsonObject jsonObject, Response response) {
            UoloLogger.info(logTag, jsonObject.toString());
            // Either key may be missing; each one is saved only when present, so a reply without
            // lastsyncts keeps the previous sync time while the communities are still replaced.
            if (jsonObject.has("communities"))
                CommunityUtils.saveCommunities(App.getInstance(),
                        jsonObject.get("communities").getAsJsonArray());
            if (jsonObject.has("lastsyncts"))
                CommunityUtils.setLastSyncCommunities(jsonObject.get("lastsyncts").getAsString(),
                        App.getInstance());
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.info(logTag, error.toString());
        }
    };

    /**
     * Same handling as communitiesCallback, for the templates sync started by requestTemplates:
     * the templates and their lastsyncts are saved when present and a failure is only logged.
     */
    Callback<JsonObject> templatesCallback = new Callback<JsonObject>() {
        @Override
        public void success(JsonObject jsonObject, Response response) {
            handleResponse(jsonObject, response);
        }

        public void handleResponse(JsonObject jsonObject, Response response) {
            UoloLogger.info(logTag, jsonObject.toString());
            if (jsonObject.has("templates"))
                CommunityUtils.saveTemplates(App.getInstance(),
                        jsonObject.get("templates").getAsJsonArray());
            if (jsonObject.has("lastsyncts"))
                CommunityUtils.setLastSyncTemplates(jsonObject.get("lastsyncts").getAsString(),
                        App.getInstance());
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.info(logTag, error.toString());
        }
    };

    //static methods

    public static UoloWebSocketClient getInstance(Application application) {
        // Double-checked creation. The unlocked test skips the lock once the instance exists; the
        // second test inside the lock stops two threads that both saw null from each building a
        // client, which would mean two queues, two checker tasks and two EventBus subscribers.
        if (instance == null) {
            synchronized (UoloWebSocketClient.class) {
                if (instance == null) {
                    instance = new UoloWebSocketClient(application);
                }
            }
        }
        return instance;
    }

    public static void destroyInstance() {
        if (instance != null) {
            // A discarded instance keeps no requests, checks and events, so its closing socket
            // resends nothing.
            instance.connectionHandler.removeCallbacks(instance.checkerTask);
            EventBus.getDefault().unregister(instance);
            instance.requestQueue.clear();
            instance.onDestroy();
        }
        // Set to null even when it already was, so the next getInstance always builds a fresh
        // client.
        instance = null;
    }

    public static void reinitialize(Application application) {
        // The old instance's reconnect retry is removed before the new instance is built. Its
        // queued requests move to the new instance, so those held only in memory are not lost;
        // the new connection sends them at once, as an answer on the old one may never come.
        List<RequestObject> heldRequests = instance != null ? new ArrayList<>(instance.requestQueue.values()) : new ArrayList<RequestObject>();
        destroyInstance();
        instance = getInstance(application);
        // Clearing the try time removes the 15-second gap processRequestQueue keeps per request.
        // fresh=false re-adds each one without writing the table again, and queueRequest's
        // duplicate rules still apply, so a one-per-kind request the new constructor already
        // restored from the table is not queued twice.
        for (RequestObject requestObject : heldRequests) {
            requestObject.setLastTryTime(null);
            instance.queueRequest(requestObject, false);
        }
    }

    /**
     * Run on the executor by isConnectionOpen. It returns whether the library reports the
     * connection open and maps any exception or AssertionError thrown by the check to false, so a
     * broken client reads as closed instead of crashing the caller.
     */
    Callable<Boolean> connectionCheckTask = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            if (socketClient == null) {
                return false;
            }
            else {
                UoloLogger.info(logTag, "checking websocket connection");
                try {
                    if (socketClient.getConnection().isOpen()) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                catch (AssertionError e) {
                    UoloLogger.errorWithThrowable(logTag, "AssertionError", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    return false;
                }
                catch (Exception e) {
                    UoloLogger.errorWithException(logTag, "Exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    return false;
                }
            }
        }
    };


    /**
     * Builds the queue, caches and repositories, restores persisted requests, prepares the
     * reconnect and checker tasks, loads the user and preferences, then starts the checker and
     * registers for EventBus events. Registration comes last, so no event can reach the instance
     * before the fields its handlers use are set.
     */
    private UoloWebSocketClient(Application application) {
        this.application = application;
        requestQueue = new HashMap<>();
        pendingNotes = new ArrayList<>();
        userObjectCache = new HashMap<>();
        channelCache = new HashMap<>();
        noteRepository = new NoteRepository(application);
        userRepository = new UserRepository(application);
        channelRepository = new ChannelRepository(application);
        serverRequestRepository = new ServerRequestRepository(application);
        mainHandler = new Handler(Looper.getMainLooper());

        boolean uploadAttachmentFlag = false, uploadMediaDownloadFlag = false, uploadQuizFlag = false;


        // A stored flag means login details must be fetched again. The static field starts true,
        // so without this step the restored queue would be sent before the details arrive.
        if (NoteUtils.getLoginDetailsFlag(application.getBaseContext())) {
            loginDetailsFetched = false;
        }

        // Rows of the three upload and download kinds are not queued here; each kind only sets a
        // flag, so its service is started once however many rows of that kind exist. Every other
        // row is requeued with fresh=false so it is not written to the table a second time.
        List<ServerRequest> questionList = serverRequestRepository.getAllRequests();
        if (questionList != null && !questionList.isEmpty()) {
            for (ServerRequest serverRequest : questionList) {
                if ("compose_note_attachment/v3.0".equals(serverRequest.request)) {
                    uploadAttachmentFlag = true;
                }
                else if (MediaDownloaderEvent.downloadTag.equals(serverRequest.request)) {
                    uploadMediaDownloadFlag = true;
                }
                else if ("quiz_submit_data/v3.0".equals(serverRequest.request)) {
                    uploadQuizFlag = true;
                }
                else if ("publish_on_fb".equals(serverRequest.request)) {
                    UoloLogger.error(logTag, "Facebook requests got in place");
                }
                else {
                    // A restored request keeps whatever RequestObject builds from the row, and it
                    // goes through the same duplicate rules as any other request.
                    RequestObject requestObject = new RequestObject(serverRequest);
                    queueRequest(requestObject, false);
                }
            }
        }
        // Each service is started 5 seconds later on the main looper, and a failure to start it is
        // caught and reported to Crashlytics rather than thrown out of the constructor.
        if (uploadAttachmentFlag) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent uploaderIntent = new Intent(application, MediaUploaderService.class);
                    try {
                        application.startService(uploaderIntent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }, 5000);
        }
        if (uploadMediaDownloadFlag) {
            try {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent mediaDownloaderIntent = new Intent(application, MediaDownloaderService.class);
                        try {
                            application.startService(mediaDownloaderIntent);
                        }
                        catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }, 5000);
            }
            catch (Exception ignored) {
            }
        }
        if (uploadQuizFlag) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent quizIntent = new Intent(application, QuizUploaderService.class);
                    try {
                        application.startService(quizIntent);
                    }
                    catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }, 5000);
        }
        // The fallback uses COMPLEX_UNIT_PX, so the 48 is taken as raw pixels and is not scaled by
        // screen density.
        try {
            tileSize = application.getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.note_object_tile_size);
        }
        catch (Exception e) {
            tileSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 48.0F, application.getResources().getDisplayMetrics());
        }

        // Posted by connectSocket while the network is unavailable. Each run calls connectSocket
        // again, which reposts this task while the network stays down, giving one retry every 30
        // seconds.
        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                reconnectAttempts++;
                connectSocket();
            }
        };

        connectionHandler = new Handler(Looper.getMainLooper());

        // Reposts itself before checking, so the 300000 ms (five-minute) cycle continues even if
        // the check or the connect throws. It runs on the main looper, where isConnectionOpen can
        // block for up to 10 seconds.
        checkerTask = new Runnable() {
            @Override
            public void run() {
                //once every 5 minutes, check and make a connection
                connectionHandler.postDelayed(this, 300000);
                UoloLogger.info(logTag, "checking connection in onCreate");
                boolean connected = (socketClient != null && isConnectionOpen());
                if (connected) {
                    UoloLogger.info(logTag, "websocket connection is working");
                } else {
                    UoloLogger.info(logTag, "websocket connection is not open. Trying to connect");
                    connectSocket();
                }
            }
        };


        // Sets the process-wide default for HttpsURLConnection to the platform default SSL socket
        // factory.
        setSslSocketFactory();
        notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Loaded before the login-details check below, because fetchLoginDetails builds its HTTPS
        // request from the user's id and token and is only called when a user exists.
        loadLoggedInUser();

        if (!loginDetailsFetched && loggedInUser != null) {
            fetchLoginDetails();
        }

        // Periodic jobs start only when a logged-in user id is stored; loginDetailsCallback also
        // starts them after a login-details fetch.
        if (NoteUtils.getLoggedInUserId(App.getInstance()) == null || NoteUtils.getLoggedInUserId(App.getInstance()).trim().equals("")) {
            UoloLogger.debug(logTag, "user not logged in...not starting periodic job utils...");
        } else {
            PeriodicJobsUtil.startPeriodicJobs(App.getInstance());
        }
        NotificationUtil.updateBadgeCount();
        loadNotificationPreferences();
        // post runs the first check on a later main-loop turn, so the first connect attempt is
        // made soon after construction rather than five minutes later.
        connectionHandler.post(checkerTask);
        EventBus.getDefault().register(this);
    }


    /**
     * Stops the pending offline retry and closes the socket. checkerTask is left posted, so a
     * caller that discards the instance must also remove it, as destroyInstance does.
     */
    private void onDestroy() {
        UoloLogger.error(logTag, "onDestroy called");
        mainHandler.removeCallbacks(reconnectRunnable);
        if (socketClient != null)
            socketClient.close();
    }

    private boolean loadLoggedInUser() {
        // Reads the user id saved under logged_in_user and loads that row. It returns whether a
        // user is now set; with no saved id the current loggedInUser is left untouched, and a
        // saved id without a row sets it to null.
        final SharedPreferences sharedPref = application.getSharedPreferences("app_pref", prefsMode);
        String userId = sharedPref.getString("logged_in_user", null);
        if (userId != null) {
            loggedInUser = userRepository.getUserById(userId);
            // A null individual_channels is made empty so later code can append "," plus an id and
            // call indexOf or split on it without a null check.
            if (loggedInUser != null && loggedInUser.individual_channels == null) {
                loggedInUser.individual_channels = "";
            }
            return loggedInUser != null;
        }
        else {
            return false;
        }
    }

    private void clearLocalSession() {
        // Used after a logout call or a refused login: it posts CommunityEvent(0), wipes app data
        // through AppNoteUtils and then clears the in-memory state. An exception is reported and
        // swallowed, so any later steps in the try are skipped.
        try {
            EventBus.getDefault().post(new CommunityEvent(0));
            AppNoteUtils.clearAllData(application);
            clearLocalData();
        }
        catch (Exception e) {
            UoloLogger.info(logTag, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void clearLocalData() {
        // Order: a LogOutEvent first, then the in-memory queue and caches, the user, the stored
        // notes sync time and periodic sync, every shown notification, and last the FCM id, whose
        // background task also closes the socket. Persisted ServerRequest rows are not deleted by
        // this method.
        UoloLogger.info(logTag, "clread data");
        EventBus.getDefault().post(new LogOutEvent());
        requestQueue.clear();
        pendingNotes.clear();
        userObjectCache.clear();
        channelCache.clear();
        loggedInUser = null;
        lastSyncTs = null;
        NoteUtils.setLastTimeSyncFlag(App.getInstance(), null);
        PeriodicJobsUtil.removePeriodicSync(App.getInstance());
        notificationManager.cancelAll();
        UoloLogger.info(logTag, "Deleting Welcome Images");
        logoutGcm();
    }

    private void logoutGcm() {
        unregisterFromGcm();
    }

    private void unregisterFromGcm() {
        // Deleting the Firebase instance id blocks on the network, so it runs on an AsyncTask.
        // onDestroy then runs on that background thread whether or not the delete succeeded.
        new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... params) {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    UoloLogger.info(logTag, "unregistered from GCM successfully");
                } catch (Exception e) {
                    UoloLogger.info(logTag, "gcm unregistration failed " + e.toString());
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, DeviceDetailsUtils.getDeviceId(App.getInstance())).toString()));
                }
                onDestroy();
                UoloLogger.info(logTag, "GCM Unregister complete. Logout complete");
                return null;
            }
        }.execute(null, null, null);
    }

    private void reloadGroupsOnce() {
        // Runs once per install. The flag defaults to true, so the first socket open requests self
        // data, groups and users and stores false; commit writes synchronously, so the flag is
        // saved before those requests go out and later opens skip them.
        SharedPreferences sharedPref = application.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        if (sharedPref.getBoolean("reload_groups_0_1_76_1", true)) {
            editor.putBoolean("reload_groups_0_1_76_1", false);
            editor.commit();
            getSelfDataFromServer();
            requestMyGroups();
            getUpdatedUsers();
        }
    }

    private synchronized boolean isConnectionOpen() {
        // Submits connectionCheckTask and waits for its answer. A timeout, interrupt, execution
        // failure or any other throwable reads as closed, and the finally block cancels the future
        // so a check that is still blocked gets an interrupt.
        if (socketClient != null) {
            try {
                //the check runs on the executor so that a hanging socket cannot block for more than 10 seconds
                UoloLogger.info(logTag, "checking connection with executors");
                Future<Boolean> future = executor.submit(connectionCheckTask);
                try {
                    UoloLogger.info(logTag, "calling future with timeout");
                    return future.get(10, TimeUnit.SECONDS);
                }
                catch (TimeoutException e) {
                    UoloLogger.errorWithException(logTag, "TimeoutException", e);
                    return false;
                }
                catch (InterruptedException e) {
                    UoloLogger.errorWithException(logTag, "InterruptedException", e);
                    return false;
                }
                catch (ExecutionException e) {
                    UoloLogger.errorWithException(logTag, "ExecutionException", e);
                    return false;
                }
                catch (AssertionError e) {
                    UoloLogger.errorWithThrowable(logTag, "AssertionError", e);
                    return false;
                }
                catch (Exception e) {
                    UoloLogger.errorWithException(logTag, "Exception", e);
                    return false;
                }
                finally {
                    UoloLogger.info(logTag, "cancelling future");
                    future.cancel(true);
                }
            }
            catch (Exception e) {
                UoloLogger.errorWithException(logTag, "connection open exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
        }
        return false;


    }

    private synchronized void connectSocket() {
        // Gate order: an open socket only reposts status 0; an attempt within the last 15 seconds
        // returns; no network schedules reconnectRunnable in 30 seconds. Only then is the old
        // client dropped and a new one built. Example: onClose at t=0 posts a queue flush at t=15
        // s; its sendRequest calls this method, and the 15-second gap since the last stamp lets
        // the attempt through.
        UoloLogger.info(logTag, "check for connection");
        boolean connected = (socketClient != null && isConnectionOpen());
        if (connected) {
            UoloLogger.error(logTag, "connection is open or connecting. return");
            EventBus.getDefault().post(new WebSocketConnectionEvent(0));
            return;
        }
        // lastConnectTime is stamped both when an attempt starts and when the socket opens, so
        // this also blocks a second attempt while a handshake is still in progress.
        if (lastConnectTime != null && (new Date().getTime() - lastConnectTime.getTime() < 15000)) {
            UoloLogger.error(logTag, "just tried to connect at : " + lastConnectTime.getTime());
            return;
        }
        // The pending retry is removed before a new one is posted, so repeated offline calls leave
        // a single retry instead of a growing pile of them.
        if (!NetworkUtils.isNetworkAvailable(application, false)) {
            UoloLogger.error(logTag, "Network in unavailable");
            //queue connection
            mainHandler.removeCallbacks(reconnectRunnable);
            //run after 30 seconds
            mainHandler.postDelayed(reconnectRunnable, 30000);
            return;
        }
        URI uri;
        try {
            uri = new URI("wss://app.notesapp.example:443/wss2/");
            UoloLogger.info(logTag, "uri : " + uri.toString());
        } catch (URISyntaxException e) {
            UoloLogger.errorWithException(logTag, "URISyntaxException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            return;
        }
        if (socketClient != null) {
            //if connection already exists, we should destroy it
            UoloLogger.info(logTag, "checking connection in createConnection");
            // The old client is closed only when it still reports open; a dead one is just
            // dropped. Closing it fires its onClose, which posts another queue flush 15 seconds
            // later.
            if(isConnectionOpen()) {
                try {
                    socketClient.close();
                }
                catch (AssertionError e) {
                    UoloLogger.errorWithThrowable(logTag, "AssertionError", e);
                }
                catch (Exception e) {
                    UoloLogger.errorWithException(logTag, "Exception", e);
                }
            }
            socketClient = null;
        }
        Log.e("Connect to Socket", uri.toString());
        // The library delivers these callbacks on its own thread, not the main looper, so the
        // queue methods they call rely on the instance lock.
        socketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                UoloLogger.info(logTag, "socket opened : " + serverHandshake.getHttpStatusMessage());
                // A successful open restarts the 15-second window, posts a sticky connected
                // status, sends the one-time reload requests and then flushes the queue, so
                // anything held while offline goes out now.
                lastConnectTime = new Date();
                EventBus.getDefault().postSticky(new WebSocketConnectionEvent(1));
                reloadGroupsOnce();
                processRequestQueue();
            }

            @Override
            public void onMessage(String message) {
                // Every message also reposts the sticky connected status, so a subscriber that
                // registers later still sees the socket as up.
                EventBus.getDefault().postSticky(new WebSocketConnectionEvent(1));
                Log.e("ON Success", message.toString());
                UoloLogger.info(logTag, "got data: " + message);
                handleServerMessage(message);
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                // Posts a sticky status of -1, then flushes the queue after 15 seconds. That flush
                // calls sendRequest, which starts a reconnect for the first request it tries; with
                // an empty queue nothing reconnects until the next five-minute check.
                UoloLogger.error(logTag, "onClose: reason: " + s + " code: " + String.valueOf(i) + " remote:" + String.valueOf(b));
                EventBus.getDefault().postSticky(new WebSocketConnectionEvent(-1));
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processRequestQueue();
                    }
                }, 15000);
            }

            @Override
            public void onError(Exception e) {
                // Same recovery path as onClose: sticky status -1 and a delayed queue flush that
                // reconnects when anything is queued.
                UoloLogger.errorWithException(logTag, "onError", e);
                EventBus.getDefault().postSticky(new WebSocketConnectionEvent(-1));
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processRequestQueue();
                    }
                }, 15000);
            }
        };
        lastConnectTime = new Date();

        try {
            // The SSL socket comes from the platform default factory. From Android N on, the
            // endpoint identification algorithm "HTTPS" makes the handshake check that the server
            // certificate matches the host name.
            SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParameters);
            }
            socketClient.setSocket(sslSocket);
            // connect does not block: it starts the library's connection thread and returns, and
            // success or failure arrives later in onOpen, onError or onClose.
            socketClient.connect();
            UoloLogger.info(logTag, "initiating websocket connection");
        }
        catch (Exception e) {
            UoloLogger.errorWithException(logTag, "exception in websocket connect", e);
        }
        catch (AssertionError e) {
            UoloLogger.errorWithThrowable(logTag, "Assertion error", e);
        }
    }

    private synchronized void processRequestQueue() {
        // Tries every queued request whose last try is at least 15 seconds old; sendRequest either
        // sends it or, when the socket or login details are missing, starts the step that is
        // missing. A ConcurrentModificationException restarts the pass, up to three more times, so
        // at most four passes run back to back.
        try {
            UoloLogger.info(logTag, "process request queue of size: " + String.valueOf(requestQueue.size()));
            // Offline calls return before touching the queue, so they do not stamp a try time and
            // no request's 15-second gap starts.
            if (!NetworkUtils.isNetworkAvailable(application, true)) {
                UoloLogger.error(logTag, "network is unavailable. don't process the queue");
                return;
            }
            Set<Map.Entry<String, RequestObject>> set = requestQueue.entrySet();
            for (Map.Entry<String, RequestObject> pair : set) {
                RequestObject object = pair.getValue();
                UoloLogger.info(logTag, "request data: " + object.getMessage());
                //send once in 15 seconds for each request object
                if (object.getLastTryTime() != null && new Date().getTime() - object.getLastTryTime().getTime() < 15000) {
                    UoloLogger.info(logTag, "skip this");
                    continue;
                }
                // Errors from one request are swallowed so the rest of the queue is still tried in
                // the same pass.
                try {
                    sendRequest(object, true);
                }
                catch (Exception e) {

                }
            }


            // A pass that gets here finished without a concurrent change, so the retry counter
            // starts over.
            processRetryCount = 0;
        }
        catch (ConcurrentModificationException e) {
            UoloLogger.info(logTag, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            processRetryCount++;
            if (processRetryCount <= 3) {
                processRequestQueue();
            }
            else {
                processRetryCount = 0;
            }
        }
        catch (Exception e) {
            UoloLogger.info(logTag, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void dequeueRequest(String data) {
        // Entry for request-event code 4. The message must be JSON with a requestid, because
        // removeRequest parses it exactly like a server reply.
        Log.e("dequeueRequest", "5");
        removeRequest(data);
    }

    private synchronized void removeRequest(String data) {
        // Takes a server reply, or any JSON holding a requestid, and removes that id from the
        // in-memory queue and, only if it was found there, from the ServerRequest table. An id
        // that is not queued only logs "request not found", so removing the same reply twice
        // changes nothing.
        UoloLogger.info(logTag, "dequeue request :" + data);
        String requestId;
        try {
            JSONObject object = new JSONObject(data);
            requestId = object.getString("requestid");
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, data).toString()));
            return;
        }
        RequestObject object = requestQueue.remove(requestId);
        if (object != null) {
            UoloLogger.info(logTag, "dequeued " + object.getMessage());
            UoloLogger.info(logTag, "remove from db");
            if (object.getRequest().equals("edit_user/v3.0")) {
                //show success
                EventBus.getDefault().post(new SuccessEvent(1));
            }
            // The row is looked up before deleting, so requests that were never written to the
            // table, such as notes and usersdetail, skip the delete.
            ServerRequest serverRequest = serverRequestRepository.getRequestById(requestId);
            if (serverRequest != null) {
                int rows = serverRequestRepository.deleteRequestById(requestId);
                UoloLogger.info(logTag, " affected rows: " + String.valueOf(rows));
            }
        }
        else {
            UoloLogger.info(logTag, "request not found");
        }
        UoloLogger.info(logTag, "finish dequeue");
    }

    private synchronized boolean queueRequest(RequestObject requestObject, boolean fresh) {
        // Two stages. With fresh=true, some request kinds are first written to the ServerRequest
        // table so they survive a restart; rows restored later come back with fresh=false and are
        // not written again. Then the duplicate rules decide whether the in-memory queue takes it.
        // It returns false only when the request is refused as a duplicate, and the table write
        // has already happened by then.
        UoloLogger.info(logTag, "queue size: " + String.valueOf(requestQueue.size()));
        UoloLogger.info(logTag, "queueing: " + requestObject.getRequestId());
        if (fresh) {
            //if it's compose note request, add it to db
            if (requestObject.getRequest().equals("compose_note/v3.0") || requestObject.getRequest().equals("update_notes/v3.1")) {
                //check if note exists in db
                boolean exists = serverRequestRepository.existsById(requestObject.getRequestId());
                // compose_note and update_notes rows are keyed by their own request id, so there
                // is one row per request and queueing the same request object again writes nothing
                // new.
                if (!exists) {
                    serverRequestRepository.insertRequest(new ServerRequest(requestObject));
                    UoloLogger.info(logTag, "note stored in db " + requestObject.getRequest());
                }
                else {
                    UoloLogger.info(logTag, "request already exists " + requestObject.getRequest());
                }
            }
            else if (requestObject.getRequest().equals("refresh_me/v3.0") ||
                    requestObject.getRequest().equals("get_updated_groups/v3.0") || requestObject.getRequest().equals("get_updated_users/v3.0") || requestObject.getRequest().equals("mygroups/v3.0")) {
                //check if request of this type exists in db
                boolean exists = serverRequestRepository.existsByRequest(requestObject.getRequest());
                // These sync kinds keep at most one row per kind, in line with the in-memory rule
                // below that queues at most one of each.
                if (!exists) {
                    serverRequestRepository.insertRequest(new ServerRequest(requestObject));
                    UoloLogger.info(logTag, "Daily prefs call is stored in db " + requestObject.getRequest());
                }
                else {
                    UoloLogger.info(logTag, "request already exists " + requestObject.getRequest());
                }
            }
            else if (requestObject.getRequest().equals("updatedevicedetail/v3.0") || requestObject.getRequest().equals("edit_user/v3.0")) {
                //delete old request of this type and add new one
                serverRequestRepository.deleteByRequest(requestObject.getRequest());
                // Device-detail and edit_user rows are replaced: the old row of that kind is
                // deleted first, so only the newest one survives a restart.
                serverRequestRepository.insertRequest(new ServerRequest(requestObject));
            }
            else if (requestObject.getRequest().equals("event/v3.0")) {
                // Every event/v3.0 request gets its own row, with no duplicate check in the table
                // or in the queue.
                serverRequestRepository.insertRequest(new ServerRequest(requestObject));
            }
            else {
                // Any other kind lives only in memory and is lost if the process ends before its
                // reply arrives.
                UoloLogger.info(logTag, "we will not store other request in db " + requestObject.getRequest());
            }
        }
        // duplicate means the new request is refused; gcmDataKey names a queued request that the
        // new one replaces instead.
        boolean duplicate = false;
        String gcmDataKey = null;
        //skip requests already queued; device and user updates replace the queued one
        reqfor:
        for (int i = 0; i < requestQueue.entrySet().size(); i++) {
            try {
                // Reads the i-th key from a fresh array copy on each pass. The refused kinds keep
                // at most one queued entry each, and for device details and edit_user the loop
                // stops at the queued one so it can be replaced below.
                RequestObject qObject = requestQueue.get(requestQueue.keySet().toArray()[i]);
                if (qObject.getRequest().equals("notes/v3.2") && requestObject.getRequest().equals("notes/v3.2")) {
                    UoloLogger.info(logTag, "notes request exists. Don't add");
                    duplicate = true;
                    break reqfor;
                }
                else if (qObject.getRequest().equals("refresh_me/v3.0") && requestObject.getRequest().equals("refresh_me/v3.0")) {
                    UoloLogger.info(logTag, "refresh_me request exists. Don't add");
                    duplicate = true;
                    break reqfor;
                }
                else if (qObject.getRequest().equals("get_updated_groups/v3.0") && requestObject.getRequest().equals("get_updated_groups/v3.0")) {
                    UoloLogger.info(logTag, "REQUEST_GET_UPDATED_GROUPS request exists. Don't add");
                    duplicate = true;
                    break reqfor;
                }
                else if (qObject.getRequest().equals("get_updated_users/v3.0") && requestObject.getRequest().equals("get_updated_users/v3.0")) {
                    UoloLogger.info(logTag, "REQUEST_GET_UPDATED_USERS request exists. Don't add");
                    duplicate = true;
                    break reqfor;
                }
                else if (qObject.getRequest().equals("mygroups/v3.0") && requestObject.getRequest().equals("mygroups/v3.0")) {
                    UoloLogger.info(logTag, "JSON_MY_GROUPS request exists. Don't add");
                    duplicate = true;
                    break reqfor;
                }
                else if (qObject.getRequest().equals("updatedevicedetail/v3.0") && requestObject.getRequest().equals("updatedevicedetail/v3.0")) {
                    // The new request is kept and the queued one of the same kind is dropped
                    // below, so only the latest device details or profile edit is sent.
                    gcmDataKey = qObject.getRequestId();
                    break reqfor;
                }
                else if (qObject.getRequest().equals("edit_user/v3.0") && requestObject.getRequest().equals("edit_user/v3.0")) {
                    gcmDataKey = qObject.getRequestId();
                    break reqfor;
                }
                else if (qObject.getRequest().equals("new_token/v3.0") && requestObject.getRequest().equals("new_token/v3.0")) {
                    UoloLogger.info(logTag, "REQUEST_NEW_TOKEN request exists. Don't add");
                    duplicate = true;
                    break reqfor;
                }
                else {
                    UoloLogger.info(logTag, "new request " + requestObject.getRequest());
                }
            }
            catch (Exception e) {
                UoloLogger.info(logTag, e.toString());
            }
        }
        if (duplicate) {
            return false;
        }
        else {
            // Example: device details queued under id A, then new device details with id B: A is
            // removed and B is put, so the queue size stays the same.
            if (gcmDataKey != null) {
                requestQueue.remove(gcmDataKey);
                UoloLogger.info(logTag, "update devices details removed from queue");
            }
            // Stored by request id, so a request whose id is already queued replaces the earlier
            // copy.
            requestQueue.put(requestObject.getRequestId(), requestObject);
            UoloLogger.info(logTag, "queue size: " + String.valueOf(requestQueue.size()));
            return true;
        }
    }

    private void sendRequest(RequestObject object, boolean alreadyQueued) {
        // alreadyQueued=false routes the request through queueRequest first and gives up on a
        // refused duplicate. alreadyQueued=true only tries to send, so a request that was never
        // queued is neither kept nor retried if the socket is down.
        if (!alreadyQueued) {
            boolean queued = queueRequest(object, true);
            if (!queued) {
                UoloLogger.info(logTag, "request not added");
                return;
            }
        }
        UoloLogger.info(logTag, "checking connection && loginDetails in sendData");
        // Sending needs both an open socket and fetched login details. Otherwise the request stays
        // queued, the missing step is started, and a later processRequestQueue sends it.
        boolean connected = (socketClient != null && isConnectionOpen());
        if (connected && loginDetailsFetched) {
            UoloLogger.info(logTag, "Login Details are fetched");
            // The try time is stamped before sending, so processRequestQueue waits 15 seconds
            // before trying again even when the send throws.
            object.setLastTryTime(new Date());
            UoloLogger.info(logTag, "sending to server " + object.getMessage());
            try {

                // Login parameters are added by NoteUtils when missing. A message that still has
                // no login_id is not sent; it stays queued and is tried again on later passes.
                String objectData = NoteUtils.putLoginParametersIfNotPresent(application.getBaseContext(), object.getMessage());
                UoloLogger.info("sending from .send() ", objectData);
                if (new JSONObject(objectData).has("login_id")) {
                    if (new JSONObject(objectData).has("request")) {
                        // Only the request name goes into the analytics bundle, not the message
                        // body.
                        Bundle params = new Bundle();
                        params.putString("request_type", new JSONObject(objectData).getString("request"));
                        FirebaseAnalyticsHelper
                                .getInstance(App.getInstance())
                                .logEvent("SOCKET_EVENT", params);
                    }
                    socketClient.send(objectData);
                }
                else {
                    UoloLogger.info(logTag, "LOGIN_ID not found. Hence request not sent to server..");
                }
            }

            catch (AssertionError e) {
                // A send that throws drops the client reference and reconnects; the request stays
                // queued with its new try time and is sent again after the socket reopens.
                socketClient = null;
                connectSocket();

            }
            catch (Exception e) {
                UoloLogger.errorWithException(logTag, "Exception", e);
                UoloLogger.error(logTag, new Gson().toJson(object).toString());
                socketClient = null;
                connectSocket();
            }
        }
        else {
            // Login details come first: while they are missing, no connect is attempted from here
            // and the request waits in the queue until loginDetailsCallback flushes it.
            if (!loginDetailsFetched) {
                fetchLoginDetails();
                UoloLogger.info(logTag, "Login Details are not fetched yet");
                return;
            }
            connectSocket();
            UoloLogger.error(logTag, "websocket is null");
        }
    }


    private void handleServerMessage(String data) {
        // A reply must carry request and success or it is ignored and its request stays queued.
        // success 0 is handled by response_code and returns before the normal dispatch; any other
        // value runs the dispatch by request name and then removes the reply's request from the
        // queue.
        UoloLogger.info(logTag, "data received: " + data);
        JSONObject object;
        String request;
        try {
            object = new JSONObject(data);
            if (!object.has("request")) {
                return;
            }
            if (!object.has("success")) {
                return;
            }
            int success = object.getInt("success");
            if (success == 0) {
                UoloLogger.error(logTag, "success is 0");
                // Without response_code the failed request is not removed, so it is sent again on
                // later passes.
                if (!object.has("response_code")) {
                    UoloLogger.error(logTag, "response code is not present");
                    return;
                }
                int response_code = object.getInt("response_code");
                // The token has expired. The request is kept queued: handleNewToken rewrites its
                // token and flushes the queue once a new token arrives. This also returns before
                // the new_token and join_group checks below, except for a refused new_token
                // itself, which goes on to the forced logout.
                if (response_code == NoteUtils.RESPONSE_TOKEN_EXPIRED && !object.getString("request").equals("new_token/v3.0")) {
                    UoloLogger.error(logTag, "token has expired. Get new token");
                    // Refused moments ago: it goes out with the new token as soon as that
                    // arrives, not 15 seconds after this try.
                    RequestObject refused = requestQueue.get(object.optString("requestid"));
                    if (refused != null) {
                        refused.setLastTryTime(null);
                    }
                    AppNoteUtils.requestNewToken(loggedInUser);
                    return;
                }
                else if (response_code == 512) {
                    Log.e("dequeueRequest", "6");
                    removeRequest(data);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new SuccessEvent(3));
                        }
                    }, 500);
                }
                else if (response_code == NoteUtils.INCORRECT_DATA || response_code == NoteUtils.WRONG_REQUEST) {
                    // The note whose id equals the request id is marked failed with the server's
                    // errmsg, or an empty message when there is none, the stored row is added to
                    // the crash report, and the request is removed whether or not those steps
                    // succeeded.
                    UoloLogger.info(logTag, "wrong request s cenario");
                    String requestId = object.getString("requestid");
                    try {
                        String message = "";
                        if (object.has("errmsg")) {
                            message = object.getString("errmsg");
                        }
                        NoteUtils.markNoteAsFailed(noteRepository, requestId, message);
                        ServerRequest serverRequest = serverRequestRepository.getRequestById(requestId);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), new Exception("WRONG_REQUEST || INCORRECT_DATA"), data + new Gson().toJson(serverRequest).toString()).toString()));
                    }
                    catch (Exception e) {
                        UoloLogger.errorWithException(logTag, "exception", e);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, data).toString()));
                    }
                    Log.e("dequeueRequest", "7");
                    removeRequest(data);
                }
                else if (response_code == NoteUtils.RESPONSE_DUPLICATE_REQUEST) {
                    // A duplicate compose is answered by sending a duplicate_note request built
                    // from the stored note. The original request is removed only when that new
                    // request was built; when the note is missing or the message is empty, the
                    // original stays queued.
                    try {
                        String requestId = object.getString("requestid");
                        UoloLogger.error(logTag, "duplicate request");
                        UoloLogger.info(logTag, "test note data: " + data);
                        new JSONObject(data);
                        UoloLogger.info(logTag, "test note request id: " + requestId);
                        UoloLogger.info(logTag, "duplicate test note request id: " + requestId);
                        Note note = noteRepository.getNoteById(requestId);
                        if (note != null) {
                            User composer = userRepository.getUserById(note.composer_id);
                            UoloLogger.info(logTag, requestId);
                            String message = AppNoteUtils.buildDuplicateNoteRequest(composer, note, requestId);
                            UoloLogger.info(logTag, message);
                            if (message != null && !message.isEmpty()) {
                                // Code 2 goes through sendRequest and queueRequest, so the
                                // duplicate_note request is itself queued until its own reply
                                // arrives.
                                WebSocketRequestEvent requestEvent = new WebSocketRequestEvent(2, message);
                                onWebSocketRequest(requestEvent);
                                UoloLogger.info(logTag, message);
                                Log.e("dequeueRequest", "8");
                                removeRequest(data);
                            }
                        }
                    }
                    catch (Exception e) {
                        UoloLogger.info(logTag, "duplicate " + e.toString());
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), new Exception("nothing to worry " + e.toString() + " " + data), null).toString()));
                    }
                }
                else {
                    try {
                        // Any other code retries the note whose id equals the request id. A retry
                        // deletes the note, gives it a new time-based id and counts it; past the
                        // limit the note is kept and reported as failed. Example: retry_count 0
                        // resends with 1; counts 1, 2 and 3 resend with 2, 3 and 4; a failure at 4
                        // stops.
                        String requestId;
                        requestId = object.getString("requestid");
                        UoloLogger.info(logTag, "Inside " + response_code);
                        UoloLogger.info(logTag, "test noste request id: " + requestId);
                        boolean retry = false;
                        if (noteRepository.getNoteById(requestId) != null) {
                            Note note = noteRepository.getNoteById(requestId);
                            if (note.retry_count <= 3) {
                                UoloLogger.info(logTag, "No of Retry: " + note.retry_count + " " + note.message);
                                noteRepository.deleteNote(note);
                                // The new id gives the resent compose a different request id from
                                // the failed one, so the queue and the server treat it as a new
                                // request.
                                note.local_id = String.valueOf(new Date().getTime());
                                note.id = note.local_id;
                                note.retry_count++;
                                if (object.has("errmsg")) {
                                    note.errormessage = object.getString("errmsg");
                                }
                                // 611 is not resent: the note gets retry_count 4, one above the
                                // limit, and is reported as a failed retry straight away.
                                if (response_code != 611) {
                                    noteRepository.insertNote(note);
                                    // Only note types 1, 2 and 4 are rebuilt as compose_note here;
                                    // other types are stored under the new id, but no resend is
                                    // started from this method.
                                    switch (note.note_type) {
                                        case 1:
                                        case 2:
                                        case 4:
                                            User composer = userRepository.getUserById(note.composer_id);
                                            JSONObject body;
                                            try {
                                                body = NoteUtils.getBaseRequest(composer, note, application.getBaseContext());
                                                body.put("request", "compose_note/v3.0");
                                                body.put("version", "3.0");
                                                body.put("composer_id", note.composer_id);
                                                body.put("note", NoteUtils.getNoteRequestData(note));
                                            }
                                            catch (JSONException e) {
                                                UoloLogger.errorWithException(logTag, "JSONException", e);
                                                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                                return;
                                            }
                                            WebSocketRequestEvent requestEvent = new WebSocketRequestEvent(2, body.toString());
                                            onWebSocketRequest(requestEvent);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                else {
                                    retry = true;
                                    note.retry_count = 4;
                                    noteRepository.insertNote(note);
                                    EventBus.getDefault().post(new NewMyNoteEvent(note, retry, UoloWebSocketClient.class.getSimpleName()));
                                }
                            }
                            else {
                                // A note past the limit was not deleted in this branch, so it is
                                // written back as it is and posted with retry=true.
                                noteRepository.insertNote(note);
                                retry = true;
                                EventBus.getDefault().post(new NewMyNoteEvent(note, retry, UoloWebSocketClient.class.getSimpleName()));
                            }
                        }
                        // The failed request is removed in every case that gets here, including
                        // when no note matches the request id.
                        Log.e("dequeueRequest", "1");
                        removeRequest(data);
                    }
                    catch (Exception e) {
                        UoloLogger.info(logTag, "duplicate " + e.toString());
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), new Exception(e.toString() + " " +data), null).toString()));
                    }
                }
                try {
                    // Runs after every success-0 branch except token expiry. A refused new_token
                    // means the session cannot be renewed, so the user is logged out on the server
                    // and then locally; a refused join_group is forwarded as event 44 and removed.
                    request = object.getString("request");
                    UoloLogger.info(logTag, "check for request: " + request);
                    if (request.equals("new_token/v3.0")) {
                        UoloLogger.error(logTag, "failed to get new token. Force Log out");
                        NoteUtils.sendEventHit("Logout", "Logout", "Server Logout", "Server Force Logout", App.getInstance());
                        requestServerLogout();
                    }
                    else if (request.equals("join_group/v3.0")) {
                        EventBus.getDefault().post(new WebSocketResponseEvent(44, object.toString()));
                        Log.e("dequeueRequest", "2");
                        removeRequest(object.toString());
                    }
                }
                catch (JSONException e) {
                    UoloLogger.errorWithException(logTag, "JSONException", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, data).toString()));
                }
                return;
            }
            // Dispatch by request name. Most handlers get a separate JSONObject parsed from the
            // same text, so changes they make to it do not reach object.
            request = object.getString("request");
            if (request.equals("compose_note/v3.0")) {
                saveMyNotes(new JSONObject(object.toString()));
            }
            else if (request.equals("notes/v3.2")) {
                saveNotes(new JSONObject(object.toString()));
            }
            else if (request.equals("join_group/v3.0")) {
                EventBus.getDefault().post(new WebSocketResponseEvent(44, data));
            }
            else if (request.equals("updatedevicedetail/v3.0") || request.equals("updatedeviceid")) {
                // Saves the in-memory user, whose gcm fields registerGcmId changed before the
                // device details were sent.
                userRepository.updateUser(loggedInUser);
                EventBus.getDefault().post(new WebSocketResponseEvent(2, data));
            }
            else if (request.equals("update_notes/v3.1") || request.equals("update_note")) {
                UoloLogger.info(logTag, "update note event");
                UoloLogger.info(logTag, "response: " + object.toString());
                handleUpdateNotesResponse(new JSONObject(object.toString()));
            }
            else if (request.equals("retrieve_notes")) {
                UoloLogger.info(logTag, "data: " + object.toString());
                handleRetrievedNotes(new JSONObject(object.toString()));
            }
            else if (request.equals("leave_group/v3.0")) {
                EventBus.getDefault().post(new ResponseEvent(1, object.toString()));
                UoloLogger.info(logTag, "leave group event posted");
            }
            else if (request.equals("group_details/v3.0")) {
                saveGroupDetails(new JSONObject(object.toString()));
                UoloLogger.info(logTag, "update group details");
            }
            else if (request.equals("usersdetail/v3.0")) {
                saveUsersDetail(new JSONObject(object.toString()));
                UoloLogger.info(logTag, "save users data");
            }
            else if (request.equals("mygroups/v3.0")) {
                saveMyGroups(new JSONObject(object.toString()));
            }
            else if (request.equals("notes_stat/v3.0")) {
                EventBus.getDefault().post(new WebSocketResponseEvent(43, object.toString()));
            }
            else if (request.equals("create_group/v3.0")) {
                EventBus.getDefault().post(new WebSocketResponseEvent(45, object.toString()));
            }
            else if (request.equals("new_token/v3.0")) {
                UoloLogger.info(logTag, "new token received");
                handleNewToken(new JSONObject(object.toString()));
            }
            else if (request.equals("edit_profileinfo")) {
                UoloLogger.info(logTag, "profile updated");
                EventBus.getDefault().post(new WebSocketResponseEvent(49, object.toString()));
            }
            //new location sharing changes
            else if (request.equals("share_location")) {
                UoloLogger.info(logTag, "location shared");
                EventBus.getDefault().post(new LocationServiceResponseEvent(2));
            }
            else if (request.equals("make_admin/v3.0")) {
                UoloLogger.info(logTag, "make admin response");
                EventBus.getDefault().post(new ResponseEvent(3, object.toString()));
            }
            else if (request.equals("refresh_me/v3.0")) {
                UoloLogger.info(logTag, "refresh_me");
                updateSelfData(new JSONObject(object.toString()));
            }
            else if (request.equals("get_updated_groups/v3.0")) {
                UoloLogger.info(logTag, "get updated groups");
                saveUpdatedGroups(new JSONObject(object.toString()));
            }
            else if (request.equals("get_updated_users/v3.0")) {
                UoloLogger.info(logTag, "get updated users");
                saveUpdatedUsers(new JSONObject(object.toString()));
            }
            else if (request.equals("duplicate_note/v3.0")) {
                UoloLogger.info(logTag, "get Duplicate Notes " + object.toString());
                saveDuplicateNotes(new JSONObject(object.toString()));
            }
            else if (request.equals("appinstalls/v3.0")) {
                UoloLogger.info(logTag, "App installs data " + object.toString());
                // An appinstalls reply empties the installs table; the content of the reply is not
                // read.
                AppInstallsRepository installsRepository = new AppInstallsRepository(App.getInstance());
                installsRepository.clearTable();
            }
            else if (request.equals("delete_scheduled_notes/v3.0")) {
                // deleteScheduledNotes removes the request from the queue itself, so the
                // removeRequest at the end finds nothing, and this request kind has no table row.
                deleteScheduledNotes(object);
                UoloLogger.info(logTag, "Posting success event");
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new SuccessEvent(2));
                    }
                }, 500);
            }
            else if (request.equals("multiple_groups_details/v3.0")) {
                // Replies to fetchMultipleGroups, sent by saveNotes for unknown groups, are
                // applied exactly like a mygroups reply.
                saveMyGroups(new JSONObject(object.toString()));
            }
            else {
                // Unknown names still fall through to the removal below, so a reply the app cannot
                // use does not keep its request queued.
                UoloLogger.error(logTag, "unknown request : " + request);
            }
            Log.e("dequeueRequest", "3");
            // Removal uses the requestid in the reply. A handler that throws JSONException skips
            // it and leaves the request queued for another try.
            removeRequest(data);
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, data).toString()));
        }
    }

    private synchronized void deleteScheduledNotes(JSONObject object) {
        // Reads the original request, not the reply, to learn which notes and groups were
        // affected, and cuts each group id out of its note's channel_id. Example: channel_id
        // "g1,g2" with group "g2" becomes "g1,". replace removes every occurrence of the text.
        try {
            String requestId = object.getString("requestid");
            RequestObject requestObject = requestQueue.remove(requestId);
            if (requestObject != null) {
                JSONArray jarray = new JSONObject(requestObject.getMessage()).getJSONArray("notes");
                for (int i = 0; i < jarray.length(); i++) {
                    String NoteId = jarray.getJSONObject(i).getString("id");
                    String AddedGroup = jarray.getJSONObject(i).getString("group_id");
                    Note note = noteRepository.getNoteById(NoteId);
                    if (note != null) {
                        note.channel_id = note.channel_id.replace(AddedGroup, "");
                        noteRepository.updateNote(note);
                        UoloLogger.info(logTag, "note is null delte schedule note - updated " + NoteId);
                    }
                    else {
                        UoloLogger.info(logTag, "note is null delte schedule note " + NoteId);
                    }
                }
            }
            else {
                UoloLogger.info(logTag, "requestObject is null delte schedule note " + requestId);
            }
        }
        catch (Exception e) {
            UoloLogger.error(logTag, e.toString());
        }

    }

    private void requestServerLogout() {
        // Server-forced logout path; the local data is cleared by the logout callback once the
        // call completes or fails.
        UoloLogger.info(logTag, "makeLogOutRequestToServer");
        sendLogoutRequest();
    }

    private void saveMyNotes(JSONObject object) throws JSONException {
        // Applies the reply to the user's own compose. Deleted notes are removed, the local draft
        // stored under local_id is replaced by the server copy, and each remaining note is saved
        // with state 1 and read_status 1 and announced with NewMyNoteEvent.
        UoloLogger.info(logTag, "saveMyNotesData");
        List<Note> notesList = NoteUtils.getNotes(App.getInstance(), object.getJSONObject("response"), false);
        // Removing through the iterator drops deleted notes from the list while walking it without
        // a ConcurrentModificationException.
        Iterator<Note> iterator = notesList.iterator();
        while (iterator.hasNext()) {
            Note noteItem = iterator.next();
            if (noteItem.systemIsDeleted) {
                UoloLogger.error(logTag, "Deleting note..");
                noteRepository.deleteNote(noteItem);
                iterator.remove();
            }
        }
        int count = 0;
        Set<String> notesListId = new HashSet<>();

        for (Note noteObj : notesList) {
            UoloLogger.info(logTag, "id: " + noteObj.id);
            UoloLogger.info(logTag, "local_id: " + noteObj.local_id);
            // The draft's fb_share_status and local_id are copied over before the draft is
            // deleted, so the share step below still sees the user's choice.
            if (noteObj.local_id != null && !noteObj.local_id.isEmpty()) {
                Note n = noteRepository.getNoteById(noteObj.local_id);
                if (n != null) {
                    UoloLogger.info(logTag, "Delete local note: " + n.id + " " + n.title);
                    noteObj.fb_share_status = n.fb_share_status;
                    noteObj.local_id = n.local_id;
                    noteRepository.deleteNote(n);
                }
            }
            UoloLogger.info(logTag, "mtype: " + noteObj.mtype + " 2");
            if (noteObj.mtype == 2) {
                //individual note: channel id is made of both users
                noteObj.channel_id = noteObj.systemCreatedBy + "," + noteObj.recipient_id;
                //add indie channel to logged in user and channel list
                count += addIndividualChannel(noteObj);
            }
            if (count > 0) {
                userRepository.updateUser(loggedInUser);
                loadLoggedInUser();
                EventBus.getDefault().post(new WebSocketResponseEvent(42, ""));
            }
            // Type 6 is a voice note per getNoteMessageText; the media downloader is started for
            // it and a failure to start is ignored.
            if (noteObj.note_type == 6) {
                Intent px = new Intent(application, MediaDownloaderService.class);
                try {
                    application.startService(px);
                }
                catch (Exception e) {
                }
            }

            UoloLogger.info(logTag, "FacebookShare Status : " + noteObj.fb_share_status);
            noteObj.state = 1;
            noteObj.read_status = 1;
            if (noteObj.fb_share_status == 1) {
                // notesListId makes publishOnFacebook run once per local_id even when the reply
                // lists the same local_id more than once.
                if (notesListId.add(noteObj.local_id)) {
                    UoloLogger.info(logTag, "Facebook first request " + noteObj.local_id);
                    publishOnFacebook(noteObj);
                }
                else {
                    UoloLogger.info(logTag, "Facebook already present " + noteObj.local_id);
                }
            }
            noteRepository.insertNote(noteObj);
            EventBus.getDefault().post(new NewMyNoteEvent(noteObj, UoloWebSocketClient.class.getSimpleName()));
        }
    }

    private void saveDuplicateNotes(JSONObject object) throws JSONException {
        // Handles the duplicate_note reply; lid names the local note that was refused as a
        // duplicate. An empty list means the server has no copy, so the note is retried like a
        // failed compose; otherwise the server copies replace the local note and keep its local
        // media path.
        UoloLogger.info(logTag, "saveDuplicateNotesData");
        JSONArray notesJsonArray = object.getJSONObject("response").getJSONArray("data");
        int count = 0;
        List<Note> notesList = NoteUtils.getNotesFromJSON(notesJsonArray, App.getInstance(), false);
        // A null parse is turned into a JSONException, so handleServerMessage reports it and the
        // request stays queued.
        if (notesList == null) {
            throw new JSONException("duplicate notes could not be parsed");
        }
        String local_id = object.getString("lid");
        if (notesList.isEmpty()) {
            Note note = noteRepository.getNoteById(local_id);
            if (note == null) {
                return;
            }
            boolean retry = false;

            // Same retry rule as a failed compose: up to four resends, each under a fresh
            // time-based id. Media types 3, 6, 7 and 8 go back through the uploader with
            // MediaUploaderEvent instead of a compose request.
            if (note.retry_count <= 3) {
                UoloLogger.info(logTag, "No of Retry: " + note.retry_count + " " + note.message);
                noteRepository.deleteNote(note);
                note.local_id = String.valueOf(new Date().getTime());
                note.id = note.local_id;
                note.retry_count++;
                noteRepository.insertNote(note);
                switch (note.note_type) {
                    case 1:
                    case 2:
                    case 4:
                        User composer = userRepository.getUserById(note.composer_id);
                        JSONObject body;
                        try {
                            body = NoteUtils.getBaseRequest(composer, note, application.getBaseContext());
                            body.put("request", "compose_note/v3.0");
                            body.put("version", "3.0");
                            body.put("composer_id", note.composer_id);
                            body.put("note", NoteUtils.getNoteRequestData(note));
                        }
                        catch (JSONException e) {
                            UoloLogger.errorWithException(logTag, "JSONException", e);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                            return;
                        }
                        WebSocketRequestEvent requestEvent = new WebSocketRequestEvent(2, body.toString());
                        onWebSocketRequest(requestEvent);
                        break;
                    case 3:
                        MediaUploaderEvent event = new MediaUploaderEvent(note, 1);
                        EventBus.getDefault().post(event);
                        break;
                    case 6:
                        MediaUploaderEvent event3 = new MediaUploaderEvent(note, 1);
                        EventBus.getDefault().post(event3);
                        break;
                    case 7:
                        MediaUploaderEvent event5 = new MediaUploaderEvent(note, 1);
                        EventBus.getDefault().post(event5);
                        break;
                    case 8:
                        MediaUploaderEvent event4 = new MediaUploaderEvent(note, 1);
                        EventBus.getDefault().post(event4);
                        break;
                    default:
                        break;
                }


            }
            else {
                retry = true;
                noteRepository.insertNote(note);
                EventBus.getDefault().post(new NewMyNoteEvent(note, retry, UoloWebSocketClient.class.getSimpleName()));
            }
        }
        else {
            Iterator<Note> iterator = notesList.iterator();
            while (iterator.hasNext()) {
                Note noteItem = iterator.next();
                if (noteItem.systemIsDeleted) {
                    UoloLogger.error(logTag, "Deleting note..");
                    noteRepository.deleteNote(noteItem);
                    iterator.remove();
                }
            }
            for (Note noteObj : notesList) {
                UoloLogger.info(logTag, "id: " + noteObj.id);
                UoloLogger.info(logTag, "local_id: " + local_id);
                String mediaPath = "";
                // mediaPath carries the local file path of the deleted draft over to the server
                // copy, so the saved note points at the same local file.
                if (local_id != null && !local_id.isEmpty()) {
                    Note n = noteRepository.getNoteById(local_id);
                    if (n != null && n.mmpath_local != null) {
                        mediaPath = n.mmpath_local;
                    }
                    if (n != null) {
                        UoloLogger.info(logTag, "Delete local note: " + n.id + " " + n.title);
                        noteRepository.deleteNote(n);
                        EventBus.getDefault().post(new NewMyNoteEvent(UoloWebSocketClient.class.getSimpleName()));
                    }
                }
                UoloLogger.info(logTag, "mtype: " + noteObj.mtype + " 2");
                if (noteObj.mtype == 2) {
                    //individual note: channel id is made of both users
                    noteObj.channel_id = noteObj.systemCreatedBy + "," + noteObj.recipient_id;
                    //add indie channel to logged in user and channel list
                    count += addIndividualChannel(noteObj);
                }
                if (count > 0) {
                    userRepository.updateUser(loggedInUser);
                    loadLoggedInUser();
                    EventBus.getDefault().post(new WebSocketResponseEvent(42, ""));
                }
                // Notes without an id are skipped. An id already in the table is updated in place,
                // keeping that row; only a new id is inserted.
                if (noteObj.id != null && !noteObj.id.isEmpty()) {
                    Note existNote = noteRepository.getNoteById(noteObj.id);
                    if (existNote != null) {
                        existNote.state = 1;
                        existNote.read_status = 1;
                        try {
                            if (mediaPath != null) {
                                existNote.mmpath_local = "" + mediaPath;
                            }
                            else {
                                existNote.mmpath_local = "";
                            }
                        }
                        catch (Exception e) {
                            UoloLogger.errorWithException(logTag, "exception", e);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                            existNote.mmpath_local = "";
                        }
                        noteRepository.updateNote(existNote);
                        EventBus.getDefault().post(new NewMyNoteEvent(UoloWebSocketClient.class.getSimpleName()));
                        continue;
                    }
                    noteObj.state = 1;
                    noteObj.read_status = 1;
                    noteObj.mmpath_local = "" + mediaPath;
                    noteRepository.insertNote(noteObj);
                    EventBus.getDefault().post(new NewMyNoteEvent(noteObj, UoloWebSocketClient.class.getSimpleName()));
                }
            }
        }
    }

    /**
     * Applies a notes/v3.2 reply: story count and optional story notification, deleted notes,
     * placeholder groups and missing users, saving, the summary notification, the sync time,
     * opinion, question and read updates, then removal of the request and a follow-up request when
     * more is set. Any exception or Error also removes the request.
     */
    private void saveNotes(JSONObject object) {
        long previousTS = NoteUtils.getFirstNoteTS(App.getInstance());
        // Without a user nothing is parsed and the request stays queued.
        if (loggedInUser == null) {
            //no user
            return;
        }
        try {
            JSONObject response = object.getJSONObject("response");
            if (response.has("newstorycount")) {
                String feedUnreadCount = response.getString("newstorycount");
                UoloLogger.info(logTag, "Feed Count found " + feedUnreadCount);
                NoteUtils.setFeedUnreadCount(application.getBaseContext(), feedUnreadCount);
                EventBus.getDefault().post(new GroupListEvent(6, ""));
                if (response.has("storyinfo")) {
                    JSONObject storyObj = response.getJSONObject("storyinfo");
                    // getBoolean("show") throws when the key is missing, which sends the whole
                    // reply to the catch below, so none of its notes are saved.
                    if (storyObj.getBoolean("show")) {
                        boolean saveInStories = false;
                        // readlater is read only when present and non-empty, and each text field
                        // falls back to a fixed default when missing or empty.
                        if (storyObj.has("readlater") && !TextUtils.isEmpty(storyObj.getString("readlater"))) {
                            saveInStories = storyObj.getBoolean("readlater");
                        }
                        String title = (storyObj.has("title") && !TextUtils.isEmpty(storyObj.getString("title"))) ? storyObj.getString("title") : "New stories available";
                        String body = storyObj.has("desc") && !TextUtils.isEmpty(storyObj.getString("desc")) ? storyObj.getString("desc") : "click to read";
                        String image = (storyObj.has("img") && !TextUtils.isEmpty(storyObj.getString("img"))) ? storyObj.getString("img") : "";

                        String storyId = "";
                        String storyUrl = (storyObj.has("url") && !TextUtils.isEmpty(storyObj.getString("url"))) ? storyObj.getString("url") : "";
                        showUserEngageNotification("new_story", title, body, image, "", storyId, storyUrl, saveInStories);
                    }
                }
            }
            else {
                UoloLogger.info(logTag, "Feed Count not found");
            }
            List<Note> notesList = NoteUtils.getNotes(App.getInstance(), response, false);
            Iterator<Note> iterator = notesList.iterator();
            while (iterator.hasNext()) {
                Note noteItem = iterator.next();
                if (noteItem.systemIsDeleted) {
                    UoloLogger.error(logTag, "Deleting note..");
                    noteRepository.deleteNote(noteItem);
                    iterator.remove();
                }
            }
            int count = 0;

            // Ids of all known channels, read once before the loop. A group id not among them gets
            // a placeholder channel so its notes have a channel until its details arrive.
            List<String> idList = new ChannelRepository(application.getBaseContext()).getAllChannelIds();
            boolean newGroup = false;
            List<String> groupIds = new ArrayList<>();
            boolean newUser = false;
            List<String> userIds = new ArrayList<>();
            for (Note noteObj : notesList) {
                if (noteObj.mtype == 1) {
                    // channel_id may list several groups separated by commas; each part is trimmed
                    // and checked on its own.
                    String[] channel = noteObj.channel_id.split(",");
                    for (String i : channel) {
                        i = i.trim();
                        UoloLogger.info(logTag, i);
                        if (!TextUtils.isEmpty(i) && !idList.contains(i)) {
                            groupIds.add(i);
                            Channel grp = NoteUtils.createGroup(i, loggedInUser.id);
                            channelRepository.addChannel(grp);
                            newGroup = true;
                        }
                    }
                }
                if (noteObj.mtype == 2) {
                    UoloLogger.info(logTag, "individual note");
                    //individual note: channel id is made of both users
                    noteObj.channel_id = noteObj.systemCreatedBy + "," + noteObj.recipient_id;
                    //check if user exists in db
                    if (!userRepository.existsById(noteObj.systemCreatedBy)) {
                        // Only the sender is checked; all unknown senders are fetched together in
                        // one usersdetail call after the loop.
                        newUser = true;
                        userIds.add(noteObj.systemCreatedBy);
                    }
                    count += addIndividualChannel(noteObj);
                    UoloLogger.info(logTag, "tempCount: " + count);
                }
                UoloLogger.info(logTag,"temp count : " + count);
                UoloLogger.info(logTag, "Timestamps :: " + noteObj.systemCreatedAt.getTime() + " => sharedprefs time : " + previousTS);
                if (noteObj.systemCreatedAt.getTime() < previousTS) {
                    noteObj.read_status = 1;
                    UoloLogger.info(logTag, "Previous note received making note as read");
                }
                // Incoming notes are stored with state 2, unlike the user's own notes, which
                // saveMyNotes stores with state 1.
                noteObj.state = 2;
            }
            if (newGroup) {
                //fetch group from network
                UoloLogger.info(logTag, "group is missing...");
                // All new group ids go out in one multiple_groups_details request, and refresh_me
                // updates the user's own subscriptions.
                fetchMultipleGroups(TextUtils.join(",", groupIds));
                getSelfDataFromServer();
            }
            if (newUser) {
                //fetch user from network
                UoloLogger.info(logTag, "user is missing...");
                fetchUsersDetail(userIds);
            }
            if (count > 0) {
                UoloLogger.info(logTag, "update loggedInUser");
                userRepository.updateUser(loggedInUser);
                loadLoggedInUser();
                EventBus.getDefault().post(new WebSocketResponseEvent(42, ""));
            }
            // The list returned by the repository, not the parsed one, drives the notification and
            // the IncomingNoteEvent count. Example: previousTS 1000 and a note created at 900 is
            // saved read and left out of pendingNotes.
            List<Note> returnNotesList = noteRepository.saveNotes(notesList);
            for (Note note1 : returnNotesList) {
                UoloLogger.info(logTag, note1.systemCreatedAt.getTime() + " " + previousTS);
                if (note1.systemCreatedAt.getTime() >= previousTS)
                    pendingNotes.add(note1);
                else
                    UoloLogger.info(logTag, "Past note is received");
            }
            // The notification is built from all of pendingNotes, including notes from earlier
            // replies that have not been cleared.
            if (returnNotesList.size() > 0)
                sendNotification(pendingNotes, true);
            EventBus.getDefault().post(new IncomingNoteEvent(
                    String.valueOf(returnNotesList.size()),
                    returnNotesList.size(),
                    UoloWebSocketClient.class.getSimpleName()));
            // syncts is kept in the field and stored through NoteUtils; getLatestNotes reads the
            // stored value, so the next notes request continues from here.
            if (response.has("syncts")) {
                lastSyncTs = response.getString("syncts");
                NoteUtils.setLastTimeSyncFlag(App.getInstance(), lastSyncTs);
                UoloLogger.info(logTag, "last ts from sf saveNotes call:: " + NoteUtils.getLastTimeSyncNotes(App.getInstance()));
                UoloLogger.info(logTag, "sync ts response: " + lastSyncTs);
            }
            else {
                UoloLogger.error(logTag, "lastsync is not present");
            }
            if (response.has("opinion")) {
                JSONArray array = response.getJSONArray("opinion");
                UoloLogger.info(logTag, "opinion: " + array.toString());
                noteRepository.updateOpinions(array);
            }
            if (response.has("quesCount")) {
                JSONArray array = response.getJSONArray("quesCount");
                UoloLogger.info(logTag, "quesCount: " + array.toString());
                noteRepository.updateQuestionCounts(array);
            }
            if (response.has("onetoone")) {
                JSONArray array = response.getJSONArray("onetoone");
                UoloLogger.info(logTag, "one to one: " + array.toString());
                noteRepository.updateReadTimestamps(array);
            }
            // Removed before the follow-up below: queueRequest refuses a second notes/v3.2 while
            // one is queued, so in the reverse order the request for more notes would be dropped.
            Log.e("dequeueRequest", "4");
            removeRequest(object.toString());
            // more is required; a reply without it throws into the catch below after the notes and
            // sync time have already been saved.
            int moreFlag = response.getInt("more");
            if (moreFlag > 0) {
                getLatestNotes(NoteUtils.moreFlag);
            }
            UoloLogger.info(logTag, "posting EVENT_RELOAD_GROUPS");
            EventBus.getDefault().post(new WebSocketResponseEvent(42, ""));
            NotificationUtil.updateBadgeCount();
        }
        catch (Exception e) {
            String errorLog = NoteUtils.getStackTrace(e);
            UoloLogger.error(logTag, "JSONException " +
                    errorLog);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, object.toString())));
            // A reply that cannot be applied (a note with a bad systemCreatedAt) still answers its
            // request, so it is not resent forever.
            removeRequest(object.toString());
        }
        catch (Error e) {
            // Errors are caught as well, and they also remove the request.
            UoloLogger.errorWithThrowable(logTag, "Error", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, object.toString()).toString()));
            removeRequest(object.toString());
        }
    }

    private void fetchMultipleGroups(String channelIds) {
        // One request for a comma-joined id list. multiple_groups_details has no duplicate rule
        // and no table row, so it lives only in memory.
        try {
            JSONObject object = NoteUtils.getBaseRequest(loggedInUser, App.getInstance());
            object.put("request", "multiple_groups_details/v3.0");
            object.put("group_ids", channelIds);
            sendRequest(new RequestObject(object.toString()), false);
        }
        catch (Exception e) {
            UoloLogger.info(logTag, e.toString());
        }
    }

    private int addIndividualChannel(Note note) {
        // Returns 1 when it adds a one-to-one channel for the note and 0 otherwise. Sender case:
        // the user sent the note, no channel for the recipient exists and the id is not in
        // individual_channels yet. Recipient case: the note is for the user or for a child in
        // child_references and no channel for the sender exists; that case appends without the
        // containment check.
        if (loggedInUser == null)
            return 0;
        UoloLogger.info(logTag, "user id: " + loggedInUser.id);
        UoloLogger.info(logTag, "created_by: " + note.systemCreatedBy);
        UoloLogger.info(logTag, "recipient_id: " + note.recipient_id);
        if (loggedInUser.id.equals(note.systemCreatedBy) && !channelRepository.existsChannel(note.recipient_id)) {
            // Commas are wrapped around both sides so ids match whole. Example:
            // individual_channels ",u2" becomes ",,u2,", which contains ",u2," but not ",u,", so
            // u2 is not added twice while an id "u" still would be.
            if (!("," + loggedInUser.individual_channels + ",").contains("," + note.recipient_id + ",")) {
                // Appending with a leading comma keeps the ",a,b" form that this check and
                // saveUsersDetail's indexOf > 0 test both rely on.
                loggedInUser.individual_channels = loggedInUser.individual_channels + "," + note.recipient_id;
                createIndividualChannel(note.recipient_id);
                return 1;
            }
        }
        else if ((loggedInUser.id.equals(note.recipient_id) ||
                (loggedInUser.child_references != null && loggedInUser.child_references.contains(note.recipient_id)))
                && !channelRepository.existsChannel(note.systemCreatedBy)) {
            UoloLogger.info(logTag, "add channel to loggedInUser");
            loggedInUser.individual_channels = loggedInUser.individual_channels + "," + note.systemCreatedBy;
            createIndividualChannel(note.systemCreatedBy);
            return 1;
        }
        return 0;
    }

    private void createIndividualChannel(String user_id) {
        // Ensures a user row exists, a placeholder named "User" when it is missing, then adds the
        // one-to-one channel NoteUtils builds for the logged-in user and that user, unless a
        // channel with that id already exists.
        UoloLogger.info(logTag, "createIndividualChannel: " + user_id);
        User user = userRepository.getUserById(user_id);
        if (user == null) {
            UoloLogger.info(logTag, "new user received");
            user = new User();
            user.id = user_id;
            user.fname = "User";
            user.lname = "";
            user.systemCreatedAt = new Date();
            user.systemUpdatedAt = new Date();
            userRepository.insertUser(user);
            UoloLogger.info(logTag, "created new user");
        }
        //then check for indie channel
        Channel channel = NoteUtils.createIndividualChannel(loggedInUser, user);
        if (channel != null && !channelRepository.existsChannel(channel.id)) {
            UoloLogger.info(logTag, "create indie channel: " + channel.id + " " + channel.name);
            int rows = channelRepository.addChannel(channel);
            UoloLogger.info(logTag, "channel create success: " + rows);
        }
        else {
            if (channel == null)
                UoloLogger.error(logTag, "channel was null. not created");
            else
                UoloLogger.error(logTag, "channel with same id already exists.");
        }
    }

    public void onWebSocketRequest(final WebSocketRequestEvent event) {
        // Single entry for socket commands by code. With no user loaded nothing runs, including
        // clear and logout. Every handled or unknown code logs a SOCKET_EVENT, with an empty
        // bundle for an unknown code.
        if (loggedInUser == null) {
            if (!loadLoggedInUser()) {
                //no user
                return;
            }
        }
        UoloLogger.info(logTag, "received event - " + event.getMessage());
        Bundle mBundle = new Bundle();
        switch (event.getCode()) {
            default:
                UoloLogger.error(logTag, "Unknown Request Event: " + String.valueOf(event.getCode()));
                break;
            // Codes: 0 tests the connection, 1 connects, 2 queues and sends the message, -1 clears
            // local state, 3 reloads the user, 4 removes a request by its requestid, 5 fetches
            // notes with the event's source, 6 syncs self, groups and users, 7 logs out.
            case 0:
                testConnection();
                mBundle.putString("FUNCTION", "WEBSOCKET_CONNECT_TEST");
                break;
            case 1:
                connectSocket();
                mBundle.putString("FUNCTION", "WEBSOCKET_CONNECT");
                break;
            case 2:
                //queue everything
                sendRequest(new RequestObject(event.getMessage()), false);
                mBundle.putString("FUNCTION", "WEBSOCKET_SEND");
                break;
            case -1:
                clearLocalData();
                mBundle.putString("FUNCTION", "WEBSOCKET_CLEAR");
                break;
            case 3:
                loadLoggedInUser();
                mBundle.putString("FUNCTION", "RELOAD_USER");
                break;
            case 4:
                dequeueRequest(event.getMessage());
                mBundle.putString("FUNCTION", "REMOVE_REQUEST");
                break;
            case 5:
                getLatestNotes(event.data);
                mBundle.putString("FUNCTION", "GET_LATEST_NOTES");
                break;
            case 8:
                mBundle.putString("FUNCTION", "GET_ALL_NOTES");
                break;
            case 6:
                getSelfDataFromServer();
                getUpdatedGroups();
                getUpdatedUsers();
                mBundle.putString("FUNCTION", "SYNC_SERVER");
                break;
            case 7:
                sendLogoutRequest();
                mBundle.putString("FUNCTION", "FORCE_LOGOUT");
                break;
        }

        FirebaseAnalyticsHelper
                .getInstance(App.getInstance())
                .logEvent("SOCKET_EVENT", mBundle);
    }

    public void onGcmEvent(GCMIntentServiceEvent event) {
        // Routes a push message by its event name. The first four checks have no return, but a
        // name can match only one of them; "event", "app_install" and "ping" return, and the rest
        // form one else-if chain.
        UoloLogger.info(logTag, "event received");
        if (event.getEvent() == null) {
            UoloLogger.error(logTag, "null event");
            return;
        }
        UoloLogger.info(logTag, "Event = " + event.getEvent());
        // An empty event name shows a plain notification built from the payload's title and
        // message.
        if (event.getEvent().equals("")) {
            //show simulated notification
            try {
                UoloLogger.info(logTag, "start");
                JSONObject jData = event.getPayload();
                Log.e(logTag, "buildNotification3");
                showSimpleNotification(jData.getString("title"), jData.getString("message"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (event.getEvent().equals("user_engage")) {
            try {
                UoloLogger.info(logTag, "start");
                UserEngagementEvent userEngagementEvent = new UserEngagementEvent(event.getPayload());
                showUserEngageNotification(userEngagementEvent.getActionName(),
                        userEngagementEvent.getTitle(),
                        userEngagementEvent.getMessage(),
                        userEngagementEvent.getMediaPath(),
                        userEngagementEvent.getGroupId(),
                        userEngagementEvent.getId(), "", false);

            }
            catch (Exception e) {
                UoloLogger.info(logTag, e.toString());
                UoloLogger.info(logTag, event.getPayload().toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), new Exception(e.toString() + " " + event.getPayload().toString()), "Device Id " + DeviceDetailsUtils.getDeviceId(App.getInstance())).toString()));
            }
        }
        if (event.getEvent().equals("new_story")) {
            try {
                UoloLogger.info(logTag, "start");
                JSONObject jsonData = event.getPayload();
                JSONObject msgData = jsonData.getJSONObject("data").getJSONObject("msgdata");
                // readlater is optional here; title, msg, mmpath and id are required, and a
                // missing one aborts with a crash report and no notification.
                boolean saveInStories = msgData.has("readlater") ? msgData.getBoolean("readlater") : false;
                showUserEngageNotification("new_story",
                        msgData.getString("title"),
                        msgData.getString("msg"),
                        msgData.getString("mmpath"),
                        "",
                        msgData.getString("id"),
                        msgData.has("url") ? msgData.getString("url") : "",
                        saveInStories);

            }
            catch (Exception e) {
                UoloLogger.info(logTag, e.toString());
                UoloLogger.info(logTag, event.getPayload().toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), new Exception(e.toString() + " " +
                        event.getPayload().toString()), "Device Id " + DeviceDetailsUtils.getDeviceId(App.getInstance())).toString()));
            }
        }

        if (event.getEvent().equals("new_discussion")) {
            try {
                if(!NoteUtils.isCommunityEnabled(getCurrentUser())){
                    EventBus.getDefault().post(new FeedEvent(2));
                }
                UoloLogger.info(logTag, "start building notification for new discussion");
                JSONObject jsonData = event.getPayload();
                JSONObject msgData = jsonData.getJSONObject("data").getJSONObject("msgdata");
                UoloLogger.info(logTag, "Data : " + msgData.toString());
                String discussionId = msgData.getString("questionid");
                String title = msgData.getString("title");
                String message = msgData.getString("msg");
                msgData.getBoolean("readlater");
                // The community unread count is set to the text "1+" rather than a number.
                NoteUtils.setCommunityUnreadCount(App.getInstance(), "1+");
                EventBus.getDefault().post(new GroupListEvent(6, ""));
                showDiscussionNotification(discussionId, title, message);
                UoloLogger.info(logTag, "Posting Community Event");
                EventBus.getDefault().post(new CommunityEvent(1));
            }
            catch (Exception e) {
                UoloLogger.info(logTag, e.toString());
                UoloLogger.info(logTag, event.getPayload().toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), new Exception(e.toString() + " " +
                        event.getPayload().toString()), "Device Id " + DeviceDetailsUtils.getDeviceId(App.getInstance())).toString()));
            }
        }

        if (event.getEvent().equals("event")) {
            sendNotificationPrefs();
            return;
        }
        if (event.getEvent().equals("app_install")) {
            //send package
            UoloLogger.info(logTag, "app_installs event " + event.data);
            JSONObject object = NoteUtils.getPackageInstallsRequest(loggedInUser, App.getInstance(), event.data);
            // A request that could not be built comes back empty and is not sent.
            if (object.length() == 0)
                return;
            WebSocketRequestEvent wevent = new WebSocketRequestEvent(2, object.toString());
            onWebSocketRequest(wevent);
            return;
        }
        if (event.getEvent().equals("ping")) {
            //send ping request
            UoloLogger.info(logTag, "ping event " + event.getPayload().toString());
            // A null or empty ping request means nothing is sent.
            JSONObject object = NoteUtils.getPingRequest(loggedInUser, App.getInstance(), event.getPayload());
            if (object == null || object.length() == 0)
                return;
            WebSocketRequestEvent wevent = new WebSocketRequestEvent(2, object.toString());
            onWebSocketRequest(wevent);
            return;
        }
        //check if it's notes data request
        if (event.getEvent().equals("new_notes")) {
            UoloLogger.info(logTag, "prepare notes request");
            // When notification tracking is on, an acknowledgement is queued before the notes
            // request.
            if (NoteUtils.getTrackNotificationFlag(App.getInstance()) == 1) {
                UoloLogger.info(logTag, "sending acknowledge");
                sendNotesAcknowledgement();
            }
            getLatestNotes(NoteUtils.gcmNewNotes);
        }
        else if (event.getEvent().equals("group_change")) {
            handleGroupChange(event.getPayload());
        }
        else if (event.getEvent().equals("new_version")) {
            //set update pending flag
            int new_version = 1;
            try {
                new_version = event.getPayload().getInt("version");
            }
            catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                return;
            }
            // UpdateAppUtils is created on demand; the notification is shown only when
            // updateVersion reports the version as new.
            UpdateAppUtils appUpdateUtils = UpdateAppUtils.getInstance();
            if (appUpdateUtils == null)
                appUpdateUtils = UpdateAppUtils.initialize(application);
            UoloLogger.info(logTag, "trying to set new version: " + new_version);
            boolean newUpdate = appUpdateUtils.updateVersion(new_version);
            UoloLogger.info(logTag, "set new version for the app: " + String.valueOf(newUpdate));
            if (newUpdate)
                showUpdateNotification();
        }
        else if (event.getEvent().equals("refresh_me")) {
            getSelfDataFromServer();
            UoloLogger.info(logTag, "refresh me event received making update groups call");
            getUpdatedGroups();
            UoloLogger.info(logTag, "refresh me event received making update users call");
            getUpdatedUsers();
            // Communities and templates are fetched over HTTPS, not the socket, and only for users
            // with community enabled.
            if (NoteUtils.isCommunityEnabled(getCurrentUser())) {
                UoloLogger.info(logTag, "getting communities");
                requestCommunities();
                UoloLogger.info(logTag, "getting Templates");
                requestTemplates();
            }
        }
        else if (event.getEvent().equals("refresh_allgroups")) {
            getUpdatedGroups();
        }
        else if (event.getEvent().equals("refresh_users")) {
            getUpdatedUsers();
        }
        else if (event.getEvent().equals("server_force_log_out")) {
            //make logout server call and logout locally
            sendLogoutRequest();
        }
        else if (event.getEvent().equals("refresh_notes")) {
            getLatestNotes(NoteUtils.gcmRefresh);
        }
        else if (event.getEvent().equals("force_upgrade")) {
            // force_upgrade uses updateVersionData and shares notification id 5 with the normal
            // update notice, so one replaces the other.
            int new_version = 1;
            try {
                new_version = event.getPayload().getInt("version");
            }
            catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                return;
            }
            UpdateAppUtils appUpdateUtils = UpdateAppUtils.getInstance();
            if (appUpdateUtils == null)
                appUpdateUtils = UpdateAppUtils.initialize(application);
            UoloLogger.info(logTag, "trying to set new version: " + new_version);
            boolean newUpdate = appUpdateUtils.updateVersionData(new_version);
            UoloLogger.info(logTag, "set new version for the app: " + String.valueOf(newUpdate));
            if (newUpdate)
                showForceUpdateNotification();
        }
    }

    private void requestCommunities() {
        // Uses the lazily built REST client; the reply is handled by communitiesCallback.
        initApiClient();
        JsonObject jsonObject = CommunityUtils.communitiesSyncRequest(App.getInstance());
        UoloLogger.info(logTag, jsonObject.toString());
        notesApi.getCommunities(jsonObject, communitiesCallback);
    }

    private void requestTemplates() {
        initApiClient();
        JsonObject jsonObject = CommunityUtils.templatesSyncRequest(App.getInstance());
        UoloLogger.info(logTag, jsonObject.toString());
        notesApi.getTemplates(jsonObject, templatesCallback);
    }

    private void getLatestNotes(String source) {
        // Builds a notes/v3.2 request tagged with its source. Periodic calls are limited to one
        // per 1500000 ms (25 minutes). lastsyncts is the stored sync time, else the newest local
        // note's creation time, else "-1" when there are no notes.
        if (loggedInUser == null) {
            if (!loadLoggedInUser()) {
                //no user
                return;
            }
        }
        if (source.compareTo(NoteUtils.periodic) == 0) {
            // Example: a periodic call 10 minutes after the last one is skipped; one 26 minutes
            // after goes out and restarts the clock. Other sources are not throttled here, but
            // only one notes/v3.2 can be queued at a time.
            if ((new Date().getTime() - lastPeriodicCallTime) < 1500000) {
                UoloLogger.info(logTag, "Skipping this periodic call. Last time made at " + new Date(lastPeriodicCallTime));
                return;
            }
            lastPeriodicCallTime = new Date().getTime();
            UoloLogger.info(logTag, "GetNotesCall is Being made from source " + source);
        }
        lastSyncTs = NoteUtils.getLastTimeSyncNotes(App.getInstance());
        UoloLogger.info(logTag, "last ts from sf getNotes call:: " + lastSyncTs);
        if (lastSyncTs == null) {
            List<Note> recentNoteList = noteRepository.getRecentNotes(1l);
            if (recentNoteList != null && recentNoteList.size() > 0) {
                Note latestNote = recentNoteList.get(0);
                lastSyncTs = DateUtils.formatDate(latestNote.systemCreatedAt, "yyyy-MM-dd HH:mm:ss");
                if (lastSyncTs == null)//Just a precaution
                    lastSyncTs = "-1";
            }
            else {
                lastSyncTs = "-1";
            }
        }
        UoloLogger.info(logTag, "sync ts: " + lastSyncTs);
        try {
            JSONObject object = NoteUtils.getBaseRequest(loggedInUser, App.getInstance());
            object.put("request", "notes/v3.2");
            object.put("source", source);
            object.put("version", "3.2");
            object.put("lastsyncts", lastSyncTs);
            sendRequest(new RequestObject(object.toString()), false);
            UoloLogger.info(logTag, "get notes data query sent");
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void handleGroupChange(JSONObject response) {
        // A group_change push only names the channel; its details are then fetched with
        // group_details.
        String channelId;
        try {
            channelId = response.getString("channelid");
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            return;
        }
        sendGroupDetailsRequest(channelId);
    }

    private void sendGroupDetailsRequest(String management_id) {
        // Reloads the user first and returns when there is none. Channels the user is not
        // subscribed to are requested anyway; the check below only logs.
        if (!loadLoggedInUser()) {
            return;
        }
        if (!loggedInUser.subscribedChannels.contains(management_id)) {
            UoloLogger.error(logTag, management_id + " doesn't concern this user");
            UoloLogger.error(logTag, "but meh. get the data");
        }
        try {
            JSONObject object = NoteUtils.getBaseRequest(loggedInUser, application.getBaseContext());
            object.put("request", "group_details/v3.0");
            object.put("group_id", management_id);
            sendRequest(new RequestObject(object.toString()), false);
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void saveGroupDetails(JSONObject response) {
        // Merges one group's details and works out what changed for this user: membership diffs go
        // into channelChanges, the subscriptions of the user and of children in child_references
        // are updated, and joining or leaving raises a notification. Unknown new members are
        // fetched at the end.
        try {
            Set<String> newMembers = new HashSet<>();
            int success = response.getInt("success");
            if (success != 1) {
                UoloLogger.error(logTag, "success is not 1");
                return;
            }
            JSONObject responseJson = response.getJSONObject("response");

            Channel ch = NoteUtils.parseChannel(responseJson.getJSONObject("group"));
            if (ch == null || ch.id == null) {
                UoloLogger.error(logTag, "unable to parse. return");
                return;
            }

            // Change tags: 1 for a new channel with all members, 2 for a deleted one with all
            // members, 3 for added members and 4 for removed members under the id plus "r".
            // Example: for subscriber lists a,b and then b,c, {c} is tagged 3 and {a} tagged 4.
            boolean exists = channelRepository.existsChannel(ch.id);
            if (exists) {
                if (ch.isgroupdelted || ch.systemIsDeleted) {
                    channelChanges.put(ch.id, new Pair<>(NoteUtils.getListOfIds(ch.subscribers), 2));
                }
                else {
                    Channel currCh = channelRepository.getChannelById(ch.id);
                    newMembers = getAddedMemberIds(currCh.subscribers, ch.subscribers);
                    if (newMembers.size() > 0)
                        channelChanges.put(ch.id, new Pair<>(newMembers, 3));
                    Set<String> removedMembers = getRemovedMemberIds(currCh.subscribers, ch.subscribers);
                    if (removedMembers.size() > 0)
                        channelChanges.put(ch.id + "r", new Pair<>(removedMembers, 4));
                }
                channelRepository.updateChannel(ch);
            }
            else {
                channelChanges.put(ch.id, new Pair<>(NoteUtils.getListOfIds(ch.subscribers), 1));
                channelRepository.addChannel(ch);
                newMembers = NoteUtils.getListOfIds(ch.subscribers);
            }

            // Membership is a substring search in the subscriber string.
            boolean containsMyself = ch.subscribers.contains(loggedInUser.id);
            boolean containsBechu = false;
            // Checked only when the user is not a member: a child's membership also keeps the
            // group, and a null child_references is treated as empty.
            if (!containsMyself) {
                String[] members = TextUtils.split(loggedInUser.child_references != null ? loggedInUser.child_references : "", ",");
                for (String memberId : members) {
                    if (!memberId.isEmpty() && ch.subscribers.contains(memberId)) {
                        containsBechu = true;
                        break;
                    }
                }
            }
            if (containsMyself || containsBechu) {
                //group should exist for this user or one of the child users
                UserObject userObject = new UserObject(loggedInUser, loggedInUser.id, this);
                // A subscription that is already known skips everything below, so a repeated
                // group_details reply does not repeat the notification.
                if (!userObject.getSubscribedChannelList().contains(ch.id)) {
                    // it's a new group
                    userObject.addSubscribedChannel(ch.id);
                    userRepository.updateUserObject(userObject);
                    loadLoggedInUser();
                    if (containsBechu) {
                        String[] members = TextUtils.split(loggedInUser.child_references, ",");
                        for (String memberId : members) {
                            if (!memberId.isEmpty() && ch.subscribers.contains(memberId)) {
                                User bechuUser = userRepository.getUserById(memberId);
                                if (bechuUser != null) {
                                    // Child subscription strings are appended with a trailing
                                    // comma.
                                    bechuUser.subscribedChannels = bechuUser.subscribedChannels + ch.id + ",";
                                    userRepository.updateUser(bechuUser);
                                }
                            }
                        }
                    }
                    showNewGroupNotification(ch);
                }
            }
            else {
                // Neither the user nor a child is a member. If the channel was subscribed, the
                // user was removed, so the subscription and the channel's notes are deleted and
                // every child loses it too.
                UserObject userObject = new UserObject(loggedInUser, loggedInUser.id, this);
                UoloLogger.info(logTag, "new channels " + userObject.getSubscribedChannels());
                if (userObject.getSubscribedChannelList().contains(ch.id)) {
                    // user was removed from the group
                    userObject.removeSubscribedChannel(ch.id);
                    userRepository.updateUserObject(userObject);
                    noteRepository.deleteNotesInChannel(ch.id);
                    loadLoggedInUser();
                    String[] members = TextUtils.split(loggedInUser.child_references != null ? loggedInUser.child_references : "", ",");
                    for (String memberId : members) {
                        User bechuUser = userRepository.getUserById(memberId);
                        if (bechuUser != null) {
                            UserObject userObject1 = new UserObject(bechuUser, bechuUser.id, this);
                            if (userObject1.getSubscribedChannelList().contains(ch.id)) {
                                userObject1.removeSubscribedChannel(ch.id);

                                userRepository.updateUserObject(userObject1);
                            }
                        }
                    }
                    showGroupDeletedNotification(ch);
                }
            }
            EventBus.getDefault().post(new WebSocketResponseEvent(42, ch.id, channelChanges));

            List<String> userIds = new ArrayList<>();
            // newMembers holds the added members of an existing channel or all members of a new
            // one; only ids missing from the user table are fetched.
            for (String memberId : newMembers) {
                if (!userRepository.existsById(memberId)) {
                    userIds.add(memberId);
                }
            }
            if (!userIds.isEmpty() && userIds.size() > 0) {
                fetchUsersDetail(userIds);
            }
            else {
                UoloLogger.info(logTag, "no new users");
            }
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        catch (ParseException e) {
            UoloLogger.errorWithException(logTag, "ParseException", e);
            Crashlytics.logException(e);
        }
    }

    private void fetchUsersDetail(List<String> userIds) {
        // Drops null and empty ids, splits the rest with NoteUtils.getSplitUserIdList and sends
        // each batch with alreadyQueued=true, so these requests are not queued and are lost if the
        // socket is down.
        if (loggedInUser == null) {
            UoloLogger.error(logTag, "loggedin user is null");
            return;
        }
        JSONArray userIdsArray = new JSONArray();
        for (String userId : userIds) {
            if (userId != null && !userId.isEmpty())
                userIdsArray.put(userId);
        }
        if (userIdsArray.length() == 0) {
            UoloLogger.error(logTag, "empty json array");
            return;
        }
        try {
            JSONObject object = NoteUtils.getBaseRequest(loggedInUser, App.getInstance());
            object.put("request", "usersdetail/v3.0");
            List<JSONArray> smallNewUserList = NoteUtils.getSplitUserIdList(userIdsArray);
            UoloLogger.debug(logTag, "sending request for " + smallNewUserList.size() + " no of new users");
            for (JSONArray array : smallNewUserList) {
                // The same JSONObject is reused; toString takes a snapshot for each batch, so each
                // request carries only its own ids.
                object.put("userids", array);
                sendRequest(new RequestObject(object.toString()), true);
            }
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void getSelfDataFromServer() {
        // Sends refresh_me when a user is loaded. When none was, it only tries to load one and
        // sends nothing on this call, even if the load succeeds.
        UoloLogger.info(logTag, "getSelfDataFromServer");
        if (loggedInUser == null) {
            if (!loadLoggedInUser()) {
                UoloLogger.error(logTag, "failed to load logged in user");
            }
        }
        else {
            try {
                JSONObject object = NoteUtils.getBaseRequest(loggedInUser, App.getInstance());
                object.put("request", "refresh_me/v3.0");
                sendRequest(new RequestObject(object.toString()), false);
            }
            catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
        }
    }

    private void updateSelfData(JSONObject o) {
        // Handles refresh_me in two independent parts: first the feature flags in the UserDetails
        // preferences, then the users in the reply. A JSONException in the first part is only
        // logged, so the user update still runs.
        try {
            if (o.has("request") &&
                    o.get("request").equals("refresh_me/v3.0")) {
                try {
                    // onlineclass is stored when present and removed otherwise, so a flag the
                    // server stops sending does not linger.
                    if (o.getJSONObject("response").getJSONObject("data").getJSONObject("logindetails").has("onlineclass")) {
                        Log.d(logTag, "updateSelfData: ++++" + o.toString());
                        boolean onlineclass = o.getJSONObject("response").getJSONObject("data").getJSONObject("logindetails").getBoolean("onlineclass");
                        application.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).edit().putBoolean("online_class_key", onlineclass).apply();
                    }
                    else {
                        application.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).edit().remove("online_class_key").apply();
                    }
                }
                catch (Exception e) {
                    Log.d(logTag, "updateSelfData: No such flag found {onlineclass} : in request");
                    application.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).edit().remove("online_class_key").apply();
                }


                JSONObject responseObj = o.getJSONObject("response");
                if (responseObj.has("data")) {
                    JSONObject dataObject = responseObj.getJSONObject("data");
                    if (dataObject.has("users")) {
                        JSONArray jsonArray = dataObject.getJSONArray("users");

                        // Only the first user sets the attendance flag, and only for roleid "7";
                        // modules are read only when the users array is non-empty.
                        if (jsonArray.length() > 0 && jsonArray.length() > 0) {
                            JSONObject obj = jsonArray.getJSONObject(0);
                            String roleid = obj.getString("roleid");
                            if (roleid.equalsIgnoreCase("7")) {
                                boolean attendance = obj.getBoolean("attendance");
                                SharedPreferences preferences = application.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
                                SharedPreferences.Editor attandance = preferences.edit();
                                attandance.putBoolean("ATTENDANCE_MODULE_SLUG", attendance);
                                attandance.apply();
                            }
                            if (dataObject.has("modules")) {
                                // dictation_allowed is cleared before the scan, so it stays unset
                                // unless a module with id 65 is found.
                                application.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).edit().remove("dictation_allowed").apply();
                                JSONArray moduleArray = dataObject.getJSONArray("modules");
                                if (moduleArray != null && moduleArray.length() > 0) {
                                    for (int i = 0; i < moduleArray.length(); i++) {
                                        JSONObject jsonObjectModule = moduleArray.getJSONObject(i);
                                        // moduleid must be 65 exactly, and the first match wins.
                                        if (jsonObjectModule.getString("moduleid").equals("65")) {
                                            // true = assinment is enable / false = assinment is disable
                                            Log.d(logTag, "Assignment enable moduleid: " + jsonObjectModule.getBoolean("read"));
                                            SharedPreferences preferences = application.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor attandance = preferences.edit();
                                            attandance.putBoolean("dictation_allowed", jsonObjectModule.getBoolean("read"));
                                            attandance.apply();
                                            break;
                                        }
                                    }
                                }
                            }


                        }
                    }

                }

            }



        }catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, "updateSelfData: "+e.getCause());
            Log.e(logTag, "updateSelfData: "+e.getMessage());
            Log.e(logTag, "updateSelfData: "+String.valueOf(e.getClass()));
            Log.e(logTag, "updateSelfData: "+Arrays.toString(e.getStackTrace()));
            Log.d(logTag, "updateSelfData: No such flag found {ATTENDANCE} : in request");
        }

        try {
            // The first decoded user is treated as the main user and the rest as children.
            List<User> users = NoteUtils.decodeLoginData(o.getJSONObject("response"), application.getBaseContext());
            if (users == null || users.isEmpty()) {
                return;
            }
            User user01 = users.get(0);
            if (user01 != null) {
                boolean exists = userRepository.existsById(user01.id);
                if (exists) {
                    UoloLogger.info(logTag, "update user : " + user01.mobile1 + " " + user01.username);
                    //then check if the user is current loggedinuser
                    if (loggedInUser != null && user01.id.equals(loggedInUser.id)) {
                        // For the current user, the local individual_channels are kept and
                        // subscriptions are only added, never dropped. Example: local "a,b," and
                        // server "b,c" give "a,b,c,": "b" is already found and "c" is appended
                        // after the trailing comma.
                        user01.individual_channels = loggedInUser.individual_channels;
                        String[] subscribedChannels = user01.subscribedChannels.split(",");
                        UoloLogger.info(logTag, "newSubScribedChannels - " + user01.subscribedChannels);
                        UoloLogger.info(logTag, "OldSubscribedChannels - " + loggedInUser.subscribedChannels);
                        for (String channelId : subscribedChannels) {
                            if (channelId.trim().length() > 0 && loggedInUser.subscribedChannels.indexOf(channelId) < 0) {
                                UoloLogger.info(logTag, "make update groups true");
                                // Adds a separating comma when the string does not already end in
                                // one, and leaves a trailing comma after each appended id.
                                if (loggedInUser.subscribedChannels.isEmpty() || loggedInUser.subscribedChannels.charAt(loggedInUser.subscribedChannels.length() - 1) == ',') {
                                    loggedInUser.subscribedChannels = loggedInUser.subscribedChannels + channelId + ",";
                                }
                                else {
                                    loggedInUser.subscribedChannels = loggedInUser.subscribedChannels + "," + channelId + ",";
                                }
                            }
                        }
                        user01.subscribedChannels = loggedInUser.subscribedChannels;
                        UoloLogger.info(logTag, "AllNewSubscribedChannels - " + loggedInUser.subscribedChannels);
                        userRepository.updateUser(user01);
                    }
                    else {
                        // A different id means the server now reports another main user: the gcm
                        // ids are copied from the old user and the stored logged-in id switches to
                        // the new one before MainUserChanged is posted.
                        loadLoggedInUser();
                        user01.gcm_id = loggedInUser.gcm_id;
                        user01.old_gcm_id = loggedInUser.old_gcm_id;
                        userRepository.updateUser(user01);
                        NoteUtils.updateLoggedInUserId(App.getInstance(), user01.id);
                        //change main user
                        loadLoggedInUser();
                        EventBus.getDefault().post(new MainUserChanged());
                    }
                }
                else {
                    UoloLogger.info(logTag, "create user : " + user01.mobile1 + " " + user01.username);
                    userRepository.insertUser(user01);
                }
                if (user01.students != null) {
                    //update student db
                    StudentRepository studentRepository = new StudentRepository(application);
                    for (int i = 0; i < user01.students.size(); i++) {
                        // Students are matched by pid; entries without a pid are skipped.
                        Student student = user01.students.get(i);
                        if (student != null && student.pid != null && !student.pid.isEmpty()) {
                            if (studentRepository.existsByPid(student.pid)) {
                                studentRepository.updateStudent(student);
                            }
                            else {
                                studentRepository.insertStudent(student);
                            }
                        }
                    }
                    studentRepository.resetDatabase();
                }
                for (int i = 1; i < users.size(); i++) {
                    User user = users.get(i);
                    if (user != null) {
                        UoloLogger.info(logTag, "add child user to db : " + user.id + " " + user.fname);
                        boolean childExists = userRepository.existsById(user.id);
                        if (childExists) {
                            userRepository.updateUser(user);
                        }
                        else {
                            userRepository.insertUser(user);
                        }
                    }
                }
                // The user is reloaded last so the in-memory copy holds all the writes above
                // before the events go out.
                loadLoggedInUser();
                EventBus.getDefault().post(new WebSocketResponseEvent(42, ""));
                EventBus.getDefault().post(new WebSocketResponseEvent(47, ""));
                UoloLogger.info(logTag, " Posting EVENT_FACEBOOK_SYNC_OPTION ");
                EventBus.getDefault().post(new WebSocketResponseEvent(49, ""));

                UoloLogger.info(logTag, "Posting Feed Event");
                EventBus.getDefault().post(new FeedEvent(0));
                EventBus.getDefault().post(new FeedEvent(2));
                return;
            }
            UoloLogger.error(logTag, "parsed user is null");
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        catch (ParseException e) {
            UoloLogger.errorWithException(logTag, "ParseException", e);
            Crashlytics.logException(e);
        }
    }

    private User getCurrentUser() {
        if (loggedInUser == null) {
            loadLoggedInUser();
        }
        return loggedInUser;
    }

    private void sendNotesAcknowledgement() {
        try {
            UoloLogger.info(logTag, "Sending Notes Acknowledgement");
            JSONObject object = NoteUtils.getNotesAckRequest(getCurrentUser(), application.getBaseContext());
            sendRequest(new RequestObject(object.toString()), false);
        }
        catch (Exception e) {
            UoloLogger.info(logTag, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void sendClickAcknowledgement(String content_id) {
        try {
            UoloLogger.info(logTag, "Sending Click Acknowledgement");
            JSONObject object = NoteUtils.getClickLinkRequest(getCurrentUser(), content_id, application.getBaseContext());
            sendRequest(new RequestObject(object.toString()), false);
        }
        catch (Exception e) {
            UoloLogger.info(logTag, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void getUpdatedGroups() {
        // Asks for groups changed since the stored group sync time, or since 172800000 ms (two
        // days) ago when none is stored, formatted as yyyy-MM-dd HH:mm:ss. Nothing is sent without
        // a user.
        UoloLogger.info(logTag, "getUpdatedGroupsDataFromServer");
        if (loggedInUser == null) {
            if (!loadLoggedInUser()) {
                UoloLogger.error(logTag, "failed to load logged in user");
            }
        }
        lastGroupSyncTs = NoteUtils.getLastTimeSyncGroup(App.getInstance());
        if (lastGroupSyncTs == null) {
            Date twoDaysBack = new Date(new Date().getTime() - 172800000L);
            lastGroupSyncTs = DateUtils.formatDate(twoDaysBack, "yyyy-MM-dd HH:mm:ss");
        }
        try {
            if (loggedInUser != null) {
                JSONObject object = NoteUtils.getBaseRequest(loggedInUser, App.getInstance());
                object.put("request", "get_updated_groups/v3.0");
                object.put("lastsyncts", lastGroupSyncTs);
                sendRequest(new RequestObject(object.toString()), false);
            }
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void saveUpdatedGroups(JSONObject jSONObject) {
        // Stores the new group sync time before applying the groups, then updates channels and
        // records membership changes the same way saveGroupDetails does; the user's own
        // subscriptions are not changed here.
        try {
            JSONObject response = jSONObject.getJSONObject("response");
            List<Channel> channelList = NoteUtils.getChannelsDetail(response.getJSONArray("groups"));
            if (response.has("syncts")) {
                lastGroupSyncTs = response.getString("syncts");
                NoteUtils.setLastTimeSyncGroup(App.getInstance(), lastGroupSyncTs);
            }
            if (channelList != null && !channelList.isEmpty()) {
                for (Channel channel : channelList) {
                    boolean exists = channelRepository.existsChannel(channel.id);
                    if (exists) {
                        if (channel.isgroupdelted || channel.systemIsDeleted) {
                            channelChanges.put(channel.id, new Pair<>(NoteUtils.getListOfIds(channel.subscribers), 2));
                        }
                        else {
                            Channel currCh = channelRepository.getChannelById(channel.id);
                            Set<String> newMembers = getAddedMemberIds(currCh.subscribers, channel.subscribers);
                            if (newMembers.size() > 0)
                                channelChanges.put(channel.id, new Pair<>(newMembers, 3));
                            Set<String> removedMembers = getRemovedMemberIds(currCh.subscribers, channel.subscribers);
                            if (removedMembers.size() > 0)
                                channelChanges.put(channel.id + "r", new Pair<>(removedMembers, 4));
                        }
                        channelRepository.updateChannel(channel);
                    }
                    else {
                        channelChanges.put(channel.id, new Pair<>(NoteUtils.getListOfIds(channel.subscribers), 1));
                        channelRepository.addChannel(channel);
                    }
                }
                EventBus.getDefault().post(new WebSocketResponseEvent(47, "", channelChanges));
                EventBus.getDefault().post(new WebSocketResponseEvent(42, ""));
            }
            int more = response.getInt("more");
            if (more > 0) {
                getUpdatedGroups();
            }
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        catch (ParseException e) {
            UoloLogger.errorWithException(logTag, "ParseException", e);
            Crashlytics.logException(e);
        }
    }

    private void getUpdatedUsers() {
        // Same pattern as getUpdatedGroups, with the user sync time and a fallback of 864000000 ms
        // (ten days) before now.
        UoloLogger.info(logTag, "getUpdatedUsersData");
        if (loggedInUser == null) {
            if (!loadLoggedInUser()) {
                UoloLogger.error(logTag, "failed to load logged in user");
            }
        }
        lastUserSyncTs = NoteUtils.getLastTimeSyncUser(App.getInstance());
        if (lastUserSyncTs == null) {
            Date tenDaysBack = new Date(new Date().getTime() - 864000000L);
            lastUserSyncTs = DateUtils.formatDate(tenDaysBack, "yyyy-MM-dd HH:mm:ss");
        }
        try {
            JSONObject object = NoteUtils.getBaseRequest(loggedInUser, App.getInstance());
            object.put("request", "get_updated_users/v3.0");
            object.put("lastsyncts", lastUserSyncTs);
            sendRequest(new RequestObject(object.toString()), false);
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void saveUpdatedUsers(JSONObject jSONObject) {
        // Stores the user sync time, then inserts or updates every other user and refreshes the
        // name and pictures of each one's one-to-one channel, whose id is the user's id.
        try {
            JSONObject response = jSONObject.getJSONObject("response");
            List<User> userList = NoteUtils.getUsersDetail(response.getJSONArray("users"));
            if (response.has("syncts")) {
                lastUserSyncTs = response.getString("syncts");
                NoteUtils.setLastTimeSyncUser(App.getInstance(), lastUserSyncTs);
            }
            if (userList != null && !userList.isEmpty()) {
                for (User user : userList) {
                    // The logged-in user and the children are skipped here. refresh_me keeps them up
                    // to date.
                    if (user.id.equals(loggedInUser.id) || ("," + loggedInUser.child_references).contains("," + user.id + ",")) {
                        continue;
                    }
                    //check in user db
                    boolean exists = userRepository.existsById(user.id);
                    if (exists) {
                        UoloLogger.info(logTag, "saveUpdatedUserData - " + "update user " + user.username + " " + user.mobile1 + " " + user.id);
                        userRepository.updateUser(user);
                        if (channelRepository.existsChannel(user.id)) {
                            Channel channel = channelRepository.getChannelById(user.id);
                            if (channel != null) {
                                UoloLogger.info(logTag, "updating indieChannel");
                                channel.name = user.fname + " " + user.lname;
                                channel.profile_pic_url = user.profile_pic_url;
                                channel.profile_pic_local_path = user.profile_pic_local_path;
                                channel.systemUpdatedAt = new Date();
                                channelRepository.updateChannel(channel);
                            }
                            else {
                                UoloLogger.error(logTag, "indie channel not found");
                            }
                        }
                        else {
                            UoloLogger.error(logTag, "indie channel not found");
                        }
                    }
                    else {
                        userRepository.insertUser(user);
                    }
                }
            }
            int more = response.getInt("more");
            if (more > 0) {
                getUpdatedUsers();
            }
            EventBus.getDefault().post(new WebSocketResponseEvent(47, "", channelChanges));
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        catch (ParseException e) {
            UoloLogger.errorWithException(logTag, "ParseException", e);
            Crashlytics.logException(e);
        }
    }

    private void setSslSocketFactory() {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        }
        catch (AssertionError e) {
            UoloLogger.errorWithThrowable(logTag, "AssertionError", e);
        }
        catch (Exception e) {
            UoloLogger.errorWithException(logTag, "Exception", e);
        }
    }

    private String getNoteMessageText(Note note) {
        // Builds the one-line notification text for a note by note_type. Survey text comes from
        // the quiz JSON in message, with the note title as fallback when parsing throws; type 10
        // uses NotetypeUtils' label for its extension.
        UoloLogger.info(logTag, note.note_type + " Note type from gcm");
        String result;
        switch (note.note_type) {
            case 1:
                result = note.message;
                break;
            case 2:
                result = "Checklist: " + note.title;
                break;
            case 3:
                result = "Image: " + note.title;
                break;
            case 4:
                result = "Event: " + note.title;
                break;
            case 6:
                result = "Voice: " + note.title;
                break;
            case 7:
                result = "PDF: " + note.title;
                break;
            case 8:
                result = "Video: " + note.title;
                break;
            case 9:
                result = "Survey: ";
                try {
                    Quiz quiz = new Gson().fromJson(note.message, Quiz.class);
                    // A message that parses to null keeps the bare "Survey: " prefix.
                    if (quiz != null) {
                        result = "Survey: " + quiz.getTitle();
                    }
                }
                catch (Exception e) {
                    result = "Survey: " + note.title;
                    UoloLogger.info(logTag, e.toString());
                    Crashlytics.logException(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,note.message));
                }
                break;
            case 10:
                result = NotetypeUtils.getFileTypeLabel(note.extension_type) + ": " + note.title;
                break;
            default:
                result = note.message;
                break;
        }
        return result;

    }

    private UserObject getComposerUserObject(Note note) {
        //check in cache
        UserObject userObject = null;
        // Caches one UserObject per composer id, so avatars loaded for it are reused, and it needs
        // a logged-in user to build one. It returns null when composer_id is null or the user row
        // is missing, and such misses are not cached.
        if (note.composer_id != null) {
            userObject = userObjectCache.get(note.composer_id);
            if (userObject == null) {
                //check db
                User composer = userRepository.getUserById(note.composer_id);
                if (composer != null) {
                    userObject = new UserObject(composer, loggedInUser.id, this);
                    userObjectCache.put(composer.id, userObject);
                }
            }
        }
        return userObject;
    }

    private Bitmap loadAvatarBitmap(UserObject uo) {
        // Two-pass decode: the first pass reads only the size, computeSampleOptions picks a sample
        // size for tileSize, and the second decodes the smaller bitmap, which is then cropped
        // square. Any exception or Error falls back to a letter tile, and the result is stored on
        // the UserObject.
        Bitmap bitmap = null;
        if (uo.getProfilePicLocalPath() != null && !uo.getProfilePicLocalPath().isEmpty()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeFile(uo.getProfilePicLocalPath(), options);
                options = ImageUploaderUtils.computeSampleOptions(options, tileSize);
                bitmap = BitmapFactory.decodeFile(uo.getProfilePicLocalPath(), options);
                if (bitmap != null) {
                    bitmap = ImageUploaderUtils.cropToSquare(bitmap);
                }
            }
            catch (Exception e) {
                UoloLogger.errorWithException(logTag, "exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
            catch (Error e) {
                UoloLogger.errorWithThrowable(logTag, "error", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
        }
        if (bitmap == null) {
            bitmap = createLetterTile(uo);
        }
        if (bitmap != null) {
            uo.setAvatar(bitmap);
        }
        return bitmap;
    }

    // Create letter tile using the display name
    private Bitmap createLetterTile(UserObject uo) {
        // The provider is built once with the tile font-size dimension; each tile is tileSize by
        // tileSize and drawn from the user's full name.
        Bitmap bmp = null;
        if (letterTileProvider == null) {
            letterTileProvider = new LetterTileProvider(application.getApplicationContext(),
                    application.getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.note_object_tile_font_size));
        }
        bmp = letterTileProvider.createTileBitmap(uo.getFullName(), uo.getFullName(), tileSize, tileSize, true);
        return bmp;
    }

    private void sendNotification(List<Note> list, boolean gcm) {
        // Shows one summary notification, id 2, for all pending notes. With a single note its
        // composer and text form the title and content; with more the title is "New Notes" and the
        // content counts them, so 3 notes give "3 unread notes".
        Log.e(logTag, "sendNotification CAlled");
        int size;
        String title = "", content = "";


        if (!list.isEmpty() && list.size() != 0) {
            size = list.size();
            Note note = list.get(size - 1);
            //single user object
            UserObject uo = getComposerUserObject(note);
            if (uo != null) {
                //single user
                title = uo.getFullName();
                loadAvatarBitmap(uo);
            }
            content = getNoteMessageText(note);
            if (size > 1) {
                title = "New Notes";
                content = String.valueOf(size) + " unread notes";
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(application, "my_channel_01")
                            .setSmallIcon(com.drarobex.dave.baba.vidyalaya.R.drawable.davebaba_logo)
                            .setContentTitle(title)
                            .setContentText(content);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // Sets a title for the Inbox in expanded layout
            inboxStyle.setBigContentTitle("New Notes");
            String prevId = list.get(0).composer_id;

            // Walks from the end so the note added last is the first inbox line.
            for (int j = size - 1; j >= 0; j--) {
                Note lineNote = list.get(j);
                String line = getNoteMessageText(lineNote);
                UserObject lineUser = getComposerUserObject(lineNote);
                if (lineUser != null) {
                    line = lineUser.getFullName() + ": " + line;
                    lineUser.getUserId().equals(prevId);
                }
                inboxStyle.addLine(line);
            }
            mBuilder.setStyle(inboxStyle);
            Intent resultIntent = new Intent(application, NoteListActivity.class);
            resultIntent.putExtra("storyid", "");
            resultIntent.putExtra("local_note_clicked", "90");
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(application, 1,
                    resultIntent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(resultPendingIntent);
            UoloLogger.info(logTag, "sending notification");
            Notification mNotification = mBuilder.build();
            // gcm adds lights, plus sound and vibrate when those are enabled; saveNotes passes
            // true.
            if (gcm) {
                // Creating LED Vibrate and tone; Only if GCM
                mNotification.defaults |= Notification.DEFAULT_LIGHTS;
                if (notifSoundEnabled)
                    mNotification.defaults |= Notification.DEFAULT_SOUND;
                if (notifVibrateEnabled)
                    mNotification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // Nothing is posted unless both the main and local switches are on; the notes stay in
            // pendingNotes either way.
            if (notifMainEnabled && localNotifEnabled) {
                setDeleteIntent(mNotification);
                // my_channel_01 is created on Android O and later only when missing, named after
                // this notification's title, so an existing channel keeps its first name and
                // description.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (notificationManager.getNotificationChannel("my_channel_01") == null) {
                        channel = new NotificationChannel("my_channel_01", title, NotificationManager.IMPORTANCE_HIGH);
                        // Configure the notification channel.
                        channel.setDescription(content);
                        channel.enableVibration(true);
                        notificationManager.createNotificationChannel(channel);
                    }
                }
                // The fixed id 2 replaces the previous summary; onNotificationCommunication
                // cancels it once pendingNotes is empty.
                notificationManager.notify(2, mNotification);
            }
        }
        else {
            UoloLogger.error(logTag, "list is empty");
        }
    }

    private void setDeleteIntent(Notification notification) {
        // Swiping the notification away starts NewNoteNotifDeleteHandler as a service.
        // FLAG_UPDATE_CURRENT with request code 2 keeps a single PendingIntent that is refreshed
        // on each call.
        Intent intent = new Intent(application, NewNoteNotifDeleteHandler.class);
        intent.putExtra("deleting", "91");
        notification.deleteIntent = PendingIntent.getService(
                application,
                2,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void showSimpleNotification(String title, String message) {
        // Posts with id 0 and no tag, without checking the notification switches, so each simple
        // notification replaces the previous one.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(application, "my_channel_01")
                        .setSmallIcon(com.drarobex.dave.baba.vidyalaya.R.drawable.davebaba_logo)
                        .setContentTitle(title)
                        .setContentText(message).setAutoCancel(true);
        Intent resultIntent = new Intent(application, NoteListActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(application, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("my_channel_01") == null) {
                channel = new NotificationChannel("my_channel_01", title, NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel.
                channel.setDescription(message);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
        notificationManager.notify(0, mBuilder.build());
    }

    private void showDiscussionNotification(String discussionId, String title, String message) {
        // An empty discussion id opens the note list with the "Knit" tile, otherwise the question
        // screen. Each notification takes a new id from CommunityUtils under the
        // community-notify-clear tag, so several can show at once, and only when the main and
        // community switches are both on.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(application.getApplicationContext(), "new_descussion_id")
                        .setSmallIcon(com.drarobex.dave.baba.vidyalaya.R.drawable.davebaba_logo)
                        .setContentTitle(title)
                        .setContentText(message);
        Intent intent;
        if (discussionId.isEmpty()) {
            intent = new Intent(application, NoteListActivity.class);
            intent.putExtra("tilename", "Knit");
        }
        else {
            intent = new Intent(application, ViewQuestionActivity.class);
            intent.putExtra("discussionid", discussionId);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(application, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);
        UoloLogger.info(logTag, "DiscussionId :" + discussionId);
        Notification mNotification = mBuilder.build();
        mNotification.defaults |= Notification.DEFAULT_LIGHTS;
        if (notifSoundEnabled)
            mNotification.defaults |= Notification.DEFAULT_SOUND;
        if (notifVibrateEnabled)
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        if (notifMainEnabled && communityNotifEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager.getNotificationChannel("new_descussion_id") == null) {
                    channel = new NotificationChannel("new_descussion_id", "New Discussion", NotificationManager.IMPORTANCE_HIGH);
                    // Configure the notification channel.
                    channel.setDescription("New Discussion");
                    channel.enableVibration(true);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            notificationManager.notify("community-notify-clear", CommunityUtils.getNotificationId(App.getInstance()), mNotification);
            CommunityUtils.nextNotificationId(App.getInstance());
        }
    }

    private void showNewGroupNotification(Channel channel) {
        // Tagged with the channel id under id 3, so each group has its own notification and
        // onNotificationCommunication can cancel the one for a viewed channel. It is posted
        // without checking the main switch.
        String message = "You have been added to " + channel.name + " group";
        if (loggedInUser != null && loggedInUser.id.equals(channel.created_by)) {
            //you created group
            UoloLogger.info(logTag, "user created a new group.");
            message = "You have created a new group - " + channel.name;
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(application, "new_group_id")
                        .setContentText(message)
                        .setSmallIcon(com.drarobex.dave.baba.vidyalaya.R.drawable.davebaba_logo)
                        .setContentTitle("Notes - New Group");
        Intent resultIntent = new Intent(application, NoteListActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(application, 0,
                resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);

        groupNotification = mBuilder.build();
        // Creating LED Vibrate and tone;
        groupNotification.defaults |= Notification.DEFAULT_LIGHTS;
        if (notifSoundEnabled)
            groupNotification.defaults |= Notification.DEFAULT_SOUND;
        if (notifVibrateEnabled)
            groupNotification.defaults |= Notification.DEFAULT_VIBRATE;
        groupNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        groupNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("new_group_id") == null) {
                UoloWebSocketClient.channel = new NotificationChannel("new_group_id", "New Group", NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel.
                UoloWebSocketClient.channel.setDescription("New Group");
                UoloWebSocketClient.channel.enableVibration(true);
                notificationManager.createNotificationChannel(UoloWebSocketClient.channel);
            }
        }
        // Tag plus id forms the key, so a second notice for the same group replaces the first.
        notificationManager.notify(channel.id, 3, groupNotification);
    }

    private void showGroupDeletedNotification(Channel channel) {
        // Uses the fixed id 4, so a newer removal notice replaces an older one.
        String message = "You have been removed from " + channel.name + " group";
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(application, "group_deleted_id")
                        .setContentText(message)
                        .setSmallIcon(com.drarobex.dave.baba.vidyalaya.R.drawable.davebaba_logo)
                        .setContentTitle("Notes - Group Deleted");
        Intent resultIntent = new Intent(application, NoteListActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(application, 0,
                resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);

        Notification alarmNotif = mBuilder.build();
        // Creating LED Vibrate and tone;
        alarmNotif.defaults |= Notification.DEFAULT_LIGHTS;
        if (notifSoundEnabled)
            alarmNotif.defaults |= Notification.DEFAULT_SOUND;
        if (notifVibrateEnabled)
            alarmNotif.defaults |= Notification.DEFAULT_VIBRATE;
        alarmNotif.flags |= Notification.FLAG_AUTO_CANCEL;
        alarmNotif.flags |= Notification.FLAG_SHOW_LIGHTS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("group_deleted_id") == null) {
                UoloWebSocketClient.channel = new NotificationChannel("group_deleted_id", "Group Deleted", NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel.
                UoloWebSocketClient.channel.setDescription("Notes - Group Deleted");
                UoloWebSocketClient.channel.enableVibration(true);
                notificationManager.createNotificationChannel(UoloWebSocketClient.channel);
            }
        }
        notificationManager.notify(4, alarmNotif);
    }

    private void showUpdateNotification() {
        try {
            // Opens the update link through ACTION_VIEW. Only lights and, when enabled, vibrate
            // are added; sound is not.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(application, "app_updated_id")
                            .setContentText("Notes update is available on the playstore. Update your app to get the latest features")
                            .setSmallIcon(com.drarobex.dave.baba.vidyalaya.R.drawable.davebaba_logo)
                            .setContentTitle("Notes - Update");
            Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bit.ly/notes_app"));
            PendingIntent resultPendingIntent = PendingIntent.getActivity(application, 0,
                    resultIntent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(resultPendingIntent);

            Notification alarmNotif = mBuilder.build();
            // Creating LED Vibrate and tone;
            alarmNotif.defaults |= Notification.DEFAULT_LIGHTS;
            if (notifVibrateEnabled)
                alarmNotif.defaults |= Notification.DEFAULT_VIBRATE;
            alarmNotif.flags |= Notification.FLAG_AUTO_CANCEL;
            alarmNotif.flags |= Notification.FLAG_SHOW_LIGHTS;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager.getNotificationChannel("app_updated_id") == null) {

                    channel = new NotificationChannel("app_updated_id", "App Update", NotificationManager.IMPORTANCE_HIGH);
                    // Configure the notification channel.
                    channel.setDescription("Notes - need to update app");
                    channel.enableVibration(true);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            notificationManager.notify(5, alarmNotif);
        }
        catch (Exception e) {
            UoloLogger.info(logTag, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void showForceUpdateNotification() {
        try {
            // Same shape as showUpdateNotification under its own channel, and it shares id 5 with
            // it.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(application, "force_update_id")
                            .setContentText("This App version is no more supported. Please update the app from google play store.")
                            .setSmallIcon(com.drarobex.dave.baba.vidyalaya.R.drawable.davebaba_logo)
                            .setContentTitle("Notes - Update");
            Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bit.ly/notes_app"));
            PendingIntent resultPendingIntent = PendingIntent.getActivity(application, 0,
                    resultIntent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(resultPendingIntent);

            Notification alarmNotif = mBuilder.build();
            // Creating LED Vibrate and tone;
            alarmNotif.defaults |= Notification.DEFAULT_LIGHTS;
            if (notifVibrateEnabled)
                alarmNotif.defaults |= Notification.DEFAULT_VIBRATE;
            alarmNotif.flags |= Notification.FLAG_AUTO_CANCEL;
            alarmNotif.flags |= Notification.FLAG_SHOW_LIGHTS;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager.getNotificationChannel("force_update_id") == null) {

                    channel = new NotificationChannel("force_update_id", "Force Update", NotificationManager.IMPORTANCE_HIGH);
                    // Configure the notification channel.
                    channel.setDescription("Notes - force update");
                    channel.enableVibration(true);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            notificationManager.notify(5, alarmNotif);
        }
        catch (Exception e) {
            UoloLogger.info(logTag, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    //occurs on viewing notification and deleting notification
    public void onNotificationCommunication(NotificationCommunicationEvent event) {
        // Code 1 carries a channel id that was viewed or dismissed: its notes leave pendingNotes,
        // the summary is cancelled once none remain, and that channel's new-group notification is
        // cancelled. Code 2 reloads the preferences and code 3 cancels notification 13.
        if (event.getCode() == 1) {
            String data = event.getMessage();
            if (data == null || data.isEmpty()) {
                return;
            }
            Iterator<Note> iterator = pendingNotes.iterator();
            while (iterator.hasNext()) {
                Note i = iterator.next();
                // contains also matches notes whose comma-separated channel_id includes the id
                // among others.
                if (i.channel_id.equals(data) || i.channel_id.contains(data)) {
                    iterator.remove();
                }
            }
            if (pendingNotes.size() == 0)
                notificationManager.cancel(2);
            notificationManager.cancel(data, 3);
        }
        else if (event.getCode() == 2) {
            loadNotificationPreferences();
        }
        else if (event.getCode() == 3) {
            NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(13);
            UoloLogger.debug(logTag, "cleared eod notification..");
        }
    }


    // Event Processing Functions
    public void onUpdateRequest(UpdateRequestEvent event) {
        // Only version 1 events push updates; the message is passed on as the flag the repository
        // uses to choose which notes to send.
        if (loggedInUser == null) {
            loadLoggedInUser();
        }
        if (event.getVersion() == 1) {
            pushUpdatesToServer(event.getMessage());
        }
    }

    private void pushUpdatesToServer(String readReceiptFlag) {
        // Notes chosen by the repository for the flag are sent with their read time under the key
        // readts.
        UoloLogger.info(logTag, "push updates to server");
        List<Note> pendingNotes = noteRepository.getNotesForUpdate(readReceiptFlag);
        sendNotesUpdate(pendingNotes, "readts");
    }

    private void sendNotesUpdate(List<Note> pendingNotes, String readReceiptFlag) {
        // Splits notes into update_notes/v3.1 requests of at most 100. Example: 250 notes give
        // 0–100, 100–200 and 200–250. Each request is queued and stored in the table by its id
        // until its reply sets the listed notes to state 4.
        int totalSize = pendingNotes.size();
        int sentSize = 0;
        //send in batches of at most 100 notes
        while (sentSize != totalSize) {
            int counter = 100;
            int requiredSize = Math.min(totalSize - sentSize, counter);
            int start = sentSize;
            int end = sentSize + requiredSize;
            UoloLogger.info(logTag, "sending notes between size" + start + " " + end + " " + requiredSize);
            List<Note> sendUpdatedNotesList = new ArrayList<>();
            if (requiredSize == 1) {
                sendUpdatedNotesList.add(pendingNotes.get(start));
                sentSize++;
                UoloLogger.info(logTag, "size = " + sendUpdatedNotesList.size());
            }
            else {
                sendUpdatedNotesList.addAll(pendingNotes.subList(start, end));
                sentSize = end;
            }
            if (sendUpdatedNotesList.size() == 0) {
                UoloLogger.error(logTag, "null list of pending notes");
                return;
            }
            try {
                JSONObject object = NoteUtils.getBaseRequest(loggedInUser, App.getInstance());
                object.put("request", "update_notes/v3.1");
                object.put("version", "3.1");
                JSONArray noteIdArray = new JSONArray();
                for (Note note : sendUpdatedNotesList) {
                    UoloLogger.info(logTag, "updating : " + note.id + " " + note.message);
                    JSONObject noteObj = new JSONObject();
                    noteObj.put("id", note.id);
                    // A missing read time is set to now on the in-memory note only; this method
                    // does not save that change.
                    if (note.note_read_ts == null) {
                        note.note_read_ts = new Date();
                    }
                    String readTs = null;
                    readTs = DateUtils.formatDate(note.note_read_ts, "yyyy-MM-dd HH:mm:ss");
                    noteObj.put(readReceiptFlag, readTs);
                    noteObj.put("resptxt", note.response_text);
                    noteObj.put("opinion", note.user_upvote_response);
                    noteObj.put("ques", note.is_user_questioned);
                    noteIdArray.put(noteObj);
                }
                object.put("notes", noteIdArray);
                // The time zone id and its short name are sent with every batch.
                object.put("timezone", DateUtils.getTimeZoneId());
                object.put("timezonediff", DateUtils.getTimeZoneShortName());
                sendRequest(new RequestObject(object.toString()), false);
            }
            catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
        }
    }

    private void handleUpdateNotesResponse(JSONObject response) {
        // The reply lists the note ids the server accepted; only those notes are set to state 4,
        // and ids not found locally are skipped.
        try {
            JSONArray array = response.getJSONObject("response").getJSONArray("notes");
            for (int i = 0; i < array.length(); i++) {
                String noteId = array.getString(i);
                Note note = noteRepository.getNoteById(noteId);
                if (note != null) {
                    //update note status to updated
                    note.state = 4;
                    noteRepository.updateNote(note);
                    UoloLogger.info(logTag, "updated: " + note.id);
                }
            }
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }
    //end of event processing


    private void handleRetrievedNotes(JSONObject jsonObject) throws JSONException {
        // Marks each returned note as received now with state 2 and posts their ids together in
        // one RetrievedNotesEvent.
        List<Note> notesList = NoteUtils.getNotes(App.getInstance(), jsonObject.getJSONObject("response"), false);
        List<String> ids = new ArrayList<>();
        for (Note note : notesList) {
            note.state = 2;
            note.note_received_ts = System.currentTimeMillis();
            noteRepository.updateNote(note);
            ids.add(note.id);
        }
        EventBus.getDefault().post(new RetrievedNotesEvent(ids));
        UoloLogger.info(logTag, "event posted");
    }

    private void loadNotificationPreferences() {
        // A missing key reads as true, so notifications, sound and vibrate stay on until the user
        // turns them off. onNotificationCommunication calls this again for code 2.
        UoloLogger.info(logTag, "loading notification preferences");
        notifPrefs = application.getSharedPreferences("notif_preferences", prefsMode);
        localNotifEnabled = LocalNotifcationutils.isLocalNotificationEnabled(application);
        notifMainEnabled = notifPrefs.getBoolean("notif_main", true);
        notifSoundEnabled = notifPrefs.getBoolean("notif_sound", true);
        notifVibrateEnabled = notifPrefs.getBoolean("notif_vibrate", true);
        fuzeNotifEnabled = NoteUtils.getFuzeNotificaiton(App.getInstance());
        communityNotifEnabled = NoteUtils.getCommunityNotification(App.getInstance());
    }

    /**
     * Passes when the last connect attempt or open was under 15 seconds ago, posting status 0;
     * otherwise it hands over to connectSocket, which reports an open socket the same way.
     */
    private void testConnection() {
        //a connection made within the last 15 seconds passes the test
        if (lastConnectTime != null && (new Date().getTime() - lastConnectTime.getTime() < 15000)) {
            UoloLogger.info(logTag, "connected 1500000 msecs ago. test pass");
            EventBus.getDefault().post(new WebSocketConnectionEvent(0));
            return;
        }
        connectSocket();
    }

    private void requestMyGroups() {
        // One mygroups request; queueRequest keeps at most one queued and one stored row of this
        // kind.
        try {
            JSONObject object = NoteUtils.getBaseRequest(loggedInUser, App.getInstance());
            object.put("request", "mygroups/v3.0");
            sendRequest(new RequestObject(object.toString()), false);
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void saveMyGroups(JSONObject jSONObject) {
        // Applies a full group list from mygroups or multiple_groups_details, then asks for the
        // details of every user in the user's subscribed channels. Changes go into a local map,
        // separate from the channelChanges field.
        try {
            List<Channel> channelList = NoteUtils.getChannelsDetail(jSONObject.getJSONObject("response").getJSONArray("groups"));
            HashMap channelChanges = new HashMap<>();
            for (Channel channel : channelList) {
                boolean exists = channelRepository.existsChannel(channel.id);
                if (exists) {
                    Channel currCh = channelRepository.getChannelById(channel.id);
                    Set<String> newMembers = getAddedMemberIds(currCh.subscribers, channel.subscribers);
                    if (newMembers.size() > 1)
                        channelChanges.put(channel.id, newMembers);
                    channelRepository.updateChannel(channel);
                }
                else {
                    channelRepository.addChannel(channel);
                }
                UoloLogger.info(logTag, channel.subscribers + " " + channel.admins + " local2s");
            }
            EventBus.getDefault().post(new WebSocketResponseEvent(42, "", channelChanges));
            sendBatchForSubscribedUsers(getSubscribedUserIds());
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        catch (ParseException e) {
            UoloLogger.errorWithException(logTag, "ParseException", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Example: old "a,b" and new "b,c" give {c}.
     */
    private Set<String> getAddedMemberIds(String subscribers, String subscribers1) {
        //new minus old.
        Set<String> memberIds = NoteUtils.getListOfIds(subscribers1);
        memberIds.removeAll(NoteUtils.getListOfIds(subscribers));
        return memberIds;
    }

    /**
     * Example: old "a,b" and new "b,c" give {a}.
     */
    private Set<String> getRemovedMemberIds(String subscribers, String subscribers1) {
        //old minus new
        Set<String> memberIds = NoteUtils.getListOfIds(subscribers);
        memberIds.removeAll(NoteUtils.getListOfIds(subscribers1));
        return memberIds;
    }

    public JSONArray getSubscribedUserIds() {
        // Unions the subscribers of every subscribed channel found locally. The HashSet drops
        // repeats and empty ids are skipped, so a user in three groups appears once; channels
        // missing from the table are skipped.
        JSONArray array = NoteUtils.getSubscribedChannels(loggedInUser);
        Set<String> sortedSet = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                String id = array.getString(i);
                Channel channel = channelRepository.getChannelById(id);
                if (channel != null) {
                    UoloLogger.info(logTag, "channel id: " + channel.id);
                    JSONArray subscribersArray = NoteUtils.getSubscribers(channel);
                    for (int j = 0; j < subscribersArray.length(); j++) {
                        UoloLogger.info(logTag, "found user: " + subscribersArray.getString(j));
                        if (!subscribersArray.getString(j).isEmpty())
                            sortedSet.add(subscribersArray.getString(j));
                    }
                }
            }
            catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
        }
        UoloLogger.info(logTag, "hashset size: " + String.valueOf(sortedSet.size()));
        JSONArray userIdArray = new JSONArray();
        for (String userId : sortedSet) {
            userIdArray.put(userId);
        }
        return userIdArray;
    }

    public void sendBatchForSubscribedUsers(JSONArray userIds) {
        // Batches are sent like fetchUsersDetail's with alreadyQueued=true, so they are not queued
        // and nothing is resent if the socket is down. Each batch replaces the userids put before
        // the loop.
        try {
            JSONObject object = NoteUtils.getBaseRequest(loggedInUser, App.getInstance());
            object.put("request", "usersdetail/v3.0");
            object.put("userids", userIds);
            UoloLogger.info(logTag, "got users: " + String.valueOf(userIds.length()));
            for (int i = 0; i < userIds.length(); i++) {
                UoloLogger.info(logTag, "user id: " + userIds.getString(i));
            }
            List<JSONArray> smallNewUserList = NoteUtils.getSplitUserIdList(userIds);
            for (JSONArray array : smallNewUserList) {
                object.put("userids", array);

                sendRequest(new RequestObject(object.toString()), true);
            }
            UoloLogger.info(logTag, "getUsers data sent");
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    public void saveUsersDetail(JSONObject object) {
        // New users are inserted and skip the channel step. Known users are merged with their
        // stored row by NoteUtils.syncUser before saving, then their one-to-one channel is
        // updated, or created first when the id appears in individual_channels.
        try {
            List<User> userList = NoteUtils.getUsersDetail(object.getJSONObject("response").getJSONArray("users"));
            for (int i = 0; i < userList.size(); i++) {
                UoloLogger.info(logTag, "got user: " + userList.get(i).username);
            }
            for (User user : userList) {
                //check in user db
                boolean exists = userRepository.existsById(user.id);
                Channel channel = null;
                if (!exists) {
                    userRepository.insertUser(user);
                    continue;
                }
                else {
                    User tempUser = userRepository.getUserById(user.id);
                    if (tempUser != null) {
                        User mergedUser = NoteUtils.syncUser(tempUser, user);
                        if (mergedUser != null) {
                            UoloLogger.info(logTag, "saveUsersDetail - " + "update user " + mergedUser.username + " " + mergedUser.mobile1 + " " + mergedUser.id);
                            userRepository.updateUser(mergedUser);
                        }
                    }
                }
                //update the indie channel if it exists or is part of individual channels
                boolean channelExists = channelRepository.existsChannel(user.id);
                // indexOf > 0 matches ids stored after a leading comma. Example:
                // individual_channels ",u2" gives 1 for u2, so its channel is created; an id that
                // is not there gives -1.
                if (channelExists || (loggedInUser.individual_channels.indexOf(user.id) > 0 && !channelExists)) {
                    //update or create indie channel
                    channel = channelRepository.getChannelById(user.id);
                    if (channel == null) {
                        createIndividualChannel(user.id);
                        channel = channelRepository.getChannelById(user.id);
                    }
                    if (channel != null) {
                        UoloLogger.info(logTag, "updating indieChannel");
                        channel.name = user.fname + " " + user.lname;
                        channel.profile_pic_url = user.profile_pic_url;
                        channel.profile_pic_local_path = user.profile_pic_local_path;
                        channel.systemUpdatedAt = new Date();
                        channelRepository.updateChannel(channel);
                    }
                    else {
                        UoloLogger.error(logTag, "indie channel not found");
                    }
                }
                else {
                    UoloLogger.error(logTag, "indie channel not found");
                }
            }
            EventBus.getDefault().post(new WebSocketResponseEvent(47, "", channelChanges));
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        catch (ParseException e) {
            UoloLogger.errorWithException(logTag, "ParseException", e);
            Crashlytics.logException(e);
        }
    }

    public void onServerFetch(ServerFetchEvent event) {
        UoloLogger.info(logTag, "ServerFetchEvent");
        // 59 fetches the listed users, skipping an empty list; 60 sends one group_details request
        // per group id.
        switch (event.getFetchId()) {
            case 59:
                String[] userIds = event.getItems();
                if (userIds == null || userIds.length == 0) {
                    return;
                }
                fetchUsersDetail(Arrays.asList(userIds));
                break;
            case 60:
                String[] groupIds = event.getItems();
                if (groupIds != null) {
                    for (String groupId : groupIds) {
                        sendGroupDetailsRequest(groupId);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFetchEvent(ServerFetchEvent event) {
        onServerFetch(event);
    }

    public void onAppServerEvent(AppServerEvent event) {
        // Code 1 sends a click acknowledgement for the content id carried in the message.
        if (event.getCode() == 1) {
            sendClickAcknowledgement(event.getMessage());
        }
    }

    // Request and click-link events posted on the EventBus (settings, content feed).
    public void onEvent(WebSocketRequestEvent event) {
        // EventBus delivers these onEvent methods on the posting thread, so onWebSocketRequest
        // runs on whichever thread posted the event.
        onWebSocketRequest(event);
    }

    public void onEvent(AppServerEvent event) {
        onAppServerEvent(event);
    }

    private void handleNewToken(JSONObject object) {
        // Ignores an empty token. Otherwise the token goes to the user row, the login details and
        // NoteUtils storage, listeners are told, every queued request gets the token, and the
        // queue is flushed at once.
        try {
            String token = object.getJSONObject("response").getString("newtoken");
            if (token.isEmpty()) {
                UoloLogger.error(logTag, "empty token");
                return;
            }
            UoloLogger.info(logTag, "new token received");

            if (!loadLoggedInUser()) {
                UoloLogger.error(logTag, "unable to load user");
                return;
            }
            loggedInUser.authtoken = token;
            LoginDetailsRepository loginDetailsRepository = new LoginDetailsRepository(App.getInstance());
            loginDetailsRepository.updateToken(token);
            NoteUtils.updateToken(App.getInstance(), token);
            UoloLogger.info(logTag, "changeToken - " + "update user " + loggedInUser.username + " " + loggedInUser.mobile1 + " " + loggedInUser.id);
            userRepository.updateUser(loggedInUser);
            EventBus.getDefault().post(new WebSocketResponseEvent(46, token));
            EventBus.getDefault().post(new CommunityEvent(2));
            // Tokens are rewritten before the flush; the flush would otherwise resend the old
            // token and get the same expiry reply again.
            updatePendingRequestTokens(token);
            processRequestQueue();
        }
        catch (JSONException e) {
            UoloLogger.errorWithException(logTag, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private synchronized void updatePendingRequestTokens(String token) {
        //update the token of every queued request; requests that cannot be parsed are dropped
        Iterator<Map.Entry<String, RequestObject>> iterator = requestQueue.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, RequestObject> entry = iterator.next();
            RequestObject object = entry.getValue();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(object.getMessage());
                jsonObject.put("token", token);
                object.setMessage(jsonObject.toString());
                UoloLogger.info(logTag, "new request: " + object.getMessage());
            }
            catch (JSONException e) {
                UoloLogger.errorWithException(logTag, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                iterator.remove();
            }
        }
    }

    public void onAlarmEvent(AlarmEvent event) {
        // Code 1 is the periodic alarm: a throttled notes fetch, the twelve-hour self, group and
        // user sync, and FCM registration. Code 2 fetches users for missing one-to-one channels;
        // code 3 shows a story notification from the FeedEvent payload.
        UoloLogger.info(logTag, "Got Alarm Event");
        int eventType = event.getCode();
        switch (eventType) {
            case 1:
                UoloLogger.info(logTag, "alarm received");
                getLatestNotes(NoteUtils.periodic);
                checkDailyPrefs();
                break;
            case 2:
                checkDailyPrefsForChannels();
                break;
            case 3:
                FeedEvent feedEvent = (FeedEvent) event.getPayload();
                showUserEngageNotification("new_story", feedEvent.getTitle(), feedEvent.getSummary(), feedEvent.getActionUrl(), "", feedEvent.getImageUrl(), feedEvent.getFooter(), false);
                break;
        }
    }

    public void onAppUpgradeEvent(AppUpGradeEvent event) {
        // Version code 1 forces a fresh login-details fetch; until it completes, sendRequest holds
        // every request.
        if (event.getVersionCode() == 1) {
            //call get login details from server in background
            UoloLogger.info(logTag, "getLoginDetails event is received");
            loginDetailsFetched = false;
            fetchLoginDetails();
        }
        else if (event.getVersionCode() == 2) {
            checkDailyPrefsForChannels();
        }
    }

    public void onNetworkConnectivity(NetworkConnectivityEvent event) {
        // State 2 fetches notes after a 2-second delay and state 3 at once; both use the onConnect
        // source, which getLatestNotes does not throttle.
        switch (event.getConnectivityState()) {
            case 2:
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getLatestNotes(NoteUtils.onConnect);
                    }
                }, 2000);
                break;
            case 3:
                getLatestNotes(NoteUtils.onConnect);
                break;
            default:
                break;
        }
    }

    private void checkDailyPrefs() {
        // Every call registers for FCM. The self, group and user syncs and the daily cleanup run
        // only when 43200000 ms (twelve hours) have passed since the stored update time, which is
        // then reset.
        DailyPrefsUtils dailyPrefsUtils = DailyPrefsUtils.getInstance();
        if (dailyPrefsUtils == null)
            dailyPrefsUtils = DailyPrefsUtils.newInstance(application);
        long oldTime = dailyPrefsUtils.getUpdateTime();
        Date now = new Date();
        if (now.getTime() - oldTime >= 43200000L) {
            UoloLogger.info("checkDailyPrefs", "Check for updates.. :");
            getSelfDataFromServer();
            getUpdatedGroups();
            getUpdatedUsers();
            dailyPrefsUtils.setUpdateTime(now);
            noteRepository.runDailyCleanup();
        }
        registerForFcm();
    }

    private void registerForFcm() {
        if (loggedInUser == null) {
            loadLoggedInUser();
        }
        // The token arrives later on a success listener; a failed lookup is not handled here.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String REG_ID = instanceIdResult.getToken();
                registerGcmId(REG_ID);
            }
        });
    }

    public void registerGcmId(String REG_ID) {
        // Offline calls only log. An unchanged token returns at once; a new one is stored with the
        // time, the previous id moves to old_gcm_id and the device details are sent. An exception
        // is logged and followed by a 500 ms sleep.
        UoloLogger.info(logTag, "register for gcm in background");
        Log.d(logTag, "registerForFCM: "+REG_ID);
        if (!NetworkUtils.isNetworkAvailable(application, true)) {
            UoloLogger.info(logTag, "GCM Call is made when device not connected to internet.");
        }
        else {
            try {
                if (loggedInUser != null && loggedInUser.gcm_id != null && !loggedInUser.gcm_id.isEmpty()) {
                    if (REG_ID.equals(loggedInUser.gcm_id)) {
                        // performing checks against locally stored reg id and new rec id
                        return;
                    }
                }
                PlayServicesUtils.storeRegistrationId(application, REG_ID, new Date());
                loggedInUser.old_gcm_id = loggedInUser.gcm_id;
                loggedInUser.gcm_id = REG_ID;
                //update gcm id on server
                updateGcmIdOnServer();
                UoloLogger.info(logTag, "REG_ID = " + REG_ID);
                Log.d(logTag, "registerForFCM: changed:  "+REG_ID);
            }
            catch (Exception ex) {
                try {
                    UoloLogger.info(logTag, "FCM Registration failed");
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        UoloLogger.info(logTag, e.toString());
                    }
                }
                catch (Exception ex1) {
                    UoloLogger.errorWithException(logTag, "Exception", ex1);
                }
            }
        }
    }

    private void updateGcmIdOnServer() {
        // Builds an updatedevicedetail request and sends it through request code 2, so it is
        // queued, replaces any queued or stored request of its kind, and survives a restart until
        // answered. A null gcm_id stops it before sending.
        UoloLogger.info(logTag, "updateGCMID on Server");
        JSONObject client = null;
        JSONObject base = null;
        try {
            final String deviceId = DeviceDetailsUtils.getDeviceId(application);
            final String account = DeviceDetailsUtils.getAccountName(application);
            if (loggedInUser == null) {
                return;
            }
            client = NoteUtils.getDeviceInfoForLogin(application, loggedInUser);
            base = NoteUtils.getBaseRequest(loggedInUser, application);
            base.put("request", "updatedevicedetail/v3.0");
            base.put("version", "3.0");
            base.put("type", "g");
            base.put("android_app_version", 2302);
            if (loggedInUser.old_gcm_id == null) {
                loggedInUser.old_gcm_id = "";
            }
            if (loggedInUser.gcm_id == null) {
                UoloLogger.error(logTag, "GCM ID is null");
                return;
            }

            base.put("deviceid", deviceId);
            base.put("mailid", account);
            base.put("isFcm", true);
            base.put("deviceinfo", client);
            WebSocketRequestEvent requestEvent = new WebSocketRequestEvent(2, base.toString());
            onWebSocketRequest(requestEvent);
        }
        catch (JSONException e) {
            UoloLogger
                    .errorWithException(logTag, "JSONException", e);
        }
    }

    /**
     * Only records the request: a publish_on_fb row keyed by the current time, holding the note's
     * local id. The constructor skips these rows when restoring the queue.
     */
    public void publishOnFacebook(Note note) {
        //store the request in database
        ServerRequest serverRequest = new ServerRequest();
        serverRequest.id = String.valueOf(System.currentTimeMillis());
        serverRequest.request = "publish_on_fb";
        serverRequest.message = note.local_id;
        UoloLogger.info(logTag, "Facebook -- starting facebookservice " + note.local_id);
        serverRequestRepository.insertRequest(serverRequest);
        UoloLogger.info(logTag, "Facebook -- starting facebookservice ");
    }

    public synchronized void fetchLoginDetails() {
        // Runs only while login details are missing and no fetch is pending. It needs a user and a
        // stored user name; without either it clears the pending flag and returns, and the reply
        // goes to loginDetailsCallback.
        if (!loginDetailsFetched) {
            if (loginDetailsInProgress) {
                UoloLogger.info(logTag, "getLoginDetails from server already in progress");
                return;
            }
            UoloLogger.info(logTag, "getLoginDetails from server");
            loginDetailsInProgress = true;
            initApiClient();
            if (null != loggedInUser) {
                UoloLogger.info(logTag, "upgrade_app/v3.0");
                UoloLogger.info(logTag, "3.0");
                UoloLogger.info(logTag, loggedInUser.id);
                String userName = NoteUtils.getUserName(application.getBaseContext());
                if (userName == null) {
                    UoloLogger.info(logTag, "User Name is null");
                    loginDetailsInProgress = false;
                    return;
                }
                UoloLogger.info(logTag, userName);
                UoloLogger.info(logTag, NoteUtils.getDeviceInfoForLogin(application.getBaseContext(), loggedInUser).toString());
                UoloLogger.info(logTag, "HTTPS request sent to get loginDetails");
                notesApi.getLoginDetails("upgrade_app/v3.0",
                        "3.0",
                        loggedInUser.id,
                        loggedInUser.authtoken,
                        userName,
                        NoteUtils.getDeviceInfoForLogin(application.getBaseContext(), loggedInUser).toString(),
                        loginDetailsCallback);
                UoloLogger.info(logTag, " GetLoginDeviceDetails request is sent");
            }
            else {
                loginDetailsInProgress = false;
            }
        }
        else UoloLogger.info(logTag, "Login Details are already fetced");
    }

    public void checkDailyPrefsForChannels() {
        // Fetches users for one-to-one ids that have no channel yet. The empty part from the
        // leading comma in individual_channels is dropped by fetchUsersDetail's empty-id filter.
        try {
            if (loggedInUser == null) {
                loadLoggedInUser();
            }
            List<String> channelsList = new ArrayList<>();
            String[] individual_channels = loggedInUser.individual_channels.split(",");
            for (String channel : individual_channels) {
                if (!channelRepository.existsChannel(channel)) {
                    channelsList.add(channel);
                }
            }
            if (channelsList.size() > 0)
                fetchUsersDetail(channelsList);
        }
        catch (Exception e) {
            UoloLogger.errorWithException(logTag, "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void initApiClient() {
        // Built once, with 120-second read and connect timeouts on the OkHttp client.
        if (notesApi == null) {
            int timeout = 120;
            OkHttpClient httpClient = new OkHttpClient();
            httpClient.setReadTimeout(timeout, TimeUnit.SECONDS);
            httpClient.setConnectTimeout(timeout, TimeUnit.SECONDS);
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint("https://app.notesapp.example/")
                    .setClient(new OkClient(httpClient)).build();
            UoloLogger.info(logTag, "https://app.notesapp.example/");
            notesApi = restAdapter.create(NotesAPI.class);
        }
    }

    /**
     * Local data is cleared whether the server call succeeds or fails, so a failed logout still
     * signs the user out on the device.
     */
    Callback<Response> logoutCallback = new Callback<Response>() {
        @Override
        public void success(Response result, Response response) {
            handleLogoutResponse(result, response);
        }

        public void handleLogoutResponse(Response result, Response response) {
            UoloLogger.info(logTag, "logout is success");
            clearLocalSession();
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.info(logTag, "logout call failed " + error.toString());
            clearLocalSession();
        }
    };
    /**
     * On success 1 the details are saved, the stored flag cleared, loginDetailsFetched set and the
     * queue flushed; response code 502 clears the session instead. Periodic jobs start after every
     * other outcome. A failed call only clears the pending flag, so the next sendRequest tries
     * again.
     */
    Callback<Response> loginDetailsCallback = new Callback<Response>() {
        @Override
        public void success(Response result, Response response) {
            handleLoginDetailsResponse(result, response);
        }

        public void handleLoginDetailsResponse(Response apiResponse, Response response) {
            UoloLogger.info(logTag, "loginDetails response success");
            String rawData = NetworkUtils.responseToString(apiResponse);
            if (rawData == null) {
                UoloLogger.info(logTag, "response is null");
            }
            try {
                UoloLogger.info(logTag, rawData);
                if (new JSONObject(rawData).getInt("success") == 1) {
                    NoteUtils.updateLoginDetails(new JSONObject(rawData), application.getBaseContext());
                    NoteUtils.setLoginDetailsFlag(application.getBaseContext(), false);
                    // Set before the flush so sendRequest inside processRequestQueue sees the
                    // details as fetched and sends instead of fetching again.
                    loginDetailsFetched = true;
                    processRequestQueue();
                }
                else if (new JSONObject(rawData).getInt("response_code") == 502) {
                    clearLocalSession();
                    loginDetailsInProgress = false;
                    return;
                }
            }
            catch (Exception e) {
                UoloLogger.info(logTag, "Error Occued while getting LoginDetails :: " + e.toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
            UoloLogger.info(logTag, "getting login details completed");
            loginDetailsInProgress = false;
            PeriodicJobsUtil.startPeriodicJobs(App.getInstance());
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.error(logTag, "getting loginDetails Failed " + error.toString());
            loginDetailsInProgress = false;
        }
    };


    private void sendLogoutRequest() {
        //make logout request; local data is cleared once the call completes or fails
        try {
            initApiClient();
            if(loggedInUser==null){
                loadLoggedInUser();
            }
            // Sends the user id, token, login id, gcm id and device ids; any exception while
            // building the call clears local data at once.
            notesApi.logout(loggedInUser.id,
                    NoteUtils.getToken(App.getInstance()),
                    NoteUtils.getLoginId(App.getInstance()), "logout/v3.0", "3.0",
                    loggedInUser.gcm_id,
                    "",
                    "g",
                    DeviceDetailsUtils.getDeviceId(App.getInstance()),
                    NoteUtils.getDeviceUniqueId(App.getInstance()),
                    logoutCallback);
        }
        catch (Exception e) {
            UoloLogger.info(logTag, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            clearLocalSession();
        }
    }

    public void showUserEngageNotification(String type, String notetitle, String message, String imageurl, String channel_id, String id, String content_url, boolean readLater) {
        //check if notifications are enabled or not
        if (fuzeNotifEnabled && notifMainEnabled) {
            UoloLogger.info(logTag, "buildNotification id= " + id);
            // A time-based id keeps each notification separate, and the random PendingIntent
            // request code keeps the extras of different notifications from overwriting each
            // other.
            int notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
            Intent intent;
            if (type.compareTo("inbox") == 0 &&
                    !TextUtils.isEmpty(channel_id)) {
                if (new ChannelRepository(App.getInstance()).getChannelById(channel_id) != null)
                    intent = new Intent(application, ChannelActivity.class);
                else
                    intent = new Intent(application, NoteListActivity.class);
            }
            else if (type.compareTo("compose") == 0 &&
                    !TextUtils.isEmpty(channel_id)) {
                if (new ChannelRepository(App.getInstance()).getChannelById(channel_id) != null)
                    intent = new Intent(application, ChannelActivity.class);
                else
                    intent = new Intent(application, NoteListActivity.class);
            }
            else if (type.compareTo("profile") == 0) {
                intent = new Intent(application, StudentProfileActivity.class);
            }
            else if (type.compareTo("new_story") == 0) {
                if (!NoteUtils.isFeedEnabled(loggedInUser)) {
                    return;
                }
                NoteUtils.setFeedUnreadCount(App.getInstance(), "1+");
                EventBus.getDefault().post(new GroupListEvent(6, ""));
                intent = new Intent(application, NoteListActivity.class);
                intent.putExtra("notificationid", notificationId);
                if (TextUtils.isEmpty(id)) {
                    intent.putExtra("storyid", "-");
                }
                else {
                    intent.putExtra("storyid", id);
                }
                intent.putExtra("url", content_url);
            }
            else if (type.compareTo("payment") == 0 &&
                    NoteUtils.isPaymentsEnabled(loggedInUser)) {
                intent = new Intent(application, PaymentActivity.class);
            }
            else {
                intent = new Intent(application, NoteListActivity.class);
            }
            intent.putExtra("user_id", loggedInUser.id);
            intent.putExtra("channel_id", channel_id);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(application, new Random().nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(application, "user_engage_id");
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            bigTextStyle.setBigContentTitle(notetitle);
            mBuilder.setStyle(bigTextStyle);
            mBuilder.setContentText(message);
            mBuilder.setContentTitle(notetitle);
            mBuilder.setSmallIcon(com.drarobex.dave.baba.vidyalaya.R.drawable.davebaba_logo);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setAutoCancel(true);
            // Read-later adds three actions: read now, and two alarms that pass the story data to
            // AlarmBroadcastReceiver with story_delay 4 and 5.
            if (readLater && type.compareTo("new_story") == 0 && NoteUtils.isFeedEnabled(loggedInUser)) {
                String[] alarmData = {notetitle,
                        message,
                        imageurl,
                        id,
                        notificationId + "",
                        content_url};
                UoloLogger.info(logTag, " " + alarmData[0] + "-" + alarmData[1] + "-" + alarmData[2] + "-" + alarmData[3]);
                Intent onehourintent = new Intent(App.getInstance(), AlarmBroadcastReceiver.class);
                int onehourrequestid = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
                onehourintent.putExtra("requestCode", onehourrequestid);
                onehourintent.putExtra("data", alarmData);
                onehourintent.putExtra("story_delay", 4);
                onehourintent.putExtra("url", content_url);
                PendingIntent pendingOneHourIntent;
                pendingOneHourIntent = PendingIntent.getBroadcast(App.getInstance(), (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                        onehourintent, PendingIntent.FLAG_IMMUTABLE);
                Intent twohourintent = new Intent(App.getInstance(), AlarmBroadcastReceiver.class);
                int twohourrequestid = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
                twohourintent.putExtra("requestCode", twohourrequestid);
                twohourintent.putExtra("data", alarmData);
                twohourintent.putExtra("story_delay", 5);
                twohourintent.putExtra("url", content_url);
                PendingIntent pendingTwoHourIntent;
                pendingTwoHourIntent = PendingIntent.getBroadcast(App.getInstance(), (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                        twohourintent, PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action readLater_action = new NotificationCompat.Action(com.drarobex.dave.baba.vidyalaya.R.drawable.selector_bg_white_drawable, "Read Now", resultPendingIntent);
                NotificationCompat.Action readLaterone_action = new NotificationCompat.Action(com.drarobex.dave.baba.vidyalaya.R.drawable.ic_timer_black_24dp, "1hr", pendingOneHourIntent);
                NotificationCompat.Action readLatertwo_action = new NotificationCompat.Action(com.drarobex.dave.baba.vidyalaya.R.drawable.ic_timer_black_24dp, "2hr", pendingTwoHourIntent);
                mBuilder.addAction(readLater_action);
                mBuilder.addAction(readLaterone_action);
                mBuilder.addAction(readLatertwo_action);

            }
            // With an image, Picasso loads it on an AsyncTask and the notification is posted from
            // there in big-picture style; if the load throws, nothing is posted.
            if (imageurl != null && !TextUtils.isEmpty(imageurl)) {
                try {
                    new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            try {
                                Bitmap bitmap = Picasso.get().load(imageurl).get();
                                mBuilder.setStyle(new NotificationCompat.BigPictureStyle().setBigContentTitle(notetitle).setSummaryText(message).bigPicture(bitmap));
                                postNotification(mBuilder, id, notificationId);
                            }
                            catch (Exception e) {
                                UoloLogger.info(logTag, e.toString());
                                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
                            }
                            return null;
                        }
                    }.execute();
                }
                catch (Exception e) {
                    UoloLogger.info(logTag, e.toString());
                }
            }
            else {
                postNotification(mBuilder, id, notificationId);
            }
        }
        else {
            UoloLogger.info(logTag, "Fuze Notifications-" + fuzeNotifEnabled + " Main Notifications-" + notifMainEnabled);
        }
    }

    public void postNotification(NotificationCompat.Builder mBuilder, String id, int notificationId) {
        // Adds lights plus the enabled sound and vibrate, creates user_engage_id on Android O and
        // later when missing, and posts with the story id as tag.
        Notification mNotification = mBuilder.build();
        mNotification.defaults |= Notification.DEFAULT_LIGHTS;
        if (notifSoundEnabled)
            mNotification.defaults |= Notification.DEFAULT_SOUND;
        if (notifVibrateEnabled)
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        UoloLogger.info(logTag, "Showing Notificaiton " + notificationId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("user_engage_id") == null) {
                channel = new NotificationChannel("user_engage_id", "User engage", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("User engage");
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
        notificationManager.notify(id, notificationId, mNotification);
    }


    public void sendNotificationPrefs() {
        //send the locally stored notification preferences to the server
        try {
            // The values are sent as strings such as "true", built into the request body by
            // NoteUtils.getEventRequest.
            HashMap<String, String> payload = new HashMap<>();
            payload.put("notif_sound", String.valueOf(notifSoundEnabled));
            payload.put("notif_vibrate", String.valueOf(notifVibrateEnabled));
            payload.put("notif_main", String.valueOf(notifMainEnabled));
            payload.put("notifications", String.valueOf(NotificationUtil.isNotificationEnabled(App.getInstance())));
            payload.put("notifications_fuze", String.valueOf(NoteUtils.getFuzeNotificaiton(App.getInstance())));
            payload.put("notifications_community", String.valueOf(NoteUtils.getCommunityNotification(App.getInstance())));
            JSONObject eventData = NoteUtils.getEventRequest(loggedInUser, App.getInstance(), payload);
            sendRequest(new RequestObject(eventData.toString()), false);
        }
        catch (Exception e) {
            UoloLogger.info(logTag, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }
}
