/*
 * Carries an int type and a message string, both set in the constructor and read only through
 * getters.
 */
package com.drarobex.notes.ui.contactslist;

public class ContactsEvent {

    private int type;
    private String message;

    public ContactsEvent(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
