/*
 * Holds a code and a message, both set once by the constructor and exposed only through getters.
 */
package com.drarobex.notes.communication;

public class NotificationCommunicationEvent {
    private int code;
    private String message;

    public NotificationCommunicationEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }


    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
