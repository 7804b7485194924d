/*
 * Broadcast receiver that starts CheckMsgStatusService, picking the start call by whether the app
 * is in the foreground and by Android version.
 */
package com.drarobex.notes.localNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.services.CheckMsgStatusService;
import com.drarobex.notes.utils.AppNoteUtils;

public class ShowNotificationForMsgNotSent extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Intent serviceIntent = new Intent(context, CheckMsgStatusService.class);
            if (AppNoteUtils.isAppInForeground(context)) {
                context.startService(serviceIntent);
                UoloLogger.debug("CheckMsgStatusService", "ForeGround");

            } else {
                // From Android O a background app cannot use startService, so
                // startForegroundService is used, and the service then has to call startForeground
                // promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                    UoloLogger.debug("CheckMsgStatusService", "Background above 8");
                } else {
                    context.startService(serviceIntent);
                    UoloLogger.debug("CheckMsgStatusService", "background below 8");
                }

            }
        } catch (Exception ex) {
            // Start failures are printed and swallowed so the receiver itself does not crash.
            ex.printStackTrace();

        }
    }


}
