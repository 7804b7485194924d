/*
 * Runs the main note-list screen for a view it calls back. On start it finds the user id in saved
 * state or preferences and reads the user row. A worker thread then builds the tabs, the profile
 * picture and the feature flags. Later updates arrive as EventBus events and web-socket responses;
 * each one reloads the user row or refreshes the channel lists by posting GroupListEvents for the
 * tab lists. Logout is a Retrofit call guarded by an in-progress flag and a 15 second timeout, and
 * it clears app data on a worker thread before the login screen opens. Search waits 2 seconds and
 * runs only if the search box still holds the same text, matching channels by name and notes by
 * text within a date window.
 */
package com.drarobex.notes.ui.notelist;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.DatePicker;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.veldeto.smartparent.utils.DateUtils;
import com.drarobex.notes.App;
import com.drarobex.notes.backgroundtasks.PeriodicJobsUtil;
import com.drarobex.notes.commons.communication.MainUserChanged;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.StudentRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.IncomingNoteEvent;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.Student;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.DeviceDetailsUtils;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.GCMUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.UpdateChangesUtils;
import com.drarobex.notes.commons.utils.ValidationUtils;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.AppUpGradeEvent;
import com.drarobex.notes.communication.FeedEvent;
import com.drarobex.notes.communication.UpdateRequestEvent;
import com.drarobex.notes.communication.WebSocketResponseEvent;
import com.drarobex.notes.community.events.CommunityEvent;
import com.drarobex.notes.localNotification.NewNoteNotifDeleteHandler;
import com.drarobex.notes.services.FileUploadCompleteProgressModel;
import com.drarobex.notes.services.FileUploadFailedModel;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.ui.contactslist.ContactsEvent;
import com.drarobex.notes.ui.createnote.CreateAttachmentActivity;
import com.drarobex.notes.ui.createnote.CreateImageNoteActivity;
import com.drarobex.notes.ui.createnote.CreateNoteActivity;
import com.drarobex.notes.ui.createnote.CreateRSVPNoteActivity;
import com.drarobex.notes.ui.notedetail.NoteDetailsActivity;
import com.drarobex.notes.ui.notelist.grouplist.GroupListEvent;
import com.drarobex.notes.ui.notessearch.adapters.NoteSearchChannelAdapter;
import com.drarobex.notes.ui.notessearch.adapters.NoteSearchNoteAdapter;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.FTUEPrefUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.UpdateAppUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.MainThreadExecutor;
import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Presenter behind NoteListView, also serving as the click listener for the search adapters. It
 * loads the logged-in user on a worker thread, sets up tabs, runs logout, refreshes channel lists
 * through the event bus and drives note and channel search. Work on other threads reaches the view
 * through handler, which initFromExtras creates, so most methods assume initFromExtras has run.
 */
