/*
 * Checks whether Google Play services is available and keeps a registration id in the private
 * "gcm_data" preferences, tagged with the app's versionCode and a time. getRegistrationId returns
 * an empty string when no id is stored or when the stored versionCode differs from the current
 * one. clearRegistrationId blanks the id and the time.
 */
package com.drarobex.notes.commons.login.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.Date;

public class PlayServicesUtils {

  /**
   * Returns 1 when services are ready, 0 when the problem is one the user can resolve, and -1
   * otherwise; an exception during the check also gives 0.
   */
  public static int isPlayServicesAvailable(Context context) {
    int flag = 0;
    try {
      int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
      if (result == ConnectionResult.SUCCESS) {
        flag = 1;
      } else if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
        flag = 0;
      } else {
        flag = -1;
      }
    } catch (Exception ex) {
    }
    return flag;
  }

  /**
   * If the app's own package is not found, this becomes an unchecked RuntimeException, so callers
   * need no catch.
   */
  private static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  /**
   * Saves the id with the current versionCode, which getRegistrationId compares later, and the
   * time as epoch milliseconds.
   */
  public static void storeRegistrationId(Context context, String regId, Date regTime) {
    final SharedPreferences prefs = getGcmPreferences(context);
    int appVersion = getAppVersion(context);
    UoloLogger.info("PlayServicesUtils", "Saving regId on app version " + appVersion);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("registration_id", regId);
    editor.putInt("appVersion", appVersion);
    editor.putLong("reg_time", regTime.getTime());
    editor.commit();

  }

  public static SharedPreferences getGcmPreferences(Context context) {
    return context.getSharedPreferences("gcm_data", Context.MODE_PRIVATE);
  }

  public static String getRegistrationId(Context context) {
    final SharedPreferences prefs = getGcmPreferences(context);
    String registrationId = prefs.getString("registration_id", "");
    if (registrationId.isEmpty()) {
      UoloLogger.info("PlayServicesUtils", "Registration not found.");
      return "";
    }
    // A registration saved under another app version is treated as missing.
    int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
    int currentVersion = getAppVersion(context);
    if (registeredVersion != currentVersion) {
      UoloLogger.info("PlayServicesUtils", "App version changed.");
      return "";
    }
    return registrationId;
  }

  public static void clearRegistrationId(Context context) {
    final SharedPreferences prefs = getGcmPreferences(context);
    // Nothing is written when no id is stored.
    String registrationId = prefs.getString("registration_id", "");
    if (registrationId.isEmpty()) {
      UoloLogger.info("PlayServicesUtils", "Registration not found.");
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    // appVersion is left in place; the empty id alone makes getRegistrationId return an empty
    // string.
    editor.putString("registration_id", "");
    editor.putLong("reg_time", 0);
    editor.commit();
  }

}
