/*
 * Reads identifiers of the device and of its first Google account. getDeviceId stores its result
 * in a static field, so a later call with a null context returns the last value found, or null if
 * none was.
 */
package com.drarobex.notes.commons.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class DeviceDetailsUtils {

    public static String deviceId;

    public static String getDeviceId(Context context) {
        if (context != null) {
            // Falls back to the Wi-Fi MAC address only when the Android ID is null or empty.
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getMacAddress(context);
            }
        }
        return deviceId;
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        return wInfo.getMacAddress();
    }

   public static String getAccountName(Context context){
       Account account = getGoogleAccount(AccountManager.get(context));
       Log.e("DeviceDetailsUtil", "Account" + account + "---");
       if(account==null){
           Log.e("DeviceDetailsUtil", "Account NULL Found---");
           return null;
       }else{
           return account.name;
       }
    }

    public static Account getGoogleAccount(AccountManager am) {
        Account[] accounts = am.getAccountsByType("com.google");
        // Picks the first account of the com.google type, or null when there are none.
        return (accounts.length > 0) ? accounts[0] : null;
    }
}
