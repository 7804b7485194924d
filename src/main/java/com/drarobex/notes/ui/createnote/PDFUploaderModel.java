package com.drarobex.notes.ui.createnote;

import android.content.Context;

/**
 * Only stores the given Context and exposes no methods; attachment notes are uploaded by
 * MediaUploaderService through MediaUploaderModel.
 */
public class PDFUploaderModel {
    private final Context context;

    public PDFUploaderModel(Context context) {
        this.context = context;
    }
}
