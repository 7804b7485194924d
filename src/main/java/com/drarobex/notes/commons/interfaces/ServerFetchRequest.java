/*
 * Callback contract through which a ServerFetchEvent is delivered to a listener.
 */
package com.drarobex.notes.commons.interfaces;

import com.drarobex.notes.commons.database.communication.ServerFetchEvent;

/**
 * Used for delivering ServerFetchEvent events
 */

public interface ServerFetchRequest {

    void onFetchEvent(ServerFetchEvent serverFetchEvent);
}
