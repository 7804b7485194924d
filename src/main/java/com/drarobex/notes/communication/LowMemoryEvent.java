/*
 * Stores a level and a count that no method here exposes.
 */
package com.drarobex.notes.communication;

public class LowMemoryEvent {
    private int level, count;

    public LowMemoryEvent(int level, int count) {
        this.level = level;
        this.count = count;
    }
}
