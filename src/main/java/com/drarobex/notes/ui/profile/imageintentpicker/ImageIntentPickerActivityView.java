/*
 * Callbacks the image picker fragment sends for each chosen option.
 */
package com.drarobex.notes.ui.profile.imageintentpicker;

public interface ImageIntentPickerActivityView {

    public void onCameraSelected();

    public void onGallerySelected();

    public void onRemoveSelected();
}
