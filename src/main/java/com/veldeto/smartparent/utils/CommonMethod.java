/*
 * Small Android helpers shared by screens: a connectivity check, two short toasts, and string read
 * and write on a private SharedPreferences file named testpref. savePreference and getPreference
 * must use the same file name to see each other's values.
 */
package com.veldeto.smartparent.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

public class CommonMethod {

    public static boolean isNetworkAvailable(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself both available and connected.
        // When there is no active network the info is null, so the result is false.
        return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
    }

    public static void showNoInternetToast(Context con) {
        Toast.makeText(con, " No Internet Connection", Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context con, String msg) {
        Toast toast = Toast.makeText(con, msg, Toast.LENGTH_SHORT);
        // Centers the toast on screen, unlike showNoInternetToast, which keeps the default
        // position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void savePreference(Context context, String prefKey, String prefValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("testpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(prefKey, prefValue);
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // getPreference call right after already sees it.
        editor.apply();
    }

    public static String getPreference(Context context, String prefKey, String defaltValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("testpref", Context.MODE_PRIVATE);
        return sharedPreferences.getString(prefKey, defaltValue);
    }

}
