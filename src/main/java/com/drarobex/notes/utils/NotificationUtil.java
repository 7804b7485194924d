/*
 * Checks whether the app may post notifications and sets the launcher badge to the unread count.
 * isNotificationEnabled reads the hidden AppOpsManager method and constant by reflection and
 * reports false whenever that lookup fails. updateBadgeCount reads the count on the calling thread
 * and posts the badge update to the main thread, and it logs every exception or Error instead of
 * throwing.
 */
package com.drarobex.notes.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationUtil {

    private static final String TAG = "checkOpNoTNotificationUtilhrow";

    /**
     * Calls checkOpNoThrow with the OP_POST_NOTIFICATION constant for this app's uid and package;
     * only MODE_ALLOWED counts as enabled, and any reflection failure is logged and gives false.
     */
    public static boolean isNotificationEnabled(Context mContext) {

        AppOpsManager mAppOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        String pkg = mContext.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so the argument to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
        }
        return false;
    }

    public static void updateBadgeCount() {
        try {
            // Caps the badge at 99, so 150 unread items show 99.
            long badgeCount = Math.min(new NoteRepository(App.getInstance()).getUnreadCountWithFeed(), 99);

            // Only the badge call is posted to the main looper; the repository query has already
            // run on the caller's thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ShortcutBadger.applyCount(App.getInstance(), (int) badgeCount);
                    } catch (Exception e) {
                        UoloLogger.info(TAG, e.toString());
                    } catch (Error error) {
                        UoloLogger.info(TAG, error.toString());
                    }
                }
            });

        } catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
        } catch (Error error) {
            UoloLogger.info(TAG, error.toString());
        }
    }
}