public class NoteListPresenterImpl implements ServerFetchRequest, NoteListPresenter,
        NoteSearchChannelAdapter.Listener, NoteSearchNoteAdapter.Listener {

    private static final String TAG = "NoteListPresenterImpl";
    /**
     * Read from the constructor's bundle. The empty-string and -1 defaults are what getStoryId,
     * getStoryUrl and getNotificationId return when the bundle lacks them.
     */
    public String storyId = "";
    public String url = "";
    public int notificationId = -1;
    /**
     * Database row of the logged-in user, replaced by initFromExtras, refreshChannelLists,
     * reloadUser and refreshOnUserChange. It stays null when no row is found, and the flag getters
     * pass it to NoteUtils as it is.
     */
    public User user;
    private NoteListView view;
    private EventBus eventBus;
    private UserRepository userRepository;
    private ChannelRepository channelRepository;
    /**
     * Created in initFromExtras; every method that posts through it needs that call to have run
     * first, or the post throws NullPointerException.
     */
    private Handler handler;
    /**
     * Taken from saved state first, then from the app_pref entry logged_in_user; null or empty
     * makes initFromExtras report failure.
     */
    String userId;
    /**
     * Rebuilt from user and userId each time the row is reloaded; null until a row is found, which
     * most getters check.
     */
    private UserObject userObject;
    /**
     * Stays -1 unless the user's role id string is numeric; with -1, getRoleTitle returns an empty
     * title.
     */
    private int roleId = -1;
    /**
     * Compared with the requestid of device-update responses in onEvent(WebSocketResponseEvent); a
     * match ends in onLogoutSuccess.
     */
    private String gcmRequestId;
    private GCMUtils gcmUtils;
    /**
     * Set just before the logout call goes out and cleared by both callback paths and by
     * onLogoutFailed, so a second tap while a request is pending only logs.
     */
    private boolean logoutInProgress = false;
    /**
     * The app_pref file, which holds the logged-in user id that initFromExtras reads and
     * loadUserData writes.
     */
    private SharedPreferences appPrefs;
    private Drawable profileDrawable;
    /**
     * Starts true so that the first refreshChannelLists call does no work. For example,
     * registerAndRefresh leads through refreshOnUserChange to refreshChannelLists, which only
     * clears this flag; every later call reloads the user and posts the lists.
     */
    private boolean skipInitRefresh = true;
    /**
     * 0 or 1. loadUserData only ever raises these to 1, while syncSmartParentAndPayments sets them
     * either way.
     */
    private int smartParentFlag = 0;
    private int paymentsFlag = 0;
    /**
     * Set by checkKnitTab from saved state and reported by isOpenedForKnitTab; nothing here clears
     * it.
     */
    private boolean knitTab = false;

    private List<Note> notes;
    private List<Channel> channels;
    private NoteSearchChannelAdapter channelSearchAdapter;
    private NoteSearchNoteAdapter noteSearchAdapter;
    private NoteRepository noteRepository;
    private final Context context;
    /**
     * Inclusive window for note search. setFromDate and setToDate keep fromDate no later than
     * toDate and neither after the current time.
     */
    private Date toDate;
    private Date fromDate;
    private boolean needsRefresh = false;
    /**
     * True once an admin without a division is pushed to create a group. It then makes
     * handleGroupCreateResult retire the prompt and sets both force flags in openChannelForResult.
     */
    private boolean forceCreateGroup = false;
    /**
     * From the from_login extra; when true, initFromExtras does not show the welcome screen.
     */
    private boolean fromLogin = false;
    /**
     * The hosting context itself; upload progress and failure events are passed on to it.
     */
    private OnVideoUploadListener videoUploadListener;
    /**
     * Held in a field for the same reason as childImageTargets, so the URL load started in
     * updateProfileImage can complete.
     */
    private Target profileTarget;
    private final List<Target> childImageTargets = new ArrayList<>();

    /**
     * Posted 15 s after a logout request; if it fires, the request counts as failed. shutdownNow
     * interrupts the Retrofit executor's threads and drops its queued tasks. Clearing notesApi
     * makes the next sendLogoutRequest build a fresh executor and adapter.
     */
    private Runnable logoutTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (executorService != null) {
                List<Runnable> tasks = executorService.shutdownNow();
                if (tasks != null) {
                    UoloLogger.info(TAG, "pending runnables: " + tasks.size());
                } else {
                    UoloLogger.info(TAG, "no pending runnables");
                }
                notesApi = null;
            }

            onLogoutFailed();
        }
    };

    /**
     * The adapter's MainThreadExecutor runs this callback on the main thread, so it may touch the
     * view directly. Only success equal to 1, or the expired-token response code, counts as logged
     * out. Any other code, a null body or unparsable JSON ends in onLogoutFailed.
     */
    Callback<Response> logoutCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            logoutInProgress = false;

            UoloLogger.info(TAG, "logout response success");

            String responseString = NetworkUtils.responseToString(response);
            if (responseString == null) {
                UoloLogger.error(TAG, "response is null");
                onLogoutFailed();
                return;
            }

            try {
                UoloLogger.info(TAG, "logout response: " + responseString);

                JSONObject json = new JSONObject(responseString);

                if (json.getInt("success") == 1) {
                    onLogoutSuccess();
                    // Welcome images are removed only after a logout the server confirms, not on
                    // the expired-token path.
                    File welcomeImageDir = new File(Constants.welcomeImagesDir);
                    deleteRecursively(welcomeImageDir);
                    return;
                }

                UoloLogger.error(TAG, "success is 0");
                // getInt throws JSONException when response_code is absent; the catch logs it and
                // the logout fails.
                int errorCode = json.getInt("response_code");

                if (errorCode == NoteUtils.RESPONSE_TOKEN_EXPIRED) {
                    UoloLogger.error(TAG, "token might have expired. logout anyway");
                    onLogoutSuccess();
                    return;
                }


            } catch (JSONException e) {
                UoloLogger.errorWithException(TAG, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
            onLogoutFailed();
        }

        @Override
        public void failure(RetrofitError error) {
            logoutInProgress = false;
            UoloLogger.error(TAG, "logout failed " + error.toString());
            onLogoutFailed();
        }
    };
    /**
     * These three are built together by the first sendLogoutRequest and reused until the logout
     * timeout discards them.
     */
    private RestAdapter restAdapter;
    private NotesAPI notesApi;
    private ExecutorService executorService;

    /**
     * A null bundle keeps the defaults: empty story id and url, notification id -1 and fromLogin
     * false.
     */
    public NoteListPresenterImpl(NoteListView view, Context context, Bundle args) {
        this.context = context;
        this.view = view;

        UoloLogger.info(TAG, "is Bundle null : " + (args == null));
        if (args != null) {
            fromLogin = args.getBoolean("from_login", false);
            storyId = args.getString("storyid", "");
            url = args.getString("url", "");
            notificationId = args.getInt("notificationid", -1);
        }
        UoloLogger.info(TAG, "from_login : " + fromLogin);
        UoloLogger.info(TAG, "storyid : " + storyId);
        // pickFromDate and pickToDate pass onDateSet's 0-based month straight to createDate, so
        // createDate takes DatePickerDialog's 0-based months. The minus one keeps this default in
        // step with that. The default window ends today and starts 15 days earlier, e.g. 20 Mar
        // back to 5 Mar.
        toDate = DateUtils.createDate(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth() - 1, DateUtils.getCurrentDay());
        fromDate = DateUtils.subtractDays(toDate, 15);
        // The context must implement OnVideoUploadListener, or this cast throws
        // ClassCastException.
        videoUploadListener = (OnVideoUploadListener) context;

    }

    /**
     * The calling thread must have a Looper, since the Handler created below binds to it. With no
     * user id from saved state or preferences, onInitFailed is called and nothing after it runs,
     * so the search adapters and repositories stay null. The user row is read here, but the rest
     * of user setup finishes on a worker thread, while the adapters and repositories are created
     * at the end on this thread.
     */
    @Override
    public void initFromExtras(Bundle savedInstanceState) {

        //Handle localNotifs
        NewNoteNotifDeleteHandler.recordNoteClicked(context, savedInstanceState);

        userRepository = new UserRepository(context);

        if (savedInstanceState != null) {
            userId = savedInstanceState.getString("user_id");
        }

        // Bound to the thread that calls initFromExtras; worker threads and timers use it to reach
        // that thread.
        handler = new Handler();

        // The folders hold downloaded media only: where external storage cannot take them
        // (scoped storage) the screen still starts and the media code reports its own failures.
        try {
            createAppDirectories();
        } catch (RuntimeException e) {
            UoloLogger.errorWithException(TAG, "RunTimeException", e);
        }

        appPrefs = context.getSharedPreferences("app_pref", 0);

        // TextUtils.isEmpty covers both a null and an empty restored id.
        if (TextUtils.isEmpty(userId)) {
            UoloLogger.info(TAG, "useriD-1 " + userId);
            userId = appPrefs.getString("logged_in_user", null);
        }

        if (userId == null || userId.isEmpty()) {
            view.onInitFailed();
            return;
        }
        user = userRepository.getUserById(userId);

        // A restored id with no row falls back to the id in preferences. If that also finds
        // nothing, user stays null and loadUserData later sends the view to the login screen.
        if (user == null) {
            appPrefs = context.getSharedPreferences("app_pref", 0);
            UoloLogger.info(TAG, "useriD-1 " + userId);
            userId = appPrefs.getString("logged_in_user", null);
            user = userRepository.getUserById(userId);
        }
        if (user != null) {
            if (NoteUtils.isWelcomeScreenEnabled(App.getInstance())) {
                if (!this.fromLogin) {
                    view.showWelcomeScreen();
                }
            }
        }

        if (user != null) {
            userObject = new UserObject(user, userId, this);
        }

        // User setup reads the database and parses JSON, so it runs off this thread and posts view
        // changes back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadUserData();
            }
        }).start();

        // Records the app open half a second later, after this method has returned and the worker
        // thread has started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recordAppOpen(NoteUtils.appOpen);
            }
        }, 500);

        checkKnitTab(savedInstanceState);
        view.showError("NoteListActivity");
        view.showProgress();

        if (user != null) {
            UoloLogger.debug(TAG, "Starting periodicjobsUtil only if user is logged in");
            PeriodicJobsUtil.startPeriodicJobs(context);
        }

        notes = new ArrayList<>();
        channels = new ArrayList<>();
        channelSearchAdapter = new NoteSearchChannelAdapter(this, context);
        noteSearchAdapter = new NoteSearchNoteAdapter(this);
        noteRepository = new NoteRepository(App.getInstance());
        channelRepository = new ChannelRepository(App.getInstance());
    }

    /**
     * Matches the saved tilename without regard to case, so knit and KNIT also select the tab.
     */
    public void checkKnitTab(Bundle savedInstanceState) {
        UoloLogger.info(TAG, "checking for knit tab");
        if (savedInstanceState != null &&
                savedInstanceState.getString("tilename", "").equalsIgnoreCase("Knit")) {
            UoloLogger.info(TAG, "setting knit boolean");
            knitTab = true;
        }
    }

    @Override
    public boolean isOpenedForKnitTab() {
        return knitTab;
    }

    @Override
    public void registerAndRefresh() {
        refreshOnUserChange();
    }

    /**
     * Stops event delivery first, then resets the user database only if initFromExtras created the
     * repository.
     */
    @Override
    public void releaseResources() {
        unregisterEvents();
        if (userRepository != null) {
            userRepository.resetDatabase();
        }
    }

    /**
     * Runs on the worker thread started by initFromExtras, so every view call is posted through
     * handler. userObject and roleId must be set before populateInitialView, whose posted
     * runnables read both. buildProfileDrawable needs userObject for its letter tile.
     */
    private void loadUserData() {
        if (user == null) {
            UoloLogger.error(TAG, "user id not found in database");
            onUserMissing();
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                view.onUserLoaded();
            }
        });

        userObject = new UserObject(user, userId, this);

        // set user role
        String roleIdString = userObject.getRoleId();
        // Example: "3" sets roleId to 3, while null, "" or "abc" leave it at -1.
        if (roleIdString != null && !roleIdString.isEmpty() && ValidationUtils.isNumeric(roleIdString)) {
            roleId = Integer.valueOf(userObject.getRoleId());
        }

        // enable smart parent if possible
        if (NoteUtils.isSmartParentEnabled(user)) { // smart parent enabled for this user
            UoloLogger.info(TAG, "enable smart parent");
            smartParentFlag = 1;
            // A separate testpref file, hidden behind this local name until the block ends.
            // Existing values are kept, so the first user id and a student id of "0" are written
            // only once.
            SharedPreferences appPrefs = context.getSharedPreferences("testpref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = appPrefs.edit();
            if (appPrefs.getString("loggedInUserId", null) == null) {
                editor.putString("loggedInUserId", userId);
                editor.apply();
            }
            if (appPrefs.getString("studentId", null) == null) {
                editor.putString("studentId", "0");
                editor.commit();
            }
        } else {
            UoloLogger.error(TAG, "disable smart parent");
        }

        if (NoteUtils.isPaymentsEnabled(user)) {
            UoloLogger.info(TAG, "Payment Enabled");
            paymentsFlag = 1;
        }

        // Stored so a later start without saved state finds the same login in initFromExtras.
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString("logged_in_user", userId);
        editor.commit();

        UoloLogger.info(TAG, "user id - " + userId);

        gcmUtils = new GCMUtils(user, App.getInstance());
        // The Firebase token arrives later on the task's success listener and is handed to the
        // web-socket client.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                UoloWebSocketClient.getInstance((Application) getContext().getApplicationContext()).registerGcmId(newToken);
            }
        });

        // The returned drawable is dropped. The call fills profileDrawable and starts any child
        // picture downloads.
        buildProfileDrawable();

        populateInitialView();

        // Only created here; registration happens in registerEventBus.
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
        }

        // Login details are requested through an upgrade event while the flag is set; unlike the
        // sync flag below, this flag is not cleared here.
        if (NoteUtils.getLoginDetailsFlag(context)) {
            UoloLogger.info(TAG, "Posted an event to get LoginDetails");
            if (context != null) {
                UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onAppUpgradeEvent(new AppUpGradeEvent(1));
            }
        } else {
            UoloLogger.info(TAG, "getLoginDetails Flag is false");
        }
        try {
            // The sync request goes out once, because the flag is cleared right after posting it.
            if (NoteUtils.getSyncFlag(context)) {
                UoloLogger.info(TAG, "Posted an event to synch");
                UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(6, ""));
                NoteUtils.setSyncFlag(context, false);
            } else {
                UoloLogger.info(TAG, "get synch me flag Flag is false");
            }
        } catch (Exception e) {

            UoloLogger.error(TAG, "Exception" + e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

    }

    /**
     * Posted because the caller runs on the worker thread.
     */
    private void onUserMissing() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.openLoginScreen();
            }
        });
    }

    /**
     * mkdir creates only the last path element, so a folder whose parent is missing cannot be
     * made. A folder passes if it exists or mkdir makes it. Otherwise a RuntimeException is thrown
     * unless the path is already a directory, and initFromExtras catches and logs it.
     */
    private void createAppDirectories() {
        boolean success;
        File dir = new File(Constants.baseDir);

        success = dir.exists();

        if (!success) {
            success = dir.mkdir();
        }

        if (!success) {
            if (!dir.isDirectory()) {
                throw new RuntimeException("Unable to create directory");
            }
        }

        dir = new File(Constants.dataDir);

        success = dir.exists();

        if (!success) {
            success = dir.mkdir();
        }

        if (!success) {
            if (!dir.isDirectory()) {
                throw new RuntimeException("Unable to create directory");
            }
        }

        dir = new File(Constants.imagesDir);

        success = dir.exists();

        if (!success) {
            success = dir.mkdir();
        }

        // The images and quiz folders share one final check. It throws only when success is false
        // and either path is not a directory.
        File quizDir = new File(Constants.quizDir);

        if (!quizDir.exists()) {
            success = quizDir.mkdir();
        }

        if (!success) {
            if (!dir.isDirectory() || !quizDir.isDirectory()) {
                throw new RuntimeException("Unable to create directory");
            }
        }
    }

    /**
     * Builds the tab arguments on the worker thread and posts two runnables. handler runs posts in
     * order, so the title, onTabsReady, onViewPopulated and registerGcmToken always follow tab
     * setup. forceCreateGroupIfNeeded posts its own prompt after both.
     */
    private void populateInitialView() {
        ArrayList<String> subscribedChannelIds = userObject.getSubscribedChannelList();
        UoloLogger.info("alex NoteListActivityPresenter", subscribedChannelIds.toString());

        final Bundle subscribedChannelsData = new Bundle();
        subscribedChannelsData.putStringArrayList("channelIds", subscribedChannelIds);
        subscribedChannelsData.putString("user_id", userId);

        ArrayList<String> individualChannelIds = userObject.getIndividualChannelList();
        final Bundle individualChannelsData = new Bundle();
        individualChannelsData.putStringArrayList("channelIds", individualChannelIds);

        final Bundle userData = new Bundle();
        userData.putString("user_id", userId);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Three layouts: an admin with individual chat gets setupAdminTabs with three
                // bundles, a non-admin with chat gets subscribed and individual tabs, and a user
                // without chat gets only the subscribed tab.
                if (NoteUtils.isIndividualChatEnabled(user)) {
                    if (userObject.isAdmin()) {
                        view.setupAdminTabs(subscribedChannelsData, individualChannelsData, userData);
                    } else {
                        view.setupTabs(new Bundle[]{
                                subscribedChannelsData,
                                individualChannelsData,
                        });
                    }
                } else {
                    view.setupTabs(new Bundle[]{
                            subscribedChannelsData,
                    });
                }

            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setJoinGroupTitle(getRoleTitle());
                view.onTabsReady();
                view.onViewPopulated();
                registerGcmToken();
            }
        });

        forceCreateGroupIfNeeded();
    }

    /**
     * Always builds a 112 by 112 letter tile from the full name. It also starts downloads that may
     * later replace the tile through setProfileBitmap. Returns null only when userObject is null,
     * and getProfileDrawable rebuilds the tile on every call.
     */
    private Drawable buildProfileDrawable() {
        if (userObject != null) {

            downloadChildImages(userObject);

            Bitmap bitmap = new LetterTileProvider(context, 48)
                    .createTileBitmap(getUserFullName(), getUserFullName(), 112, 112, true);

            profileDrawable = new BitmapDrawable(context.getResources(), bitmap);
        } else {
            //user object is null
            UoloLogger.error(TAG, "null user");
            return null;
        }

        return profileDrawable;
    }

    @Override
    public void unregisterEvents() {
        if (eventBus != null)
            eventBus.unregister(this);
    }

    /**
     * The isRegistered check keeps repeated calls, such as each registerAndRefresh, from
     * registering twice, which EventBus rejects with an exception.
     */
    public void registerEventBus() {
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
        }
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Returns an empty string before a user is loaded, so the letter tile still gets a name to
     * draw.
     */
    @Override
    public String getUserFullName() {
        if (userObject != null) {
            return userObject.getFullName();
        }

        return "";
    }

    /**
     * Null until a user is loaded; openChannelForResult passes this value on as the user id.
     */
    @Override
    public String getLoggedInUserId() {
        if (userObject != null) {
            return userObject.getUserId();
        }

        return null;
    }

    @Override
    public boolean isUserAdmin() {
        return userObject != null && userObject.isAdmin();
    }

    /**
     * Shows at most one hint per call: the named tab's hint if its preference (and any feature
     * check) holds, otherwise the first later tab in the order Inbox, Chats, Contacts, Events,
     * Knit, Fuze whose hint applies. Example: Events with events_hint false, on a
     * community-enabled user whose community_hint is unset, shows the Knit hint. Knit and Fuze
     * default to true when unset, the other tabs to false, and an unknown tab shows nothing.
     */
    @Override
    public void showTabHint(String tab) {
        FTUEPrefUtils utils = FTUEPrefUtils.getInstance();

        if (utils == null) {
            utils = FTUEPrefUtils.init(context);
        }

        // a tab whose hint is not shown falls through to the next tab's check
        switch (tab) {
            case "Inbox":
                if (utils.getBoolean("inbox_hint", false)) {
                    view.showHint("Inbox", "This is Inbox");
                    break;
                }
            case "Chats":
                if (utils.getBoolean("chats_hint", false) && NoteUtils.isIndividualChatEnabled(user)) {
                    view.showHint("Chats", "This is Chats");
                    break;
                }
            case "Contacts":
                if (utils.getBoolean("contacts_hint", false) && userObject.isAdmin()) {
                    view.showHint("Contacts", "This is Contacts");
                    break;
                }
            case "Events":
                if (utils.getBoolean("events_hint", false)) {
                    view.showHint("Events", "This is Events");
                    break;
                }
            case "Knit":
                if (utils.getBoolean("community_hint", true) && NoteUtils.isCommunityEnabled(getUser().toUser())) {
                    view.showHint("Knit", "Discussion Forum");
                    break;
                }
            case "Fuze":
                if (utils.getBoolean("fuze_hint", true) && NoteUtils.isFeedEnabled(getUser().toUser())) {
                    view.showHint("Fuze", "Articles, stories and news  posted by teachers/students");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds user and userObject from the current userId. A missing id or row opens the login
     * screen and leaves userObject as it was.
     */
    private void reloadUser() {
        if (userRepository == null) {
            userRepository = new UserRepository(context);
        }

        if (userId != null && !userId.isEmpty()) {
            user = userRepository.getUserById(userId);
            if (user == null) {
                view.openLoginScreen();
                return;
            }
            userObject = new UserObject(user, userId, this);
            return;
        }

        view.openLoginScreen();
    }

    @Override
    public Drawable getProfileDrawable() {
        return buildProfileDrawable();
    }

    @Override
    public int getSmartParentFlag() {
        return smartParentFlag;
    }

    @Override
    public int getPaymentsFlag() {
        return paymentsFlag;
    }

    /**
     * Both checks run before the progress dialog opens, so a failed check leaves no dialog to
     * dismiss.
     */
    private void logout() {
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            view.showMessage("Unable to proceed. Check your network connection.");
            return;
        }

        if (userObject == null) {
            UoloLogger.error(TAG, "user is null. logout what?");
            view.showMessage("Unable to proceed. Please try again later");
            return;
        }

        view.showProgressDialog("Log Out", "Please Wait...");

        sendLogoutRequest(userObject);
    }

    /**
     * Builds the REST adapter lazily on its own cached thread pool, so the timeout can shut that
     * pool down. The in-progress flag is set only once the adapter exists, just before the call. A
     * setup exception goes to onLogoutFailed, which clears the flag again. The 15 s timeout is
     * posted after the call is queued and removed by whichever outcome comes first.
     */
    private void sendLogoutRequest(@NonNull UserObject userObject) {

        if (!logoutInProgress) {
            try {
                if (notesApi == null) {
                    executorService = Executors.newCachedThreadPool();
                    restAdapter = new RestAdapter.Builder().setEndpoint("https://app.notes.example/")
                            .setExecutors(executorService, new MainThreadExecutor()).build();

                    notesApi = restAdapter.create(NotesAPI.class);
                }
                UoloLogger.info(TAG, "gcm test" + userObject.getGcmId());
                String deviceUniqueId = DeviceDetailsUtils.getDeviceId(context);
                logoutInProgress = true;
                notesApi.logout(
                        userObject.getUserId(),
                        NoteUtils.getToken(context),
                        NoteUtils.getLoginId(context),
                        "logout/v3.0",
                        "3.0",
                        userObject.getGcmId(),
                        "",
                        "g",
                        deviceUniqueId,
                        NoteUtils.getDeviceUniqueId(context),
                        logoutCallback);

                handler.postDelayed(logoutTimeoutRunnable, 15000L);
            } catch (Exception e) {
                UoloLogger.error(TAG, "Exception" + e.toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                onLogoutFailed();
            }
        } else {
            UoloLogger.info(TAG, " LogOut request is in process");
        }
    }

    /**
     * Shared end of the failure paths: callback failure, bad response, setup exception and
     * timeout. Clearing the flag and the pending timeout lets the user try again.
     */
    private void onLogoutFailed() {
        logoutInProgress = false;
        handler.removeCallbacks(logoutTimeoutRunnable);
        view.hideProgressDialog();
        showConnectionError();
    }

    private void showConnectionError() {
        view.showMessage("Unable to connect to server. Try again later");
    }

    /**
     * Also reached from logoutLocally with no server call, and from a matching device-update
     * response. The socket is told to disconnect and events stop. App data is then cleared on a
     * worker thread before the login screen opens on the main thread. eventBus must already be set
     * by loadUserData or registerEventBus.
     */
    private void onLogoutSuccess() {


        handler.removeCallbacks(logoutTimeoutRunnable);

        // logout hapening so lets disconnect from socket.
        UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(-1, ""));

        eventBus.unregister(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppNoteUtils.clearAllData(context);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.hideProgressDialog();
                        view.openLoginScreen();

                    }
                });
            }
        }).start();
    }


    @Override
    public void forceLogout() {
        view.forceLogout();
    }

    @Override
    public void reloadUserAndAvatar() {

        // The user is reloaded first so the picture below comes from the fresh row.
        reloadUser();

        updateProfileImage();
    }

    @Override
    public void logoutViaServer() {
        logout();
    }


    @Override
    public void logoutLocally() {
        onLogoutSuccess();
    }

    /**
     * Chooses the picture source in order: local file, then URL through Picasso, then letter tile.
     * Bitmaps are sized to a sixth of the maximum display width; for example, 1080 px gives 180 by
     * 180. Any exception, including one from a null userObject, is logged and the current picture
     * stays.
     */
    private void updateProfileImage() {
        UoloLogger.info(TAG, "updateProfileImage");
        try {
            if (!TextUtils.isEmpty(userObject.getProfilePicLocalPath())) {
                int maxWidth = DisplayUtils.getMaxWidth(context);
                int size = maxWidth / 6;
                Bitmap bitmap = DisplayUtils.decodeSampledBitmapFromFile(userObject.getProfilePicLocalPath(), size, size);

                // An unreadable local file clears the stored path, so the update falls back
                // to the URL or the letter tile.
                if (bitmap == null) {
                    userObject.setProfilePicLocalPath("");
                    userRepository.updateUserObject(userObject);
                    // The second pass cannot come back to this branch, because the path it reads
                    // is now empty.
                    updateProfileImage();
                    return;
                }
                UoloLogger.info(TAG, "User Profile Picture loading from localpath  " + (bitmap == null));
                setProfileBitmap(bitmap);
            } else if (!TextUtils.isEmpty(userObject.getProfilePicUrl())) {
                int maxWidth = DisplayUtils.getMaxWidth(context);
                int size = maxWidth / 6;
                App.getPicasso().load(userObject.getProfilePicUrl()).resize(size, size)
                        .into(profileTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                UoloLogger.info(TAG, "User Profile Picture onFail..updateProfileImage " + from.name());
                                setProfileBitmap(bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                UoloLogger.info(TAG, "User Profile Picture onFail..onFail ");
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                UoloLogger.info(TAG, "User Profile Picture onFail..onPrepareload ");
                            }
                        });
            } else {
                UoloLogger.info(TAG, "loading default profile pic ");
                setProfileBitmap(new LetterTileProvider(context, 48)
                        .createTileBitmap(getUserFullName(), getUserFullName(), 112, 112, true));
            }
        } catch (Exception e) {
            UoloLogger.info(TAG, "updateProfileImage" + e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    /**
     * Also called from Picasso targets, which Picasso calls on the main thread, so the view is
     * updated directly.
     */
    public void setProfileBitmap(Bitmap bitmap) {
        profileDrawable = new BitmapDrawable(context.getResources(), bitmap);
        UoloLogger.info(TAG, "updating profile picture gotBitmaoUpdateProfile");
        view.setProfileImage(profileDrawable);
    }

    /**
     * Students and parents may only join, and teachers may join or create. Any other role,
     * including the -1 default, gets an empty title.
     */
    public CharSequence getRoleTitle() {
        UoloLogger.info(TAG, "role_id: " + String.valueOf(roleId));
        if (roleId == NoteUtils.ROLE_STUDENT || roleId == NoteUtils.ROLE_PARENT) {
            return "Join Group";
        } else if (roleId == NoteUtils.ROLE_TEACHER) {
            return "Join / Create Group";
        } else {
            return "";
        }
    }

    /**
     * EventBus calls onEventMainThread methods on the main thread and onEvent methods on the
     * posting thread. They run only while registerEventBus is in effect.
     */
    public void onEventMainThread(IncomingNoteEvent event) {
        refreshChannelLists();
    }

    /**
     * Passes upload progress and failure straight to the hosting context.
     */
    public void onEventMainThread(FileUploadCompleteProgressModel progress) {
        Log.d(TAG, "onEventMainThread: " + progress.getProgress());
        videoUploadListener.onVideoUploaded(progress.getProgress());
    }

    public void onEventMainThread(FileUploadFailedModel fileUploadFailedModel) {
        Log.d(TAG, "onEventMainThread: "+fileUploadFailedModel.isFailed());
        videoUploadListener.onVideoUploadFailed(fileUploadFailedModel.isFailed());
    }

    /**
     * Runs on the posting thread, so the view work for codes 48 and 47 is posted to handler. Codes
     * 42 and 46 return at once. Codes 48 and 47, and any other code, go on to parse the message as
     * JSON unless it is empty. Only a device-update request whose requestid equals gcmRequestId
     * leads to onLogoutSuccess.
     */
    public void onEvent(WebSocketResponseEvent event) {

        UoloLogger.info(TAG, "websocketResponseEvent: " + event.getMessage() + ", " + event.getCode());
        if (event.getCode() == 42) {
            UoloLogger.info(TAG, "Event Reload Group");
            postChannelEvent(event.getMessage());
            refreshChannelLists();
            return;
        } else if (event.getCode() == 46) {
            reloadUser();
            return;
        } else if (event.getCode() == 48) {
            UoloLogger.error(TAG, "force log out event");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    forceLogout();
                }
            });
        } else if (event.getCode() == 47) {
            UoloLogger.info(TAG, "Event Profile Updated");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshFeatureFlags();
                }
            });

        }

        if (event.getMessage().isEmpty()) {
            return;
        }

        // A message without a request or requestid key throws JSONException, which is logged.
        try {
            JSONObject message = new JSONObject(event.getMessage());

            if (message.getString("request").equals("updatedevicedetail/v3.0") ||
                    message.getString("request").equals("updatedeviceid")) {
                if (message.getString("requestid").equals(gcmRequestId)) {
                    UoloLogger.info(TAG, "GCM Request finished");
                    onLogoutSuccess(); // successfully logged out
                }
            }
        } catch (JSONException e) {
            UoloLogger.errorWithException(TAG, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    public void onEvent(MainUserChanged event) {
        UoloLogger.info(TAG, "main user changed event");
        refreshOnUserChange();
    }

    /**
     * Rereads the user row so the tab toggles follow the newest flags. Type 0 sets the feed tab
     * and type 2 the community tab; other types do nothing. Failures, such as a null user, are
     * only logged.
     */
    public void onEvent(FeedEvent feedEvent) {

        try {
            if (feedEvent.getType() == 0) {
                UoloLogger.info(TAG, "Feed Event");
                User user = userRepository.getUserById(this.user.id);
                boolean enabled = NoteUtils.isFeedEnabled(user);
                view.setFeedEnabled(enabled);
            } else if (feedEvent.getType() == 2) {
                UoloLogger.info(TAG, "Feed Event");
                User user = userRepository.getUserById(this.user.id);
                boolean enabled = NoteUtils.isCommunityEnabled(user);
                view.setCommunityEnabled(enabled);
            }
        } catch (Exception e) {
            UoloLogger.error(TAG, e.toString());
        }
    }

    /**
     * Code 0 sends the view to the login screen; other codes only log.
     */
    public void onEvent(CommunityEvent communityEvent) {
        try {
            UoloLogger.info(TAG, "CommunityEvent is posted");
            if (communityEvent.getCode() == 0) {
                view.openLoginScreen();
            }
        } catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
        }

    }

    /**
     * Unlike loadUserData, this sets both flags down to 0 as well as up to 1, so a feature turned
     * off on the server disappears after refreshFlagsAndNotify.
     */
    private void syncSmartParentAndPayments() {
        // enable smart parent if possible
        if (NoteUtils.isSmartParentEnabled(user)) { // smart parent enabled for this user
            UoloLogger.info(TAG, "enable smart parent");
            smartParentFlag = 1;
        } else {
            UoloLogger.error(TAG, "disable smart parent");
            smartParentFlag = 0;
        }

        if (NoteUtils.isPaymentsEnabled(user)) {
            UoloLogger.info(TAG, "Payment Enabled");
            paymentsFlag = 1;
        } else {
            UoloLogger.info(TAG, "Payment Disabled");
            paymentsFlag = 0;
        }
    }

    /**
     * Only type 1 (open the event's channel) and type 6 (update unread counts) act here. Other
     * types, including 3, 4 and 5, which this class posts itself, are ignored.
     */
    public void onEventMainThread(GroupListEvent event) {
        switch (event.getType()) {
            case 1:
                openChannel(event.getChannel());
                break;

            case 6:
                UoloLogger.info(TAG, "EVENT_UPDATE_UNREAD_COUNT");
                view.updateUnreadCount();
                break;

        }
    }

    /**
     * Channel types 1, 3 and 4 open a chat and type 2 opens channel info. A null channel or any
     * other type does nothing.
     */
    private void openChannel(Channel channel) {
        if (channel == null) {
            return;
        }

        switch (channel.type) {
            case 1:
            case 3:
            case 4:
                openGroupChat(channel.id);
                break;

            case 2:
                openChannelInfo(channel.id);
                break;

            default:
                break;
        }
    }

    /**
     * Both openers need userId; without it the user sees a message and nothing opens.
     */
    private void openGroupChat(String channelId) {

        if (userId == null) {
            view.showMessage("Unable to process your request");
            return;
        }

        Bundle displayData = new Bundle();
        displayData.putString("user_id", userId);
        displayData.putString("channel_id", channelId);
        view.openGroupChat(displayData);
    }

    private void openChannelInfo(String channelId) {

        if (userId == null) {
            view.showMessage("Unable to process your request");
            return;
        }

        Bundle displayData = new Bundle();
        displayData.putString("user_id", userId);
        displayData.putString("channel_id", channelId);
        view.openChannelInfo(displayData);
    }

    private void recordAppOpen(String type) {
        AppNoteUtils.sendWebSocketRequest(type);
    }

    //now we need to download two images, parent from online, child from local db
    private void downloadChildImages(final UserObject parent) {
        // Runs only when the user has a child list. A picture is fetched only when a URL exists
        // and no local path is stored. Each successful download replaces the profile picture, so
        // the last one to finish stays shown.
        if (parent.getChildList() == null || parent.getChildList().isEmpty()) {
            UoloLogger.error(TAG, "child list not available. return");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                // Clearing in the first posted runnable drops the previous round's targets before
                // this round adds its own, since handler runs posts in order.
                childImageTargets.clear();
                if (!TextUtils.isEmpty(parent.getProfilePicUrl()) && TextUtils.isEmpty(parent.getProfilePicLocalPath())) {
                    App.getPicasso().load(parent.getProfilePicUrl()).into(keepTarget(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            UoloLogger.info(TAG, "User Profile Picture Downloaded..downloadStudentProfileImageOnce " + from.name());
                            setProfileBitmap(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            UoloLogger.info(TAG, "User Profile Picture onFail..downloadStudentProfileImageOnce");
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            UoloLogger.info(TAG, "User Profile Picture onFail..downloadStudentProfileImageOnce");
                        }
                    }));
                }

            }
        });

        try {
            UoloLogger.info(TAG, "child array: " + parent.getChildList());
            // The list is parsed on the calling thread. A parse failure skips every child, while
            // the parent download posted above still runs.
            final JSONArray array = new JSONArray(parent.getChildList());
            final StudentRepository studentRepository = new StudentRepository(context);
            // Student lookups and the Picasso loads they start run on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    for (int i = 0; i < array.length(); i++) {
                        try {
                            String id = array.getString(i);
                            // Empty ids in the array are skipped instead of looked up.
                            if (id.isEmpty()) {
                                continue;
                            }

                            final Student student = studentRepository.getStudentById(id);
                            if (student != null) {
                                UoloLogger.info(TAG, "load image for: " + student.pid + " : " + student.profile_pic_url);

                                if (!TextUtils.isEmpty(student.profile_pic_url) && TextUtils.isEmpty(student.profile_pic_local_path)) {
                                    App.getPicasso().load(student.profile_pic_url).into(keepTarget(new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            UoloLogger.info(TAG, "User Profile Picture Downloaded..Child " + from.name());
                                            setProfileBitmap(bitmap);
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                            UoloLogger.info(TAG, "User Profile Picture onFailed..child");
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            UoloLogger.info(TAG, "User Profile Picture onPrepareLoad..child");
                                        }
                                    }));
                                }
                            }
                        } catch (JSONException e) {
                            UoloLogger.errorWithException(TAG, "JSONException", e);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                        }
                    }
                }
            });
        } catch (JSONException e) {
            UoloLogger.errorWithException(TAG, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    /**
     * Picasso keeps targets only weakly, so the parent and child picture targets are held here
     * until the next download round.
     */
    private Target keepTarget(Target target) {
        childImageTargets.add(target);
        return target;
    }

    /**
     * Gets or creates the UpdateAppUtils singleton and shows nothing while getVersion is 2302 or
     * less.
     */
    private void checkAppUpdate() {
        UpdateAppUtils utils = UpdateAppUtils.getInstance();

        if (utils == null)
            utils = UpdateAppUtils.initialize(context);

        if (utils.getVersion() <= 2302)
            return;

        int prompt = utils.getUserResponse();
        // Saved responses: 0 shows the dialog on every check, and 2 shows it again once more than
        // 86,400,000 ms (24 hours) have passed since the response. 1 and 3 never show it.
        // onUpdateAccepted stores 1 and onUpdateDeclined stores 3.
        switch (prompt) {
            case 0:
                view.showUpdateDialog();
                break;

            case 1:
                // do nothing
                break;

            case 2:
                long responseTime = utils.getResponseTime();
                // Example: a response of 2 saved at time T shows the dialog again at a check later
                // than T + 86,400,000 ms. A check at exactly that time does not, because the test
                // is strictly greater.
                if (new Date().getTime() - responseTime > 86400000)
                    view.showUpdateDialog();
                break;

            case 3:
                // do nothing
                break;
        }
    }

    /**
     * Uses getVersionData rather than getVersion and checks no saved response, so the prompt shows
     * on every call while that value is above 2302.
     */
    public void checkUpdatePrompt() {
        UpdateAppUtils utils = UpdateAppUtils.getInstance();

        if (utils == null)
            utils = UpdateAppUtils.initialize(context);

        if (utils.getVersionData() <= 2302)
            return;
        view.showUpdatePrompt();
    }

    /**
     * Saves the response with the current time before opening the update screen, so checkAppUpdate
     * stops showing the dialog.
     */
    @Override
    public void onUpdateAccepted() {
        UpdateAppUtils utils = UpdateAppUtils.getInstance();

        if (utils == null)
            utils = UpdateAppUtils.initialize(context);

        utils.saveUserResponse(1, new Date());
        view.openAppUpdate();
    }

    @Override
    public void onUpdateDeclined() {
        UpdateAppUtils utils = UpdateAppUtils.getInstance();

        if (utils == null)
            utils = UpdateAppUtils.initialize(context);

        utils.saveUserResponse(3, new Date());
    }

    /**
     * Forwards the intent's channel_id to the group lists. A missing id still posts the event with
     * null.
     */
    @Override
    public void handleIntent(Intent intent) {
        if (intent == null) {
            UoloLogger.error(TAG, "intent is null");
            return;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            return;
        }

        postChannelEvent(extras.getString("channel_id", null));
    }

    /**
     * Posting needs no registration, so the default bus is fetched here if this presenter has not
     * set it yet.
     */
    private void postChannelEvent(String channel_id) {
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
        }
        eventBus.post(new GroupListEvent(4, channel_id));
    }

    /**
     * Called from the worker thread, so the create-group screen is posted. Only admins without a
     * division are forced.
     */
    private void forceCreateGroupIfNeeded() {

        if (userObject == null) {
            return;
        }

        if (userObject.isAdmin() && !userObject.hasDivision()) {
            UoloLogger.info(TAG, "userObject is not part of any division");

            UoloLogger.info(TAG, "force create group");
            forceCreateGroup = true;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.showCreateGroup();
                }
            });

            return;
        }
    }

    @Override
    public void onGroupCreated(Channel channel) {
        // The code shown to the user is the channel's unique_code.
        CharSequence code = getChannelCode(channel);
        view.showGroupCreated(channel.name, code, forceCreateGroup, channel.id);

        // Routes the selection through handleGroupCreateResult with success set to 1, the same path a
        // create-group result takes.
        Intent intent = new Intent();
        intent.putExtra("channel_id", channel.id);
        intent.putExtra("success", 1);
        handleGroupCreateResult(intent);
    }

    /**
     * The forced prompt is retired before the intent checks, so even a null intent or missing
     * extras clears it. The contacts event goes out after 1 s, and channelId may be null.
     */
    @Override
    public void handleGroupCreateResult(Intent intent) {
        if (forceCreateGroup) {
            FTUEPrefUtils utils = FTUEPrefUtils.getInstance();

            if (utils == null) {
                utils = FTUEPrefUtils.init(context);
            }

            utils.putBoolean("show_create_group", false);
            view.hideCreateGroup();
        }

        if (intent == null) {
            UoloLogger.error(TAG, "create group: intent is null");
            return;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            UoloLogger.error(TAG, "create group: extras is null");
            return;
        }

        final String channelId = extras.getString("channel_id", null);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UoloLogger.info(TAG, "create contact: " + channelId);
                eventBus.post(new ContactsEvent(2, channelId));
            }
        }, 1000);
    }

    /**
     * Returns early when the bus is not set yet, even though it is used only later, inside
     * refreshChannelLists. Example: "a,,b" splits into "a", "" and "b"; the empty id is skipped
     * and a and b are added.
     */
    @Override
    public void addIndividualChannels(Intent intent) {
        if (intent == null) {
            UoloLogger.error(TAG, "null intent");
            return;
        }

        if (eventBus == null) {
            UoloLogger.error(TAG, "null EventBus");
            return;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            return;
        }

        String channel_ids = extras.getString("channel_ids", null);
        if (channel_ids == null) {
            return;
        }

        String ids[] = channel_ids.split(",");

        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];

            UoloLogger.info(TAG, "indie channel id: " + id);
            if (id == null || id.isEmpty()) {
                UoloLogger.info(TAG, "indie channel id: " + id + " is empty");
                continue;
            }

            if (userObject != null) {
                UoloLogger.info(TAG, "indie channel id: " + id + " is added");
                userObject.addIndividualChannel(id);
            }
        }

        userRepository.updateUserObject(userObject);

        // fetch channels
        UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(3, ""));

        refreshChannelLists();
    }

    /**
     * Reloads the user on a new thread and posts GroupListEvent type 3 with the subscribed ids and
     * type 5 with the individual ids. EventBus routes each event to its main-thread handlers
     * itself, so no handler post is needed. A missing row stops the refresh without posting.
     */
    @Override
    public void refreshChannelLists() {
        if (skipInitRefresh) {
            skipInitRefresh = false;
            UoloLogger.info(TAG, "skip init refresh");
            return;
        }

        UoloLogger.info(TAG, "refresh database");

        if (userId == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UoloLogger.info(TAG, "load user model " + userId);
                    user = userRepository.getUserById(userId);


                    if (user == null) {
                        UoloLogger.error(TAG, "user model is null");
                        return;
                    }

                    userObject = new UserObject(user, userId, NoteListPresenterImpl.this);

                    ArrayList<String> subscribedChannelList = userObject.getSubscribedChannelList();

                    UoloLogger.info(TAG, "Refresh database event sent");

                    eventBus.post(new GroupListEvent(3, subscribedChannelList));

                    final ArrayList<String> individualChannelsList = userObject.getIndividualChannelList();
                    UoloLogger.info(TAG, "indie channel size: " + individualChannelsList.size());

                    eventBus.post(new GroupListEvent(5, individualChannelsList));
                } catch (Exception e) {
                    UoloLogger.error(TAG, "Exception" + e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
            }
        }).start();
    }

    /**
     * Admins only. Positions 1, 3, 4 and 7 each pick a composer, and any other position does
     * nothing. Every composer receives the user id.
     */
    @Override
    public void openComposer(int position) {

        if (userObject == null || !userObject.isAdmin()) {
            return;
        }

        Intent intent = null;
        Bundle extras = new Bundle();
        extras.putString("user_id", userId);
        switch (position) {
            case 1:
                // Text Note
                intent = new Intent(context, CreateNoteActivity.class);
                break;

            case 3:
                intent = new Intent(context, CreateImageNoteActivity.class);
                break;

            case 4:
                intent = new Intent(context, CreateRSVPNoteActivity.class);
                break;

            case 7:
                // Upload File
                intent = new Intent(context, CreateAttachmentActivity.class);

                break;
        }

        if (intent == null) {
            return;
        }

        intent.putExtras(extras);

        view.startCreateNote(intent);
    }

    /**
     * Runs only until the changes-seen flag is set. The flag is set right after the token request
     * starts, whether or not a token arrives.
     */
    private void registerGcmToken() {

        UpdateChangesUtils utils = UpdateChangesUtils.getInstance();

        if (utils == null) {
            utils = UpdateChangesUtils.initialize(context);
        }

        if (utils.isChangesSeen()) {
            return;
        }

        gcmUtils = new GCMUtils(user, App.getInstance());
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                UoloWebSocketClient.getInstance((Application) getContext().getApplicationContext()).registerGcmId(newToken);
            }
        });

        utils.setChangesSeen(true);
    }

    /**
     * Needs a channel_id. It posts ContactsEvent type 1 after 1 s, the same event exitGroup posts
     * at once.
     */
    @Override
    public void handleGroupRemovedResult(Intent intent) {
        if (intent == null) {
            UoloLogger.error(TAG, "group delete intent is null");
            return;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            UoloLogger.error(TAG, "group delete extras is null");
            return;
        }

        final String channelId = extras.getString("channel_id", null);

        if (channelId == null) {
            UoloLogger.error(TAG, "group delete channel id is not present");
            return;
        }

        UoloLogger.info(TAG, "sending group delete event: " + channelId);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                eventBus.post(new ContactsEvent(1, channelId));
            }
        }, 1000);
    }

    @Override
    public UserObject getUser() {
        return userObject;
    }

    /**
     * These pass user straight to NoteUtils, even when it is null; only isClientAdmin checks for
     * null and answers false.
     */
    @Override
    public boolean isJoinGroupEnabled() {
        return NoteUtils.isJoinGroupEnabled(user);
    }

    @Override
    public boolean isClientAdmin() {
        return user != null ? user.isclientadmin : false;
    }

    @Override
    public boolean isCreateGroupEnabledForUser() {
        return NoteUtils.isCreateGroupEnabled(user);
    }

    /**
     * The flags are refreshed before the tabs rebuild, since the tabs read them through the flag
     * getters.
     */
    public void refreshFlagsAndNotify() {
        syncSmartParentAndPayments();
        view.refreshTabs();
    }

    /**
     * Compares the user's current flags with booleans saved in testpref. Only on a change does it
     * refresh the tabs and save the new values. Example: with nothing saved both read false, so a
     * user with payments enabled triggers one refresh and true is stored; the next call with the
     * same flags does nothing. The local booleans hide the int fields of the same names.
     */
    @Override
    public void refreshFeatureFlags() {
        try {
            // reloadUserAndAvatar reloads the user first, so the flags below are compared against the
            // fresh row.
            reloadUserAndAvatar();

            SharedPreferences appPrefs = context.getSharedPreferences("testpref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = appPrefs.edit();

            if (user == null) {
                return;
            }

            boolean smartParentFlag = NoteUtils.isSmartParentEnabled(user);
            boolean paymentsFlag = NoteUtils.isPaymentsEnabled(user);

            boolean savedSmartParentFlag = appPrefs.getBoolean("nurturePresenceFlag", false);

            boolean savedPaymentFlag = appPrefs.getBoolean("paymentPresenceFlag", false);

            if (smartParentFlag != savedSmartParentFlag || paymentsFlag != savedPaymentFlag) {
                refreshFlagsAndNotify();
                editor.putBoolean("nurturePresenceFlag", smartParentFlag);
                editor.putBoolean("paymentPresenceFlag", paymentsFlag);
                editor.apply();
            }
        } catch (Exception e) {
            UoloLogger.error(TAG, "Exception" + e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

    }

    @Override
    public void openChannelForResult(String query) {
        Bundle bundle = new Bundle();
        // The query text goes out as channel_id and getLoggedInUserId supplies the user id. 91 is the
        // request code the result comes back with.
        bundle.putString("channel_id", query);
        bundle.putString("user_id", getLoggedInUserId());
        // Both flags carry forceCreateGroup, so they are true only after an admin was pushed to
        // create a group.
        bundle.putBoolean("force_create_note", forceCreateGroup);
        bundle.putBoolean("force_check_group_info", forceCreateGroup);

        view.openCreateNoteForResult(bundle, 91);
    }

    /**
     * Deletes children before their directory, since File.delete removes only empty directories.
     * list returns null for a folder it cannot read, and the resulting exception is logged and
     * ends only that call.
     */
    public void deleteRecursively(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                for (String child : fileOrDirectory.list()) {
                    UoloLogger.info(TAG, "Deleting childs " + child);
                    deleteRecursively(new File(fileOrDirectory, child));
                }
            }
            fileOrDirectory.delete();
            UoloLogger.info(TAG, "Welcome Images Delted");
        } catch (Exception e) {
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            UoloLogger.info(TAG, e.toString());

        }
    }

    @Override
    public String getStoryId() {
        return storyId;
    }

    @Override
    public String getStoryUrl() {
        return url;
    }

    @Override
    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Updates the local copy first: the channel leaves the subscribed and admin sets, the user row
     * is saved, and the channel's notes and row are deleted. The contacts event and the server
     * request sit outside the try, so they go out even when a local step throws.
     */
    @Override
    public void exitGroup(String channelId) {
        try {

            UoloLogger.info(TAG, "new channel " + user.subscribedChannels);
            UoloLogger.info(TAG, "new channel str : ChannelId " + channelId);
            UoloLogger.info(TAG, "new channel str : " + userObject.removeSubscribedChannel(channelId));
            UoloLogger.info(TAG, "new channel UserObj channels : " + userObject.getSubscribedChannelSetText());
            userObject.removeAdminChannel(channelId); //Removing admin ChannelId
            userRepository.updateUserObject(userObject);
            UoloLogger.info(TAG, "new channel User subschannels : " + new UserRepository(context).getUserById(userObject.getUserId()).subscribedChannels);
            /** Delete Notes associated with channelId */
            new NoteRepository(context).deleteNotesInChannel(channelId);
            /** Delete the channel from Database */
            new ChannelRepository(context).deleteChannel(new ChannelRepository(context).getChannelById(channelId));
        } catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        EventBus.getDefault().post(new ContactsEvent(1, channelId));

        removeExitedGroup(channelId);
    }

    /**
     * Sent through the socket client as request type 2, naming the user id stored in preferences
     * as the member to remove.
     */
    private void removeExitedGroup(String channelId) {
        //Collect the channel id and send the request!
        try {
            JSONObject message = NoteUtils.getBaseRequest(user, App.getInstance());
            message.put("request", "remove_exited_group/v3.0");
            JSONObject data = new JSONObject();
            data.put("group_id", channelId);
            String admin = NoteUtils.getLoggedInUserId(context);
            data.put("user_remove_id", admin);
            message.put("data", data);
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(2, message.toString()));
            UoloLogger.info(TAG, "Event Posted");
        } catch (JSONException e) {
            UoloLogger.errorWithException(TAG, "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    /**
     * Switches to the user id stored in preferences when it differs from the one in memory; for
     * example, memory A and preferences B reloads user B. An empty stored id keeps the current
     * user. It then refreshes the lists, makes sure events are registered and runs both update
     * checks.
     */
    private void refreshOnUserChange() {
        if (!TextUtils.isEmpty(userId)) {
            try {
                String sharedPreferenceUserId = NoteUtils.getLoggedInUserId(context);
                UoloLogger.info(TAG, "Loaded from shared prefs " + sharedPreferenceUserId);
                UoloLogger.info(TAG, "Loaded from memory " + userId);
                if (!TextUtils.isEmpty(sharedPreferenceUserId) && userId.compareTo(sharedPreferenceUserId) != 0) {
                    userId = sharedPreferenceUserId;
                    user = userRepository.getUserById(userId);
                    userObject = new UserObject(user, userId, NoteListPresenterImpl.this);
                }
            } catch (Exception e) {
                UoloLogger.info(TAG, e.toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
        }

        refreshChannelLists();
        registerEventBus();

        checkAppUpdate();
        checkUpdatePrompt(); // version control

        needsRefresh = false;
    }

    private CharSequence getChannelCode(Channel channel) {
        return channel.unique_code;
    }

    /**
     * Sends delete requests for unsent notes in batches, then deletes the notes that are not
     * pending and refreshes the lists. The inner loop stops after adding the note at each multiple
     * of 50, and the outer i++ steps past it. So 120 notes go out as 51 (0 to 50), 50 (51 to 100)
     * and 19 (101 to 119). An exception stops the remaining batches, but the local deletion and
     * refresh still run.
     */
    @Override
    public void sendPendingDeletions() {

        try {
            NoteUtils.markEmptyChannels(context);

            List<Note> pendingNotes = new NoteRepository(context).getUnsentNoteIds();
            for (int i = 0; i < pendingNotes.size(); i++) {
                JSONObject message = NoteUtils.getBaseRequest(user, App.getInstance());
                message.put("request", "update_notes/v3.1");
                message.put("version", "3.1");

                JSONArray notesArray = new JSONArray();
                for (; i < pendingNotes.size(); i++) {
                    Note note = pendingNotes.get(i);
                    JSONObject noteJson = NoteUtils.getDeleteNoteJsonObject(note.id);
                    notesArray.put(noteJson);
                    if (i == 0 || i % 50 != 0) {
                        continue;
                    }
                    break;
                }
                message.put("notes", notesArray);

                UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(2, message.toString()));
            }

        } catch (Exception e) {
            UoloLogger.error(TAG, e.toString());
        }

        new NoteRepository(context).deleteNotesNotPending();
        refreshChannelLists();
    }

    /**
     * Marks notes read locally first, then asks the server to sync and refreshes the lists.
     */
    @Override
    public void markAllReadAndSync() {
        new NoteRepository(context).markAllNotesRead();
        UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onUpdateRequest(new UpdateRequestEvent(1, ""));
        refreshChannelLists();
    }

    /**
     * The lists are set up before the adapters are attached to them.
     */
    @Override
    public void setupSearchLists() {

        view.setupChannelSearchList();
        view.setupNoteSearchList();
        view.setChannelSearchAdapter(channelSearchAdapter);
        view.setNoteSearchAdapter(noteSearchAdapter);
    }

    /**
     * Example: %a_b is searched as ab. Null, empty text, or text made only of % and _ restores the
     * main content instead of searching.
     */
    @Override
    public void runSearch(String sortBy) {

        String clean = withoutWildcards(sortBy);
        UoloLogger.info(TAG, clean);
        if (TextUtils.isEmpty(clean)) {
            view.hideSearchHeaders();
            view.hideSearchResults();
            view.showMainContent();
            view.hideSearchProgress();
        } else {

            showSearchLoading();

            view.hideMainContent();
            view.showSearchResults();
            view.showSearchHeaders();

            searchChannels(clean);
            searchNotes(clean);
            UoloLogger.info(TAG, "searching for notes and chats");
        }
    }

    /**
     * The search text as it is searched, also when the timers compare it with the search box.
     */
    private static String withoutWildcards(String text) {
        return text == null ? null : text.replaceAll("[%]","").replaceAll("[_]","");
    }

    /**
     * Each call makes its own Timer, which fires after 2 s and is then cancelled so its thread
     * ends. It queries only if the search box, stripped the same way, still holds this query, and
     * it shows the result only if it still does on arrival. Example: typing ab and then abc within
     * 2 s leaves only the abc timer querying.
     */
    public void searchChannels(final String query) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (query.equals(withoutWildcards(view.getSearchQuery()))) {
                    // The query runs on a new thread and its result comes back on the main thread.
                    queryChannels(channelRepository, query)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(list -> showChannelsForQuery(query, list), e -> handleChannelSearchError(e));
                }
            }

            private void showChannelsForQuery(String query, List<Channel> channels) {
                if (query.equals(withoutWildcards(view.getSearchQuery()))) {
                    showChannels(channels);
                }
            }

            // On failure the channel adapter is handed null.
            private void handleChannelSearchError(Throwable e) {
                showChannels(null);
                UoloLogger.info(TAG, e.toString());
            }
        }, 2000);
    }

    /**
     * The search runs only when something subscribes, on the thread subscribeOn chooses.
     */
    public Observable<List<Note>> queryNotes(NoteRepository repository, String query, Date fromDate, Date toDate) {
        return Observable.create(subscriber -> queryNotesInBackground(repository, query, fromDate, toDate, subscriber));
    }

    private static void queryNotesInBackground(NoteRepository repository, String query, Date fromDate, Date toDate, Subscriber<? super List<Note>> subscriber) {
        try {
            // The upper bound is toDate plus one day minus one second, which covers the whole
            // toDate day when toDate falls at midnight; 00:00:00 becomes 23:59:59 of the same day.
            List<Note> notes = repository.searchNotesByText(query, fromDate, DateUtils.subtractSeconds(DateUtils.subtractDays(toDate, -1), 1));

            subscriber.onNext(notes);
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

    public Observable<List<Channel>> queryChannels(ChannelRepository repository, String query) {
        return Observable.create(subscriber -> queryChannelsInBackground(repository, query, subscriber));
    }

    private static void queryChannelsInBackground(ChannelRepository repository, String query, Subscriber<? super List<Channel>> subscriber) {
        try {
            List<Channel> channels = repository.searchChannelsByName(query);
            subscriber.onNext(channels);
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

    public void showChannels(List<Channel> channels) {

        if (channels != null)
            UoloLogger.info(TAG, "Channels Size :: " + channels.size());
        channelSearchAdapter.updateChannels(channels);

    }

    /**
     * Debounced in the same way as searchChannels. Only results that still match the box update
     * the note adapter and the empty state. On an error, both doOnError and the subscribe handler
     * log it and nothing on screen changes.
     */
    public void searchNotes(final String query) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (query.equals(withoutWildcards(view.getSearchQuery()))) {
                    queryNotes(noteRepository, query, fromDate, toDate)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError(error -> {
                                logNoteSearchError(error);
                            })
                            .subscribe(list -> showNotesForQuery(query, list), e -> logEmptyNotes(e));
                }
            }

            private void logNoteSearchError(Throwable error) {
                UoloLogger.error(TAG, error.getMessage());
            }

            private void showNotesForQuery(String query, List<Note> notes) {
                if (query.equals(withoutWildcards(view.getSearchQuery()))) {
                    showNotes(notes);
                    updateEmptyState();
                }
            }

            private void logEmptyNotes(Throwable e) {
                UoloLogger.info(TAG, "Empty notes " + e.toString());
            }
        }, 2000);

    }

    public void showNotes(List<Note> notes) {
        noteSearchAdapter.updateNotes(notes);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onNoteSelected(NoteObjectInterface note) {
        openNoteDetails(note);
    }

    /**
     * The note's channel is found through getLocation to name the group; with no such channel the
     * label 1x1 Chat is used.
     */
    public void openNoteDetails(NoteObjectInterface noteObject) {
        UoloLogger.error(TAG, "viewNoteDetails");
        Channel channel = channelRepository.getChannelById(noteObject.getLocation());
        Bundle arguments = new Bundle();
        arguments.putString("id", noteObject.getFolderName());
        arguments.putString("user_id", userId);
        arguments.putString("composer", noteObject.getTitle());
        arguments.putString("group_name", channel == null ? "1x1 Chat" : channel.name);

        UoloLogger.info("PDF TEST", "inside view note details: ");

        Intent intent = new Intent(context, NoteDetailsActivity.class);
        intent.putExtras(arguments);
        view.openNoteDetails(intent);
    }

    @Override
    public void onChannelSelected(Channel channel) {
        UoloLogger.info(TAG, "Channel Clicked");
        openChannel(channel);
    }

    @Override
    public void showSearchDateFilter() {
        view.setToDateText(DateUtils.formatDate(toDate, "MMM dd, yyyy"));
        view.setFromDateText(DateUtils.formatDate(fromDate, "MMM dd, yyyy"));
        view.showDateFilter();
    }

    /**
     * DatePickerDialog counts months from 0, so getMonth's value is lowered by one to open on
     * fromDate. onDateSet's month goes to createDate unchanged.
     */
    @Override
    public void pickFromDate() {

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                setFromDate(DateUtils.createDate(year, month, dayOfMonth));
            }
        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                onDateSetListener,
                DateUtils.getYear(fromDate),
                DateUtils.getMonth(fromDate) - 1,
                DateUtils.getDay(fromDate));

        view.showDatePicker(datePickerDialog);


    }

    /**
     * Accepts only a date on or before both toDate and now. Example: with toDate on the 20th,
     * picking the 22nd shows the message and keeps the old fromDate. An accepted date reruns the
     * current search.
     */
    public void setFromDate(Date date) {
        if (date.compareTo(toDate) <= 0 && date.compareTo(new Date()) <= 0) {
            fromDate = date;
            view.setFromDateText(DateUtils.formatDate(fromDate, "MMM dd, yyyy"));
            runSearch(view.getSearchQuery());
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.showMessage("Please select fromdate less than todate and current date");
                }
            });
        }
    }

    @Override
    public void pickToDate() {
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                setToDate(DateUtils.createDate(year, month, dayOfMonth));
            }
        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                onDateSetListener,
                DateUtils.getYear(toDate),
                DateUtils.getMonth(toDate) - 1,
                DateUtils.getDay(toDate));

        view.showDatePicker(datePickerDialog);

    }

    /**
     * Accepts only a date on or after fromDate and not after now. Example: with fromDate on the
     * 5th, picking the 3rd is rejected. An accepted date reruns the current search.
     */
    public void setToDate(Date date) {
        if (date.compareTo(fromDate) >= 0 && date.compareTo(new Date()) <= 0) {
            toDate = date;
            view.setToDateText(DateUtils.formatDate(toDate, "MMM dd, yyyy"));
            runSearch(view.getSearchQuery());
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UoloLogger.info(TAG, "Snack message has posted");
                    view.showMessage("Please select todate greater than fromdate and less than current date");
                }
            });
        }
    }

    @Override
    public String getQuery() {
        return view.getSearchQuery();
    }

    /**
     * Posted, because it is also reached from the date setters and the search flow.
     */
    public void showSearchLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.hideEmptySearch();
                view.showSearchProgress();

            }
        });
    }

    /**
     * Called only after note results are shown, so it reads the channel adapter's count as it
     * stands at that moment. With both adapters empty the empty view shows; otherwise each
     * non-empty list shows its own section.
     */
    public void updateEmptyState() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                view.hideSearchProgress();
            }
        });

        if (channelSearchAdapter.getItemCount() == 0 && noteSearchAdapter.getItemCount() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.showEmptySearch();
                }
            });
        }

        if (channelSearchAdapter.getItemCount() != 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.showChannelResults();
                }
            });
        }
        if (noteSearchAdapter.getItemCount() != 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.showNoteResults();

                }
            });
        }
    }

    /**
     * Restores the same 15-day window the constructor sets and updates both labels, without
     * rerunning the search.
     */
    @Override
    public void resetSearchDates() {
        toDate = DateUtils.createDate(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth() - 1, DateUtils.getCurrentDay());
        fromDate = DateUtils.subtractDays(toDate, 15);
        view.setFromDateText(DateUtils.formatDate(fromDate, "MMM dd, yyyy"));
        view.setToDateText(DateUtils.formatDate(toDate, "MMM dd, yyyy"));

    }


    /**
     * Passes fetch requests straight to the web-socket client.
     */
    @Override
    public void onFetchEvent(ServerFetchEvent fetchEvent) {
        UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onServerFetch(fetchEvent);
    }

    /**
     * Implemented by the context passed to the constructor. It receives the progress value from
     * FileUploadCompleteProgressModel and the failed flag from FileUploadFailedModel.
     */
    public interface OnVideoUploadListener{
        void onVideoUploaded(int request);

        void onVideoUploadFailed(boolean request);
    }
}
