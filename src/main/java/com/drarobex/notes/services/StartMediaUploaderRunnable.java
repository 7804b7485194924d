package com.drarobex.notes.services;

import android.app.Application;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

/**
 * Runnable that starts MediaUploaderService through the given Application when it runs, for
 * posting to a handler or thread. Any exception thrown by startService is reported to Crashlytics
 * instead of reaching the thread that runs it.
 */
class StartMediaUploaderRunnable implements Runnable {

        final UoloWebSocketClient client;
        final Application application;

        StartMediaUploaderRunnable(UoloWebSocketClient client, Application application) {
            this.client = client;
            this.application = application;
        }

        @Override
        public void run() {
            Intent mediaUploaderIntent = new Intent(application, MediaUploaderService.class);
            try {
                application.startService(mediaUploaderIntent);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }
