/*
 * Actions the capture screen forwards to its presenter, from setup and lifecycle to capturing,
 * rotating and saving.
 */
package com.drarobex.notes.commons.cameramodule.ui.imagegrabber;

import android.os.Bundle;

public interface ImageGrabberPresenter {
    void initialize(Bundle savedInstanceState);

    void pause();
    void resume();

    void switchCamera();

    void grabImage();

    void retake();

    int getCameraId();

    void rotateImage(String fileName);

    void saveImage();
}
