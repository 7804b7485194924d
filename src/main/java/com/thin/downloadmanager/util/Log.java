/*
 * Thin wrapper over android.util.Log so the download manager's logging can be switched on or off
 * in one place; the one-argument forms log under the fixed ThinDownloadManager tag.
 */
package com.thin.downloadmanager.util;

/**
 * All methods return 0 and log nothing until setEnabled(true) turns logging on; logging starts
 * off.
 */
public final class Log {

    private static String defaultTag = "ThinDownloadManager";
    private static boolean enabled;
    public static void setEnabled(boolean enabled) {
        Log.enabled = enabled;
    }

    public static int v(String msg) {
        if (enabled) {
          // Passes back android.util.Log's own result, the number of bytes written.
          return android.util.Log.v(defaultTag, msg) ;
        }
        return 0;
    }

    public static int v(String tag, String msg) {
        if (enabled) {
            return android.util.Log.v(tag, msg) ;
        }
        return 0;
    }

    public static int d(String msg) {
        if (enabled) {
            return android.util.Log.d(defaultTag, msg) ;
        }
        return 0;
    }
}
