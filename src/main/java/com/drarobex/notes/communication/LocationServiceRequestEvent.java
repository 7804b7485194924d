/*
 * Holds one request code set by the constructor, with no accessor to read it back.
 */
package com.drarobex.notes.communication;

public class LocationServiceRequestEvent {
    private int requestCode;

    public LocationServiceRequestEvent(int requestCode) {
        this.requestCode = requestCode;
    }
}
