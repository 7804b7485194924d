/*
 * Sync adapter whose onPerformSync moves no data itself. Each time the framework runs a sync, it
 * sends an alarm broadcast to the app's own AlarmBroadcastReceiver action, marked as coming from
 * the sync adapter. It then reschedules the repeating alarms through PeriodicJobsUtil.
 */
package com.drarobex.notes.backgrounsync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.drarobex.notes.App;
import com.drarobex.notes.backgroundtasks.PeriodicJobsUtil;
import com.drarobex.notes.commons.utils.UoloLogger;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    Context context;
    ContentResolver contentResolver;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        UoloLogger.info("SyncAdapter", "onPerformSync - Lets call Main App");

        Intent alarmIntent = new Intent();
        alarmIntent.setAction("com.drarobex.notes.services.AlarmBroadcastReceiver");
        // An implicit broadcast reaches no manifest receiver from Android O on; the package makes
        // it reach the app's own AlarmBroadcastReceiver.
        alarmIntent.setPackage(App.getInstance().getPackageName());
        // Request code 0 and the source tag "SyncAdapter" travel as extras for whatever handles
        // the broadcast.
        alarmIntent.putExtra("requestCode", 0);
        alarmIntent.putExtra("alarmFrom", "SyncAdapter");
        App.getInstance().sendBroadcast(alarmIntent);

        // sendBroadcast returns without waiting for the receiver, so this rescheduling can run
        // before or alongside the broadcast's handling.
        PeriodicJobsUtil.scheduleRepeatingAlarms();
    }
}
