/*
 * Callbacks the presenter uses on the capture screen: setting its layout, supplying surface,
 * state, facing and retained bitmap, showing captures and errors, and finishing.
 */
package com.drarobex.notes.commons.cameramodule.ui.imagegrabber;

import android.graphics.Bitmap;

import com.drarobex.notes.commons.cameramodule.views.PreviewSurfaceView;

public interface ImageGrabberView {

    public void showLayout(int layout);
    public PreviewSurfaceView getPreviewSurfaceView();
    void onImageCaptured(Bitmap bitmap, String filename);

    void finishWithResult(String bitmap);
    void retake();

    int getState();

    int getCameraId();

    Bitmap getPreviewBitmap();

    void showCameraError();


}
