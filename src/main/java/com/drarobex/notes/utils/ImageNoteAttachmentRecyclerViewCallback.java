/*
 * Callbacks for a long press on, or removal of, an attachment at a list position.
 */
package com.drarobex.notes.utils;

public interface ImageNoteAttachmentRecyclerViewCallback {
    boolean onAttachmentLongClicked(int itemPosition);

    void onAttachmentRemoved(int itemPosition);
}
