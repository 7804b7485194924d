/*
 * Carries an integer code fixed at construction and an optional payload that stays null until
 * setPayload is called.
 */
package com.drarobex.notes.communication;

public class AlarmEvent {
    private int code;
    private Object payload;

    public AlarmEvent(int code) {
        this.code = code;
    }


    public int getCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
