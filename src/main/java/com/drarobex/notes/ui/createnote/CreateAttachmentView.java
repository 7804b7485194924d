/*
 * Screen-side contract for attachment notes: the presenter gives it an adapter and preview
 * details, reads share-intent data and the watermark extra from it, and finishes through it with a
 * result.
 */
package com.drarobex.notes.ui.createnote;

import android.net.Uri;

import com.drarobex.notes.noteobject.PDFNoteAttachmentAdapter;

import java.util.ArrayList;

public interface CreateAttachmentView extends CreateNoteView {
    void showEmptyState();

    void setAdapter(PDFNoteAttachmentAdapter adapter);

    void showPreviewInfo(String caption, String fileName, String size, String ext);


    void finishWithResult(int resultCode, int requestType, ArrayList<String> noteIds);

    void showAttachments();

    String getIntentAction();

    Uri getSingleUri();

    ArrayList<Uri> getMultipleUris();

    boolean hasWatermarkExtra();
}
