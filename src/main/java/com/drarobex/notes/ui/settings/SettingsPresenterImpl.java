/*
 * Backs the settings screen. loadSettings reads the notification flags from notif_preferences,
 * each defaulting to true, and pushes them into the view; saveSettings reads them back, stores
 * them and notifies the server; setWelcomeScreen stores and sends the welcome-screen choice. The
 * status check runs in stages: a network check, an internet check on a worker thread, and then a
 * websocket ping raced against a 5000 ms timeout on handler. Whichever of a connection event or
 * the timeout reaches onServerStatus first while checking is set decides the message and closes
 * the dialog. loadSettings must run before saveSettings or checkSystemStatus, because it creates
 * prefs, handler, timeoutRunnable and the EventBus registration.
 */
package com.drarobex.notes.ui.settings;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.NotificationCommunicationEvent;
import com.drarobex.notes.communication.WebSocketConnectionEvent;
import com.drarobex.notes.services.UoloWebSocketClient;

import de.greenrobot.event.EventBus;

public class SettingsPresenterImpl implements SettingsPresenter {
    private final String screenTitle = "Settings",tag = "SettingsPresenter";
    private Context context;
    private EventBus eventBus;
    private SettingsView view;
    private Typeface boldTypeface,regularTypeface;
    /**
     * How long pingServer waits for a connection event before timeoutRunnable reports failure.
     */
    private final int timeoutMillis = 5000;
    private Handler handler;
    private Runnable timeoutRunnable;
    /**
     * checking is true from the start of checkSystemStatus until a result is shown, and
     * onServerStatus does nothing while it is false; serverOk records a success during the current
     * check.
     */
    private boolean serverOk  = false, checking =false;
    private MaterialDialog statusDialog;
    public String facebookUsername = "Facebook/Username";

    private SharedPreferences prefs;
    private int preferencesMode = Context.MODE_PRIVATE;
    private boolean mainNotifications, vibrateNotifications, soundNotifications, fuzeNotifications;

