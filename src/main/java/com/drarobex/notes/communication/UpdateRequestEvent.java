/*
 * Holds a version number and a message. The fields are public and non-final, so callers can change
 * them after construction even though getters exist.
 */
package com.drarobex.notes.communication;

public class UpdateRequestEvent {

    public int version;
    public String message;

    public UpdateRequestEvent(int version, String message) {

        this.version = version;
        this.message = message;
    }


    public int getVersion() {
        return version;
    }

    public String getMessage() {
        return message;
    }
}
