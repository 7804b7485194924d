/*
 * Broadcast receiver that, on each broadcast, stores the receiving context and the device id from
 * KonnectEzUtil in GlobalParameters, then calls GlobalThreadRunner.runThreads. Setting both values
 * first means they are already in place when runThreads is called.
 */
package com.drarobex.notes.attendance.quartz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.platform.common.GlobalThreadRunner;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;

/**
 * Receive broadcast for invocation of threads at regular intervals
 */
public class RegularThreadRunnerReciever extends BroadcastReceiver
{

    KonnectMeDataBase database;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        database = new KonnectMeDataBase(context);
        GlobalParameters.setAppContext(context);
        GlobalParameters.setDeviceId(KonnectEzUtil.getDeviceId(context));
        GlobalThreadRunner.runThreads();
    }
}
