/*
 * Wraps one response code, fixed at construction and readable only through getResponseCode.
 */
package com.drarobex.notes.communication;

public class LocationServiceResponseEvent {
    private int responseCode;

    public LocationServiceResponseEvent(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
