/*
 * Pairs an integer code with a message string, fixed at construction and read through getters.
 */
package com.drarobex.notes.communication;

public class ResponseEvent {
    private int code;
    private String message;

    public ResponseEvent(int code, String message) {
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
