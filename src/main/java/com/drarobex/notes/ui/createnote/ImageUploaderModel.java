/*
 * Holds the Context passed at construction in a final field and has no other members.
 */
package com.drarobex.notes.ui.createnote;

import android.content.Context;

public class ImageUploaderModel {
    private final Context context;

    public ImageUploaderModel(Context context) {
        this.context = context;
    }
}
