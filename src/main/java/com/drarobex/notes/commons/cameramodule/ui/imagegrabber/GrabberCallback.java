package com.drarobex.notes.commons.cameramodule.ui.imagegrabber;

import android.graphics.Bitmap;

/**
 * This {@link GrabberCallback} is used as custom callback class for returning the feedback of grabbed image.
 * <p>
 * Upon successful grabbing the image, onSuccess will give bitmap and file where pic is saved.
 * Upon failure, the onError method will give the exception
 */
public abstract class GrabberCallback {
    /**
     * Called with the captured bitmap and its file path; the presenter keeps both for rotating and
     * saving.
     */
    public abstract void onSuccess(Bitmap bitmap, String filePath);

    /**
     * Called when capture fails; the presenter then closes the screen with a camera error.
     */
    public abstract void onError(Exception e);
}
