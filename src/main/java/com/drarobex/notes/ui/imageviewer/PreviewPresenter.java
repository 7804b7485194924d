/*
 * Contract for loading a note's image preview, exposing its share data, then releasing resources.
 */
package com.drarobex.notes.ui.imageviewer;

import android.net.Uri;
import android.os.Bundle;

public interface PreviewPresenter {
    void load(Bundle extras);

    Uri getImageUri();
    String getTitle();

    void release();

    boolean hasWatermark();
}
