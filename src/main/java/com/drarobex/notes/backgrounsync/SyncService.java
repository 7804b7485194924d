/*
 * Bound service that keeps one SyncAdapter in a static field and returns that adapter's sync
 * binder from onBind.
 */
package com.drarobex.notes.backgrounsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.drarobex.notes.commons.utils.UoloLogger;

public class SyncService extends Service {
    private static final Object lock = new Object();

    private static SyncAdapter syncAdapter = null;


    @Override
    public void onCreate() {
        // The null check reuses the existing adapter if the service is created again in the same
        // process.
        if (syncAdapter == null)
            syncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        UoloLogger.info("SyncService", "syncservice onBind");
        return syncAdapter.getSyncAdapterBinder();
    }
}
