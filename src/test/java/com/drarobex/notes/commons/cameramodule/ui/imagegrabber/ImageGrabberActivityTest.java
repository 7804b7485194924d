/*
 * Tests the in-app camera screen on Robolectric's fake camera. The helper opens the screen and
 * calls surfaceCreated on each callback of the preview surface. One test presses capture, sends a
 * blank NV21 frame through the camera's preview callback, and waits for the confirmation layout.
 * It then checks that the saved state is small, confirms, and expects a file named IMG_ in the
 * result. The other test leaves with back and expects a cancelled result. The CameraJpeg shadow
 * gives YuvImage a JPEG encoder so the frame can be written.
 */
package com.drarobex.notes.commons.cameramodule.ui.imagegrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Parcel;
import android.view.SurfaceHolder;
import android.view.View;

import com.drarobex.notes.AppTest;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.cameramodule.views.PreviewSurfaceView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** F6: the in-app camera takes a preview frame, shows it for confirmation and returns its file. */
@Config(shadows = ImageGrabberActivityTest.CameraJpeg.class)
public class ImageGrabberActivityTest extends AppTest {

    /** Robolectric's camera has no JPEG encoder for its frames: this gives a plain one. */
    @Implements(YuvImage.class)
    public static class CameraJpeg {
        /**
         * Writes a black RGB image the size of the rectangle instead of converting the YUV data.
         * It returns ImageIO's result, which is false when no JPEG writer exists.
         */
        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws IOException {
            return ImageIO.write(new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB), "jpg", stream);
        }
    }

    private ImageGrabberActivity openWithPreview() {
        // the main screen makes the images folder when it starts
        new File(com.drarobex.notes.commons.cameramodule.utils.Constants.imagesDir).mkdirs();
        ImageGrabberActivity activity = Robolectric.buildActivity(ImageGrabberActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageGrabberActivity.class)).setup().get();
        PreviewSurfaceView surface = activity.findViewById(R.id.preview_surface);
        // Robolectric never creates the surface itself, so each registered callback is told that
        // it now exists.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return activity;
    }

    @Test
    public void aTakenPictureIsConfirmedAndReturnedAsFilename() throws InterruptedException {
        ImageGrabberActivity activity = openWithPreview();
        activity.findViewById(R.id.click_button).performClick();
        // The camera is reached by reflection through private fields: presenter, then
        // cameraPreview, then camera.
        Object preview = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "presenter"), "cameraPreview");
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 uses 12 bits per pixel, so a 640 by 480 preview would need 640*480*12/8 = 460 800
        // bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
        waitFor("the picture to be shown", 20, () -> activity.findViewById(R.id.confirmation_layout).getVisibility() == View.VISIBLE);
        // leaving the app now saves the screen's state, which must fit a binder transaction
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // The size is measured by writing the bundle into a Parcel and must stay under 100 000
        // bytes.
        state.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < 100_000);

        activity.findViewById(R.id.check_imageview).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the picture's path in the "filename" extra. The file must be
        // non-empty and its name must start with IMG_.
        File picture = new File(shadowOf(activity).getResultIntent().getStringExtra("filename"));
        assertTrue(picture.getName().startsWith("IMG_") && picture.length() > 0);
    }

    @Test
    public void backLeavesWithoutAPicture() {
        ImageGrabberActivity activity = openWithPreview();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back must finish the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
