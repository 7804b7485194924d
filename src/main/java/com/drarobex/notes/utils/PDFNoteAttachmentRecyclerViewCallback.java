package com.drarobex.notes.utils;

/**
 * Lets an attachment list ask about and toggle selection by row position.
 */
public interface PDFNoteAttachmentRecyclerViewCallback {
    boolean isAttachmentSelected(int position);
    void toggleAttachment(int position);
}
