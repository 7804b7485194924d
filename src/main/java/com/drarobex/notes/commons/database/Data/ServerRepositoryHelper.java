/*
 * Builds and holds a ServerRequestRepository for the context it receives, and adds no operations
 * of its own.
 */
package com.drarobex.notes.commons.database.Data;

import android.content.Context;

public class ServerRepositoryHelper {
    private static final String TAG = "ServerRepositoryHelper";
    private ServerRequestRepository serverRequestRepository;

    public ServerRepositoryHelper(Context context) {
        this.serverRequestRepository = new ServerRequestRepository(context);
    }
}
