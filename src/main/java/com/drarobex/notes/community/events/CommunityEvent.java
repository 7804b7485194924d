package com.drarobex.notes.community.events;

/**
 * Class to post community activity events.
 */
public class CommunityEvent {

    /**
     * The receivers decide what the code means; this class attaches no meaning to it.
     */
    private int code;

    public CommunityEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
