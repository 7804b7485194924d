/*
 * Stand-in for AutoStarter's AutoStartPermissionHelper (com.github.judemanutd:autostarter), a
 * library no registry serves. Some vendors' Android builds have their own settings screen that
 * lets an app start in the background ("auto-start"). This stand-in knows no such screen: on every
 * device it reports that auto-start is not available and opens nothing, so the caller falls back
 * to the app's system settings page.
 */
package com.judemanutd.autostarter;

import android.content.Context;

public class AutoStartPermissionHelper {

    private static final AutoStartPermissionHelper INSTANCE = new AutoStartPermissionHelper();

    private AutoStartPermissionHelper() {
    }

    public static AutoStartPermissionHelper getInstance() {
        return INSTANCE;
    }

    /** Whether this device has a vendor auto-start screen to open: never, here. */
    public boolean isAutoStartPermissionAvailable(Context context) {
        return false;
    }

    /** Opens the device's auto-start screen and says whether one was opened: none is, here. */
    public boolean getAutoStartPermission(Context context) {
        return false;
    }
}
