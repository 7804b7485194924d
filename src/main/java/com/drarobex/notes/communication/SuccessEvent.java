/*
 * Carries one public code field that callers read directly, since there is no getter.
 */
package com.drarobex.notes.communication;

public class SuccessEvent {
    public int code;

    public SuccessEvent(int code) {
        this.code = code;
    }


}
