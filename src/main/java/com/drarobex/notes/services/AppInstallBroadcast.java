/*
 * Logs an info line naming an app update for each broadcast it receives, and does nothing else.
 */
package com.drarobex.notes.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarobex.notes.commons.utils.UoloLogger;

public class AppInstallBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        UoloLogger.info("AppInstallBroadcast","App Updated");


    }
}
