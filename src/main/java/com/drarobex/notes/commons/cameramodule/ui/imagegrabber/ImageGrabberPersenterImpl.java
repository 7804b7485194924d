/*
 * Drives the capture screen for an ImageGrabberView: it picks the layout for the current
 * orientation, builds a CameraPreview on the view's surface, takes pictures, rotates the captured
 * bitmap and saves it. A capture arrives through grabberCallback, which stores the file name and
 * bitmap and hands them to the view, while errors are posted to the main thread to show the camera
 * error. Starting and releasing the camera in pause and resume, and opening it in initialize,
 * happen only while the view's state is 1. Rotation runs on its own thread and saving takes the
 * same lock, so a save waits for a rotation already in progress.
 */
package com.drarobex.notes.commons.cameramodule.ui.imagegrabber;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.cameramodule.camera.CameraPreview;
import com.drarobex.notes.commons.cameramodule.utils.Constants;
import com.drarobex.notes.commons.cameramodule.utils.ImageUploaderUtils;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

public class ImageGrabberPersenterImpl implements ImageGrabberPresenter {

    private static final int LAYOUT_PORTRAIT = R.layout.activity_image_grabber;
    private static final int LAYOUT_LANDSCAPE = R.layout.activity_image_grabber_landscape;
    private final Context context;
    /**
     * Built by openCamera; stays null in state 2 after recreation, where the camera is not opened.
     */
    private CameraPreview cameraPreview;
    private ImageGrabberView view;
    private SurfaceHolder surfaceHolder;
    private String fileName;
    private int orientation;
    /**
     * Image that rotate and save work on: set from each capture, replaced by each rotation, and
     * restored from the view's retained bitmap after recreation.
     */
    private Bitmap capturedBitmap;
    private int rotation = 90;
    GrabberCallback grabberCallback = new GrabberCallback() {
        @Override
        public void onSuccess(Bitmap bitmap, String fileName) {
            ImageGrabberPersenterImpl.this.fileName = fileName;
            UoloLogger.info("ImageGrabberPresenter", "file: " + ImageGrabberPersenterImpl.this.fileName);
            view.onImageCaptured(bitmap,fileName);
            capturedBitmap = bitmap;
        }

        @Override
        public void onError(Exception e) {
            // onError may arrive off the main thread, so showing the error is posted to the main
            // looper.
            UoloLogger.error("ImageGrabberPresenter", e.getMessage());
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    view.showCameraError();
                }
            };
            mainHandler.post(myRunnable);
        }
    };
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    public ImageGrabberPersenterImpl(ImageGrabberView viewInterface, Context ctx) {
        view = viewInterface;
        context = ctx;
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.showLayout(LAYOUT_LANDSCAPE);
        } else {
            view.showLayout(LAYOUT_PORTRAIT);
        }

        // Only the capture state opens the camera; in state 2 the retained preview becomes the
        // image to rotate or save.
        if (view.getState() == 1) {
            openCamera();
        } else {
            capturedBitmap=view.getPreviewBitmap();
        }
    }

    public void openCamera() {
        // An existing preview is restarted rather than rebuilt; otherwise a new one is made with
        // the view's camera facing and registered as the surface holder's callback and the surface
        // view's listener.
        if (cameraPreview != null) {
            cameraPreview.start();
        } else {
            surfaceHolder = view.getPreviewSurfaceView().getHolder();
            cameraPreview = new CameraPreview(context, 1280,
                    760, view.getCameraId());
            cameraPreview.setCameraCallback(new CameraPreview.CameraCallback() {
                @Override
                public void onCameraError() {
                    view.showCameraError();
                }
            });
            surfaceHolder.addCallback(cameraPreview);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            view.getPreviewSurfaceView().setListener(cameraPreview);

        }
    }

    @Override
    public void pause() {
        if (cameraPreview != null && view.getState() == 1) {
            cameraPreview.release();
        }
    }

    @Override
    public void resume() {
        if (cameraPreview != null && view.getState() == 1) {
            cameraPreview.start();
        }
    }

    @Override
    public void switchCamera() {
        if (cameraPreview != null) {
            cameraPreview.toggleCamera();
        }
    }

    @Override
    public void grabImage() {
        UoloLogger.info("ImageGrabberPresenter", "grab image");
        if (cameraPreview != null) {
            cameraPreview.takePicture(grabberCallback);
        } else {
            UoloLogger.error("ImageGrabberPresenter", "camera preview is null");
        }
    }

    @Override
    public void retake() {
        // The view sets state 1 first, so the state checks in pause and resume apply to the
        // reopened camera.
        view.retake();
        openCamera();
    }

    @Override
    public int getCameraId() {
        // The live preview's facing wins, since switchCamera may have toggled it; without a
        // preview the view's restored value is returned.
        if (cameraPreview != null) {
            return cameraPreview.getCameraFacing();
        } else {
            return view.getCameraId();
        }
    }

    @Override
    public void rotateImage(final String filename) {
        if (capturedBitmap != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                  // Holds the presenter lock so saveImage cannot read capturedBitmap while it is
                  // being replaced.
                  synchronized (ImageGrabberPersenterImpl.this) {
                    if (rotation >= 270) {
                        rotation = 0;
                    } else {
                        rotation = rotation + 90;
                    }

                    try {
                        // Each press turns the current bitmap by a further 90 degrees, so two
                        // presses give 180, and the result goes to the view as a new capture.
                        capturedBitmap=ImageUploaderUtils.rotateBitmap(context,capturedBitmap, 90.0F);
                        view.onImageCaptured(capturedBitmap,filename);
                    } catch (Exception e) {
                        UoloLogger.error("ImageGrabberPresenter", "" + e);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
                    }
                  }
                }
            }).start();
        }
    }

    @Override
    public void saveImage() {
        synchronized (this) {
            // The saved path replaces the one from the capture and is the result handed back to
            // the caller.
            fileName = ImageUploaderUtils.saveBitmap(context, capturedBitmap, Constants.imagesDir, "IMG_");
        }
        view.finishWithResult(fileName);
    }
}
