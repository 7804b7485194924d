/*
 * Stand-in for Crashlytics crash reporting, which no registry serves (README, "Stand-ins").
 * Reports go to logcat only; nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    static boolean disabled;

    public static void logException(Throwable throwable) {
        if (!disabled) {
            Log.w(TAG, "non-fatal", throwable);
        }
    }

    public static void log(String message) {
        if (!disabled) {
            Log.i(TAG, message + "");
        }
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Crashlytics build() {
            Crashlytics.disabled = disabled;
            return new Crashlytics();
        }
    }
}
