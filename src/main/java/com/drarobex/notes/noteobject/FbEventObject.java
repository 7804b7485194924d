/*
 * Holds an event id and a name, exposed only through getters.
 */
package com.drarobex.notes.noteobject;

public class FbEventObject {

    private int eventId;
    private String eventName;

    public int getEventId() {
        return eventId;
    }

    public String getEventName() {

        return eventName;
    }
}
