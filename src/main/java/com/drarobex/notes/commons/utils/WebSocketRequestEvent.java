/*
 * Carries a code, a message and optional data text; code and message are fixed by the constructor,
 * while data is a public field that the two-argument constructor leaves null.
 */
package com.drarobex.notes.commons.utils;

public class WebSocketRequestEvent {
    private String message;
    private int code;

    public String data;

    public WebSocketRequestEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public WebSocketRequestEvent(int code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public  String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
