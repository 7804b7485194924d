/*
 * Application entry point that sets up process-wide services once per process start, then reacts
 * to EventBus events for the rest of the process. onCreate fills the static instance, analytics
 * and picasso fields that other code reads through getInstance, getPicasso and the public statics.
 * It also registers this object on the default EventBus, registers two connectivity receivers, and
 * restarts the download or upload service when the transfer repository still holds queued items.
 * Memory callbacks are rebroadcast as LowMemoryEvent. AnalyticsEvent objects become Firebase
 * Analytics events. A QuizServiceStartEvent starts the quiz uploader and reposts its payload.
 */
package com.drarobex.notes;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.drarobex.notes.commons.communication.QuizServiceStartEvent;
import com.drarobex.notes.commons.database.Data.FileTransferRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.AnalyticsEvent;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.LowMemoryEvent;
import com.drarobex.notes.services.FileDownloadService;
import com.drarobex.notes.services.FileUploadService;
import com.drarobex.notes.services.NetworkChangeReceiver;
import com.drarobex.notes.services.QuizUploaderService;
import com.drarobex.notes.utils.FileUtils;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class App extends Application {
    /**
     * Set in onCreate; getInstance returns null until then, and later lines of onCreate already
     * depend on it being set.
     */
    private static App instance;

    /**
     * Built first in onCreate and queried at its end for queued download and upload counts.
     */
    private FileTransferRepository transferRepository;

    /**
     * Id stored under logged_in_user in the app_pref preferences, as read at startup; null when
     * none is stored, in which case trackUserEvent sends a null userId.
     */
    String loggedInUser;

    private EventBus eventBus;

    public static FirebaseAnalytics analytics;


    HashMap<Object, Tracker> trackers = new HashMap<>();

    public static int lastEventType;
    public static int lastEventCount;
    public static int lastEventLevel;


    public static Context getInstance(){
        return instance;
    }

    public static Picasso getPicasso() {
        return picasso;
    }

    /**
     * Null until onCreate has built the shared instance.
     */
    public static Picasso picasso;

    @Override
    public void onCreate() {
        super.onCreate();
        transferRepository = new FileTransferRepository(this);
        instance = this;

        analytics = FirebaseAnalytics.getInstance(this);

        // User properties are set only when a stored id exists and its user row is found, so an id
        // whose user is missing from the repository sets nothing.
        this.loggedInUser = this.getSharedPreferences("app_pref", Context.MODE_PRIVATE)
                .getString("logged_in_user", null);
        if (loggedInUser != null) {
            User user = new UserRepository(this).getUserById(loggedInUser);
            if (user != null) {
                analytics.setUserId(loggedInUser);
                analytics.setUserProperty("userId", loggedInUser);
                analytics.setUserProperty("mobile", user.mobile1);
                analytics.setUserProperty("email", user.email);
            }
        }

        UoloLogger.info("App", "starting Crashlytics");

          Fabric.with(this, new Crashlytics.Builder().disabled(false).build());


        // register to EventBus for communication.
        eventBus = de.greenrobot.event.EventBus.getDefault();
        // Registration is what makes the onEvent methods receive posts; the isRegistered check
        // avoids registering the same subscriber twice, which EventBus rejects with an exception.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }


        //setup the folder structure if the folders does not exist.
        FileUtils.createDirectories();

        // Only a stored value of exactly 1 turns file logging on; any other value, 0 included,
        // turns it off.
        if (NoteUtils.getLoggingAllowedFlag(getInstance())==1) {
            UoloLogger.fileLoggingEnabled = true;
        }else{
            UoloLogger.fileLoggingEnabled = false;
        }

        // 200 MB disk cache for images downloaded through Picasso.
        OkHttp3Downloader okHttp3Downloader = new OkHttp3Downloader(getApplicationContext(), 200 * 1024 * 1024);

        // Kept in the static picasso field so every caller shares one instance and its single 200
        // MB disk cache.
        picasso = new Picasso.Builder(getApplicationContext())
                .downloader(okHttp3Downloader)
                .build();
        // initialize and set network lost handler.
        registerReceiver(TransferNetworkLossHandler.getInstance(getApplicationContext()),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // CONNECTIVITY_ACTION reaches no manifest receiver from Android N on.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // if any files are pending for download, start the service.
        if (transferRepository.countDownloads() > 0) {
            // From Android O, a service the app may start from the background goes through
            // startForegroundService, and that service then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, FileDownloadService.class));
            } else {
                startService(new Intent(this, FileDownloadService.class));
            }
        }

        // if any files are pending for upload, start the service.
        if (transferRepository.countUploads() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(App.getInstance(), FileUploadService.class));
            } else {
                startService(new Intent(App.getInstance(), FileUploadService.class));
            }
        }


    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        UoloLogger.info("App", "onTrimMemory " + level);
        // Type 1 marks a trim callback carrying the system level; onLowMemory posts type 2 with
        // level 0, so subscribers tell the two apart by the first argument.
        eventBus.post(new LowMemoryEvent(1, level));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        UoloLogger.info("App", "onLowMemory");
        eventBus.post(new LowMemoryEvent(2, 0));
    }

    /**
     * This method track the user related event on google analytics
     */
    private void trackUserEvent(AnalyticsEvent analyticsEvent) {
        Bundle bundle = new Bundle();
        // Uses the id read in onCreate rather than any id carried by the event.
        bundle.putString("userId", loggedInUser);
        bundle.putString("&uid", NoteUtils.getDeviceUniqueId(App.getInstance()));
        analytics.logEvent(analyticsEvent.getName(), bundle);
    }

    /**
     * Item events take their user id, category and level from the event itself, and, like user
     * events, also send the device id under &uid.
     */
    private void trackItemEvent(AnalyticsEvent analyticsEvent) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", analyticsEvent.getUserId());
        bundle.putString("&uid", NoteUtils.getDeviceUniqueId(App.getInstance()));
        bundle.putString("item_category", analyticsEvent.getItemCategory());
        bundle.putString("level", analyticsEvent.getLevel());
        analytics.logEvent(analyticsEvent.getName(), bundle);
    }

    /**
     * A quiz submission was stored: the uploader is started (it loads the stored submissions when
     * it is created) and, when it runs already, handed this one.
     */
    public void onEvent(QuizServiceStartEvent event) {
        startService(new Intent(this, QuizUploaderService.class));
        eventBus.post(event.quizUploaderObject);
    }

    /**
     * This method is to listen to the analytcs basedEvent.
     */
    public void onEvent(AnalyticsEvent analyticsEvent) {

        // Type 1 goes to trackItemEvent and type 2 to trackUserEvent; any other type is dropped
        // without logging.
        switch (analyticsEvent.getType()) {

            case 1:
                trackItemEvent(analyticsEvent);
                break;
            case 2:
                trackUserEvent(analyticsEvent);
                break;
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install loads the secondary dex files on platforms without native multidex
        // support, so it runs here, before onCreate touches classes that may live in them.
        MultiDex.install(this);
    }


}
