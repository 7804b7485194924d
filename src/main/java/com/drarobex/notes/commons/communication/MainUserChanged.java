/*
 * Carries no data; an instance's type alone is its whole message.
 */
package com.drarobex.notes.commons.communication;

public class MainUserChanged {
    public MainUserChanged() {
    }
}
