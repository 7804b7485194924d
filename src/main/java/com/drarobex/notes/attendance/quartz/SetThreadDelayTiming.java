/*
 * Broadcast receiver that logs each broadcast, opens a KonnectMeDataBase for the receiving context
 * and passes both to KonMeUtil.changeThreadPoolDelay.
 */
package com.drarobex.notes.attendance.quartz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;

public class SetThreadDelayTiming extends BroadcastReceiver {
    KonnectMeDataBase database;

    @Override
    public void onReceive(Context context, Intent intent) {
        KonnectEzUtil.logMessage("BROADCAST RECEIVER ONRECEIVE", "CHANGE_THREADPOOL_INTERVALTIME");
        database = new KonnectMeDataBase(context);
        KonMeUtil.changeThreadPoolDelay(context, database);
    }
}
