package com.thin.downloadmanager.util;

/**
 * All methods return 0 and log nothing until a(true) turns logging on; logging starts off.
 */
public final class Log {

    private static String a = "ThinDownloadManager";
    private static boolean b;
    public static void a(boolean enabled) {
        Log.b = enabled;
    }

    public static int a(String msg) {
        if (b) {
          return android.util.Log.v(a, msg) ;
        }
        return 0;
    }

    public static int a(String tag, String msg) {
        if (b) {
            return android.util.Log.v(tag, msg) ;
        }
        return 0;
    }

    public static int b(String msg) {
        if (b) {
            return android.util.Log.d(a, msg) ;
        }
        return 0;
    }
}
