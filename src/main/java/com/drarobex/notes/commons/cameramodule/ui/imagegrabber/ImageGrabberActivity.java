/*
 * Runs a two-state capture screen: in state 1 it shows the live camera preview with shutter and
 * switch buttons, and in state 2 it shows the captured image with confirm, cancel and rotate
 * buttons. The activity handles only views and lifecycle; each button forwards to an
 * ImageGrabberPresenter, which calls back through the ImageGrabberView methods to pick the layout,
 * report a capture, change state or finish. Switching camera, retaking and going back from state 2
 * call recreate(), so state, camera facing and file name pass through the saved bundle, while the
 * preview bitmap passes through the retained non-configuration instance. The screen ends with
 * RESULT_OK and the saved file name, or with RESULT_CANCELED.
 */
package com.drarobex.notes.commons.cameramodule.ui.imagegrabber;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.cameramodule.views.PreviewSurfaceView;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

/**
 * ImageGrabberActivity provides UI which contains
 * SurfaceView to show Camera preview,
 * preview thumbnail,
 * Switch Camera button,
 * Shutter Button,
 */
public class ImageGrabberActivity extends AppCompatActivity implements
        ImageGrabberView {

    /**
     * Path of the last captured image as reported with the capture; it is kept in the bundle and
     * handed to the presenter when rotating.
     */
    String fileName = null;
    /**
     * Camera facing given to a newly built preview; restored from the bundle, where the
     * presenter's current facing is stored.
     */
    private int cameraId = 1;
    /**
     * Screen state: -1 until set, 1 while capturing, 2 while the captured image is shown for
     * confirmation.
     */
    private int state = -1;
    private PreviewSurfaceView previewSurfaceView;
    private RelativeLayout shutterLayout;
    private ImageView clickButton;
    private LinearLayout confirmationLayout;
    private ImageView checkImageView;
    private ImageView cancelImageView;
    private ImageView rotateImageView;

    private ImageView previewImageView;
    private ImageView switchCameraImageView;
    private Bitmap previewBitmap;

    /**
     * Created in onCreate and used by every lifecycle and click handler below.
     */
    private ImageGrabberPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            UoloLogger.info("ImageGrabberActivity", "onCreate");
            // After recreation (camera switch, retake or back), the state and camera facing are
            // read back from the bundle, and the captured preview from the retained instance.
            if (savedInstanceState != null) {
                state = savedInstanceState.getInt("state", -1);
                cameraId = savedInstanceState.getInt("camId", 1);
                previewBitmap = (Bitmap) getLastCustomNonConfigurationInstance();
                fileName = savedInstanceState.getString("file_name");
            }
            UoloLogger.info("ImageGrabberActivity", "state = " + String.valueOf(state));
            // With no saved state the screen starts in capture mode.
            if (state == -1) {
                state = 1;
            }
            UoloLogger.info("ImageGrabberActivity", "state = " + String.valueOf(state));
            // The presenter's initialize calls back into showLayout and, in state 1, opens the
            // camera on the surface found there, so it has to come after state is settled.
            presenter = new ImageGrabberPersenterImpl(this, this);
            presenter.initialize(savedInstanceState);
        } catch (Exception e) {
            UoloLogger.errorWithException("ImageGrabberActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), e, null).toString()));
            Toast.makeText(getApplication(), "Unable to start Camera.", Toast.LENGTH_LONG).show();
            onBackPressed();
        } catch (Error e) {
            UoloLogger.errorWithThrowable("ImageGrabberActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), e, null).toString()));
            Toast.makeText(getApplication(), "Unable to start Camera.", Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("state", state);
        // The facing is taken from the presenter rather than the field, so a camera toggled just
        // before recreate() is kept in the rebuilt screen.
        savedInstanceState.putInt("camId", presenter.getCameraId());
        savedInstanceState.putString("file_name", fileName);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The captured preview is too large for the saved state, so it is kept only across a
        // recreation of this screen.
        return previewBitmap;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and applies the same saved values again.
        super.onRestoreInstanceState(savedInstanceState);
        state = savedInstanceState.getInt("state");
        cameraId = savedInstanceState.getInt("camId");
    }

    /**
     * updates the views for portrait and landscape
     *
     * @param layout id of the layout for camera view
     */
    @Override
    public void showLayout(int layout) {
        // Called by the presenter during initialize with the portrait or landscape layout; every
        // view is looked up again because the new content view replaces the old one.
        setContentView(layout);
        previewSurfaceView = (PreviewSurfaceView) findViewById(R.id.preview_surface);
        previewImageView = (ImageView) findViewById(R.id.preview_imageview);
        shutterLayout = (RelativeLayout) findViewById(R.id.shutter_layout);
        clickButton = (ImageView) findViewById(R.id.click_button);
        switchCameraImageView = (ImageView) findViewById(R.id.switch_camera_imageview);
        switchCameraImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview toggles its camera, then the screen is rebuilt; onSaveInstanceState
                // stores the new facing so the next preview opens with it.
                presenter.switchCamera();
                recreate();
            }
        });
        clickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.grabImage();
            }
        });

        confirmationLayout = (LinearLayout) findViewById(R.id.confirmation_layout);
        checkImageView = (ImageView) findViewById(R.id.check_imageview);
        cancelImageView = (ImageView) findViewById(R.id.cancel_imageview);
        rotateImageView = (ImageView) findViewById(R.id.rotate_imageview);

        checkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.saveImage();
            }
        });

        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel in state 2 goes back to capture: the presenter sets state 1 and reopens
                // the camera, then the screen is rebuilt starting from the capture views.
                presenter.retake();
                recreate();

            }
        });

        rotateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rotation works on the presenter's copy of the capture and reports the result
                // back through onImageCaptured with this file name.
                presenter.rotateImage(getFileName());
            }
        });

        // State 2 after recreation shows the confirmation views with the retained preview bitmap.
        if (state == 1) {
            updateCaptureVisibility(true);
        } else {
            updateCaptureVisibility(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The presenter releases the camera only in state 1, so pausing while the capture is shown
        // releases nothing.
        presenter.pause();
        UoloLogger.info("ImageGrabberActivity", "onPause");
        UoloLogger.info("ImageGrabberActivity", "state = " + String.valueOf(state));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the camera only if a preview exists and state is 1.
        presenter.resume();
        UoloLogger.info("ImageGrabberActivity", "onResume");
        UoloLogger.info("ImageGrabberActivity", "state = " + String.valueOf(state));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera again when the screen is destroyed while capturing, for example by
        // recreate().
        presenter.pause();
        UoloLogger.info("ImageGrabberActivity", "state = " + String.valueOf(state));
    }

    @Override
    public void onBackPressed() {
        // Back from the confirmation view returns to capture; back from capture cancels the
        // screen.
        if (state == 2) {
            presenter.retake();
            recreate();
        } else {
            cancel();
        }
    }

    @Override
    public PreviewSurfaceView getPreviewSurfaceView() {
        return previewSurfaceView;
    }

    @Override
    public void onImageCaptured(final Bitmap bitmap, String fileName1) {
        fileName = fileName1;
        try {
            // On OutOfMemoryError the screen shows the camera error and finishes without changing
            // state; any other exception is only reported and the flow goes on with the previous
            // preview bitmap.
            previewBitmap = Bitmap.createBitmap(bitmap);
        } catch (Exception e) {
            UoloLogger.errorWithException("ImageGrabberActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), e, null).toString()));
        } catch (OutOfMemoryError error) {
            UoloLogger.error("ImageGrabberActivity", "" + error);
            UoloLogger.errorWithThrowable("ImageGrabberActivity", "exception", error);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), error, null).toString()));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCameraError();
                }
            });
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // pause runs before state becomes 2 because the presenter releases the camera
                    // only while state is 1; for a rotated image state is already 2 and nothing is
                    // released.
                    presenter.pause();
                    state = 2;
                    if (previewBitmap != null) {
                        previewImageView.setImageBitmap(previewBitmap);
                    }
                    updateCaptureVisibility(false);

                } catch (Exception e) {
                    UoloLogger.errorWithException("ImageGrabberActivity", "exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), e, null).toString()));
                } catch (OutOfMemoryError e) {
                    UoloLogger.info("ImageGrabberActivity", e.toString());
                    UoloLogger.errorWithThrowable("ImageGrabberActivity", "exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(getApplicationContext(), e, null).toString()));
                }
            }
        });

    }

    @Override
    public void retake() {
        // Called by the presenter's retake before it reopens the camera; resume can start an
        // existing preview because state is now 1.
        state = 1;
        updateCaptureVisibility(true);
        presenter.resume();
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public int getState() {
        // Read by the presenter to decide whether to open, start or release the camera.
        return state;
    }

    /**
     * updates the visibility of the views in the activity
     *
     * @param enableCapture true to show the camera preview and shutter,
     *                      false to show the captured image with the confirmation options
     */
    private void updateCaptureVisibility(boolean enableCapture) {

        if (enableCapture) {
            shutterLayout.setVisibility(View.VISIBLE);
            previewSurfaceView.setVisibility(View.VISIBLE);
            confirmationLayout.setVisibility(View.GONE);
            previewImageView.setVisibility(View.GONE);
        } else {
            shutterLayout.setVisibility(View.GONE);
            previewSurfaceView.setVisibility(View.GONE);
            confirmationLayout.setVisibility(View.VISIBLE);
            previewImageView.setVisibility(View.VISIBLE);
            // previewBitmap is null when no capture has been stored yet or the retained instance
            // was not kept.
            if (previewBitmap != null) {
                previewImageView.setImageBitmap(previewBitmap);
            } else {
                UoloLogger.error("ImageGrabberActivity", "preview bitmap is null");
            }
        }
    }

    /**
     * finish the current activity and returns back to previous view with intent bundle
     *
     * @param fileName name of the saved image file
     */
    @Override
    public void finishWithResult(String fileName) {
        Intent resultIntent = new Intent();
        // The caller reads the saved file name from the "filename" extra.
        resultIntent.putExtra("filename", fileName);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * cancels the current activity when user presses back button
     */
    public void cancel() {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    @Override
    public void showCameraError() {
        // Reached from camera errors and from running out of memory on a capture; the screen ends
        // as cancelled.
        Toast.makeText(this, "Unable to open the camera", Toast.LENGTH_SHORT).show();
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
    }
}
