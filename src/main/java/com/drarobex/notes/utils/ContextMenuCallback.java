/*
 * Supplies a MenuInflater and menu resource id for each list position.
 */
package com.drarobex.notes.utils;

import android.view.MenuInflater;

public interface ContextMenuCallback {
    public MenuInflater getMenuInflater(int position);
    public int getMenuResId(int position);
}
