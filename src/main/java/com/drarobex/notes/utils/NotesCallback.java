/*
 * A single-method predicate that decides whether an object matches.
 */
package com.drarobex.notes.utils;

public interface NotesCallback {
    boolean matches(Object obj);
}