    public SettingsPresenterImpl(SettingsView view, Context context) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void loadSettings(Bundle savedInstanceState) {
        view.showError(screenTitle);
        view.showProgress();
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");

        // Registering here lets onEvent receive WebSocketConnectionEvent posts; release
        // unregisters it.
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        // The handler binds to the looper of the thread that calls loadSettings. The timeout
        // therefore runs there, even though pingServer posts it from a worker thread.
        handler = new Handler();
        // reports a failed server check when no connection event arrives in time
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onServerStatus(false);
            }
        };
        // User Preference
        prefs = context.getSharedPreferences("notif_preferences", preferencesMode);
        // Missing keys default to true, so with nothing stored every notification option starts
        // on.
        mainNotifications = prefs.getBoolean("notif_main",true);
        soundNotifications = prefs.getBoolean("notif_sound",true);
        vibrateNotifications = prefs.getBoolean("notif_vibrate",true);

        fuzeNotifications = NoteUtils.getFuzeNotificaiton(App.getInstance());

        // The main flag feeds both the checked state and the enabled state.
        view.setNotificationsChecked(mainNotifications);
        view.setNotificationsEnabled(mainNotifications);
        view.setSoundEnabled(soundNotifications);
        view.setVibrateEnabled(vibrateNotifications);
        view.setFuzeNotificationEnabled(fuzeNotifications);

        view.setUsername(facebookUsername);

    }

    @Override
    public void saveSettings() {
        // The values come from the view rather than from the fields set at load, so whatever the
        // view holds on exit is what gets stored.
        mainNotifications = view.isNotificationsEnabled();
        soundNotifications = view.isSoundEnabled();
        vibrateNotifications = view.isVibrateEnabled();
        saveNotificationPrefs();
        syncNotificationSettings();
    }

    @Override
    public void setWelcomeScreen(boolean checked) {
        // The flag is written before the event is built and sent, so it persists even if that part
        // throws. Any exception is logged at info level and not rethrown.
        try {
            // 2 = welcome screen enabled, 1 = disabled
            NoteUtils.setWelcomeScreenFlag(App.getInstance(), checked ? 2 : 1);
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(2,
                    NoteUtils.getWelcomeScreenSettingsEvent(getCurrentUser(), App.getInstance(), checked).toString()));

        }catch(Exception e){
            UoloLogger.info(tag,e.toString());
        }


    }

    @Override
    public void checkSystemStatus() {
        // Each run starts with no success recorded and checking on, which arms onServerStatus.
        serverOk = false;
        checking  = true;
        // With no network at all, the check ends here with a snackbar and no dialog.
        if (!NetworkUtils.isNetworkAvailable(context,true)) {
            view.showSnackbar("Device is not connected to any networks");
            checking =false;
        }else {
            statusDialog =  new MaterialDialog.Builder(context)
                    .title("Checking System Status")
                    .content("Checking Internet Connection")
                    .progress(true,0)
                    .build();
            view.showDialog(statusDialog);
            checkNetworkAndServer();
        }
    }

    @Override
    public void release() {
        // The null checks cover a release that happens before loadSettings has run, when eventBus
        // and handler are still null.
        if (eventBus != null && eventBus.isRegistered(this))
            eventBus.unregister(this);
        if (handler != null)
            handler.removeCallbacks(timeoutRunnable);
    }

    private void saveNotificationPrefs(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notif_main",mainNotifications);
        editor.putBoolean("notif_vibrate",vibrateNotifications);
        editor.putBoolean("notif_sound",soundNotifications);
        // the user's choice for the unread-note reminders (LocalNotifcationutils)
        NoteUtils.getPrefs(context).edit().putString("local_notes_user_setting", String.valueOf(mainNotifications)).commit();
        editor.commit();
    }

    private void syncNotificationSettings(){
        // Nothing is sent when context is null; otherwise notification event type 2 with an empty
        // payload goes through the shared client.
        if (context != null)
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onNotificationCommunication(new NotificationCommunicationEvent(2,""));
    }
    private void checkNetworkAndServer() {
        // Runs on a new thread and reaches pingServer from it; the view methods it calls post to
        // the UI thread themselves.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without working internet the dialog closes and checking is cleared, so a late
                // connection event is ignored.
                if (!NetworkUtils.isInternetAvailable()) {
                    view.dismissDialog(statusDialog);
                    view.showSnackbar("Internet connection is not active");
                    checking =false;
                }else pingServer();
            }
        });
        thread.start();
    }

    private void pingServer(){
        view.updateDialogMessage(statusDialog,"Checking Server Connection");
        // The timeout is armed before the ping is sent. If no connection event reaches
        // onServerStatus within 5000 ms, timeoutRunnable reports failure.
        handler.postDelayed(timeoutRunnable,timeoutMillis);
        UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(0,""));
    }

    /**
     * Example: if a connection event arrives within 5000 ms, serverOk becomes true, the timeout is
     * removed, "running normally" shows, the dialog closes and checking is cleared. With no event,
     * timeoutRunnable passes false after 5000 ms, serverOk is still false, and the difficulties
     * message shows.
     */
    private void onServerStatus(boolean isConnected){
        if (checking) {
            if (isConnected) {
                serverOk = true;
                handler.removeCallbacks(timeoutRunnable);
                view.showSnackbar("Notes Service is running normally");
            }else if (!serverOk) view.showSnackbar("Notes Service is experiencing some difficulties");
            view.dismissDialog(statusDialog);
            checking = false;
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(WebSocketConnectionEvent event) {
        // States 0 and 1 count as connected; any other state is ignored and leaves the decision to
        // the timeout. Events that arrive outside a check stop at onServerStatus's checking guard.
        if (event.getState() == 1 || event.getState() == 0) {
            UoloLogger.info(tag, "connection working");
            onServerStatus(true);
        }
    }
    public User getCurrentUser() {
        // The id can be null when no user is stored, and it is passed to the repository as is.
        String userId = App.getInstance().getSharedPreferences("app_pref", Context.MODE_PRIVATE)
                .getString("logged_in_user", null);


        UserRepository userRepository = new UserRepository(App.getInstance());
        return userRepository.getUserById(userId);
    }
}
