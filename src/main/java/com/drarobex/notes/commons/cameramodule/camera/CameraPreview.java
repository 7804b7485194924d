/*
 * Opens an android.hardware.Camera, streams NV21 preview frames into four reusable callback
 * buffers, and turns one requested frame into a saved JPEG and a mirrored or rotated Bitmap. A
 * SurfaceHolder drives the lifecycle: surfaceCreated opens the camera with the current facing and
 * surfaceDestroyed releases it, while start, selectCamera and toggleCamera reopen it when asked.
 * takePicture only raises a flag; the next frame of the expected size in onPreviewFrame hands its
 * buffer to a GetPictureTask, which writes the file off the main thread and reports through the
 * GrabberCallback. The int fields state and captureState carry this progress between the
 * callbacks.
 */
package com.drarobex.notes.commons.cameramodule.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.commons.cameramodule.ui.imagegrabber.GrabberCallback;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CameraPreview implements Camera.PreviewCallback,
    SurfaceHolder.Callback {
  /**
   * 1 while a preview runs and 0 after release; surfaceCreated can also store -1 from a failed
   * open.
   */
  public int state = 0;
  public boolean previewSizeMatched = false;
  public List<Camera.Size> supportedSizes;

  private SurfaceHolder surfaceHolder;
  public Camera.Parameters parameters;
  /**
   * Capture progress: 2 after buffers are set up and after a result is delivered, 5 after
   * takePicture, 6 while a task holds a frame, 1 once a frame has the wrong size, and 0 after
   * release.
   */
  private int captureState = 2;
  private Camera camera = null;
  private CameraCallback cameraCallback;
  private Context context;
  private int previewWidth;
  private int previewHeight;
  private int orientation;

  private GrabberCallback grabberCallback;
  /**
   * On a successful focus, cancelAutoFocus stops the focus run, so the lens stays at the focus it
   * just found.
   */
  Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
    public void onAutoFocus(boolean success, Camera camera) {
      if (success) {
        CameraPreview.this.camera.cancelAutoFocus();
      }
    }
  };
  private Bitmap bitmap = null;
  private boolean pictureRequested = false;
  /**
   * Once the first capture sets this, later captures write to the same file.
   */
  private String savedFilePath;
  /**
   * 0 opens the front camera and any other value opens the back one; an open that fails on the
   * front camera resets this to 1.
   */
  private int cameraFacing = 1;

  public CameraPreview(Context context, int width, int height, int mode) {
    super();
    UoloLogger.info("CameraPreview", "init");
    this.context = context;
    previewWidth = width;
    previewHeight = height;
    cameraFacing = mode;
    orientation = this.context.getResources().getConfiguration().orientation;
  }

  public void start() {
    // Does nothing while a preview is already running, so a repeated start keeps the current
    // camera.
    if (state == 1) {
      return;
    }
    this.openCamera(cameraFacing);
  }

  /**
   * Returns 1 once the preview runs, -1 on failure, or after falling back from the front camera
   * what opening the back camera returned.
   * Any open camera is released first, so calling this again switches cameras.
   */
  private int openCamera(int facing) {
    if (this.state == 1) {
      release();
    }
    boolean openSuccess = false;

    if (facing == 0) {
      // Camera.open throws when the camera is busy or missing, so each open is tried twice before
      // giving up.
      try {
        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        openSuccess = true;
      } catch (Exception e) {
      }
      if (!openSuccess) {
        try {
          camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
          openSuccess = true;
        } catch (Exception e) {
        }
      }
      // fall back to the back camera when the front one cannot be opened
      if (!openSuccess) {
        cameraFacing = 1;
        // selectCamera calls openCamera(1) again, so the returned status is whatever the back
        // camera open produced.
        int status = selectCamera(1);
        Toast.makeText(context, "Unable to initialize front camera", Toast.LENGTH_SHORT).show();
        return status;
      }
    } else {
      try {
        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        openSuccess = true;
      } catch (Exception e) {
      }
      if (!openSuccess) {
        try {
          camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
          openSuccess = true;
        } catch (Exception e) {
        }
      }
      if (!openSuccess) {
        return -1;
      }
    }

    if (camera == null) {
      return -1;
    }

    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      camera.setDisplayOrientation(90);
    }
    parameters = camera.getParameters();
    supportedSizes = parameters.getSupportedPreviewSizes();

    this.previewSizeMatched = false;
    // Checks whether the requested width and height appear exactly in the supported list; for
    // example, 1280x720 matches only if that exact pair is listed.
    Camera.Size SIZE = supportedSizes.get(0);
    for (int I = 0; I < supportedSizes.size(); I++) {
      SIZE = supportedSizes.get(I);
      if (SIZE.width == this.previewWidth && SIZE.height == this.previewHeight) {
        this.previewSizeMatched = true;
        break;
      }
    }

    if (this.previewSizeMatched) {
      parameters.setPreviewSize(previewWidth, previewHeight);
    } else {
      // With no exact match, the widest supported size replaces the requested one, and
      // previewWidth and previewHeight change too, because buffer sizes and JPEG encoding use them
      // later.
      Camera.Size biggestSizeInCurrentDevice = pickLargestPreviewSize();
      this.previewWidth = biggestSizeInCurrentDevice.width;
      this.previewHeight = biggestSizeInCurrentDevice.height;
      parameters.setPreviewSize(biggestSizeInCurrentDevice.width,
          biggestSizeInCurrentDevice.height);
    }

    try {
      camera.setParameters(parameters);
    } catch (RuntimeException e) {
      // fall back to the back camera
      cameraFacing = 1;
      // For the back camera the failure is ignored, and the preview starts with whatever
      // parameters the camera already has.
      if (facing == 0) {
        int status = selectCamera(cameraFacing);
        Toast.makeText(context, "Unable to initialize front camera", Toast.LENGTH_SHORT).show();
        return status;
      }
    }

    try {
      camera.startPreview();
    } catch (RuntimeException e) {
      UoloLogger.errorWithException("CameraPreview", "RuntimeException", e);
      camera.release();
      camera = null;
      if (null != cameraCallback) {
        cameraCallback.onCameraError();
      }
      return -1;
    }

    try {
      camera.setPreviewDisplay(surfaceHolder);
      camera.setPreviewCallbackWithBuffer(this);
      // NV21 uses 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes per
      // buffer.
      int buffSize = (previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8);
      // Four buffers rotate through onPreviewFrame; each frame must be handed back with
      // addCallbackBuffer, or the camera stops delivering frames once all four are held.
      for (int i = 0; i < 4; i++) {
        camera.addCallbackBuffer(new byte[buffSize]);
      }
      captureState = 2;
    } catch (OutOfMemoryError e) {
      UoloLogger.errorWithThrowable("CameraPreview", "", e);
      camera.release();
      camera = null;
      return -1;
    } catch (Exception e) {
      camera.release();
      camera = null;
      return -1;
    }

    state = 1;

    return state;
  }

  /**
   * Keeps the first size with the greatest width; for widths 1280, 1920 and 1920 it returns index
   * 1, and heights are not compared.
   */
  private Camera.Size pickLargestPreviewSize() {
    int biggestindex = 0;
    int biggestWidth = 0;

    parameters = camera.getParameters();

    supportedSizes = parameters.getSupportedPreviewSizes();

    for (int I = 0; I < supportedSizes.size(); I++) {
      Camera.Size SIZE = supportedSizes.get(I);
      if (SIZE.width > biggestWidth) {
        biggestWidth = SIZE.width;
        biggestindex = I;
      }
    }

    Camera.Size biggestsizeInCurrentDevice = supportedSizes.get(biggestindex);
    return biggestsizeInCurrentDevice;
  }

  public void setCameraCallback(CameraCallback callback) {
    this.cameraCallback = callback;
  }

  /**
   * state is cleared even when no camera is open or stopping throws, so start and openCamera treat
   * the camera as closed afterwards.
   */
  public void release() {
    try {
      if (camera != null) {
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
        captureState = 0;
      }
    } catch (Exception e) {
      UoloLogger.info("CameraPreview", e.toString());
      Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
    }
    this.state = 0;
  }

  public int selectCamera(int cameraFacing) {
    // openCamera can move the facing to 1 when the front camera fails, but this line then stores
    // the value that was asked for.
    int status = this.openCamera(cameraFacing);
    this.cameraFacing = cameraFacing;
    return status;
  }

  public void toggleCamera() {
    if (cameraFacing == 1) {
      cameraFacing = 0;
    } else {
      cameraFacing = 1;
    }

    // openCamera releases the running camera first, so this switches cameras in place.
    this.openCamera(cameraFacing);
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera cam) {
    if (data == null) {
      UoloLogger.error("CameraPreview", "null data");
      return;
    }

    if (camera == null) {
      return;
    }

    UoloLogger.info("onPreviewFrame", String.valueOf(captureState));
    UoloLogger.info("onPreviewFrame", String.valueOf(pictureRequested));

    // A frame whose length differs from the buffer size means the preview size changed, so frames
    // stop coming and captureState becomes 1.
    int model = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
    if (model != data.length) {
      captureState = 1;
      camera.setPreviewCallbackWithBuffer(null);
      return;
    }

    // While a task holds a frame, new frames are handed straight back, so only one capture runs at
    // a time.
    if (captureState == 6) {
      camera.addCallbackBuffer(data);
    } else if (captureState == 5 || pictureRequested) {
      captureState = 6;
      pictureRequested = false;
      UoloLogger.info("CameraPreview", "execute getPictureTask");
      GetPictureTask getPictureTask = new GetPictureTask();
      getPictureTask.execute(data);
    } else {
      camera.addCallbackBuffer(data);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // The holder is stored before opening, because openCamera attaches it as the preview display.
    surfaceHolder = holder;
    state = openCamera(cameraFacing);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    release();
  }

  /**
   * Nothing is captured here; the next full-size frame in onPreviewFrame sees the flag and starts
   * the task.
   */
  public void takePicture(GrabberCallback callback) {
    setCaptureState(5);
    grabberCallback = callback;
    pictureRequested = true;
    UoloLogger.info("CameraPreview", "takePicture");
    UoloLogger.info("CameraPreview", String.valueOf(captureState));
  }

  private void setCaptureState(int to) {
    captureState = to;
  }

  public int getCameraFacing() {
    return cameraFacing;
  }

  public void focusOnArea(Rect focusArea) {
    try {
      List<Camera.Area> areas = new ArrayList<Camera.Area>();
      // 1000 is the weight given to the single area; Camera.Area rectangles use the camera's -1000
      // to 1000 coordinate space.
      areas.add(new Camera.Area(focusArea, 1000));
      Camera.Parameters parameters = camera.getParameters();
      parameters.setFocusAreas(areas);
      parameters.setMeteringAreas(areas);
      camera.setParameters(parameters);
      camera.autoFocus(autoFocusCallback);
    } catch (Exception e) {
      UoloLogger.errorWithException("CameraPreview", "Exception", e);
    }
  }

  /**
   * The file name begins with the current time down to seconds; File.createTempFile adds a unique
   * part so names do not collide. Returns null when the file cannot be created.
   */
  public File createImageFile() {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    Date date = new Date();
    File cacheDir = context.getCacheDir();
    File result = null;
    try {
      result = File.createTempFile(simpleDateFormat.format(date), ".jpg", cacheDir);
    } catch (IOException e) {
      UoloLogger.errorWithException("CameraPreview", "IOException", e);
    }
    return result;
  }

  public interface CameraCallback {
    void onCameraError();
  }

  /**
   * Encodes one NV21 frame to a JPEG at quality 90, writes it to disk, then builds a display
   * Bitmap mirrored for the front camera and rotated 90 degrees in portrait.
   */
  private class GetPictureTask extends AsyncTask<byte[], Void, Boolean> {
    private Bitmap bitmap;
    private byte[] frame;

    protected Boolean doInBackground(byte[]... jpeg) {
      captureState = 6;
      byte[] data = jpeg[0];
      // The frame is kept so that onPostExecute can return the buffer to the camera's queue.
      frame = data;
      YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);

      File pictureFile;
      try {
        if (CameraPreview.this.savedFilePath == null) {
          pictureFile = createImageFile();
        } else {
          pictureFile = new File(CameraPreview.this.savedFilePath);
        }
      } catch (OutOfMemoryError e) {
        UoloLogger.info("CameraPreview", "Out of memory error");
        return false;
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      try {
        // A null file from createImageFile makes this constructor throw, and the task reports that
        // as a failure.
        FileOutputStream fileOS = new FileOutputStream(pictureFile);
        try {
          yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 90, baos);
          fileOS.write(baos.toByteArray());
        } finally {
          fileOS.close();
        }
        // The JPEG is decoded again, sampled down toward the screen size, so the Bitmap can be
        // smaller than the preview.
        bitmap = DisplayUtils
            .decodeSampledBitmapFromByteArray(baos.toByteArray(), DisplayUtils.getScreenWidth(
                context), DisplayUtils.getScreenHeight(context));

        if (null == bitmap) {
          return false;
        }

        int cropWidth = previewWidth;
        int cropHeight = previewHeight;
        // The crop is limited to the decoded Bitmap's size; for example, a 1920x1080 preview
        // decoded to 960x540 is cropped at 960x540.
        if (bitmap.getWidth() < cropWidth || bitmap.getHeight() < cropHeight) {
          cropWidth = bitmap.getWidth();
          cropHeight = bitmap.getHeight();
        }

        if (cameraFacing == 0) {
          Matrix flipMatrix = new Matrix();
          Matrix mirrorMatrix = new Matrix();
          // MirrorMatrix
          mirrorMatrix.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
          flipMatrix.postConcat(mirrorMatrix);
          bitmap = Bitmap
              .createBitmap(bitmap, 0, 0, cropWidth, cropHeight, flipMatrix, false);
        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
          Matrix matrix = new Matrix();
          matrix.postRotate(90);
          UoloLogger.info("CameraPreview",
              "bitmap Res :x" + bitmap.getWidth() + ", y" + bitmap.getHeight());
          UoloLogger.info(
              "CameraPreview",
              "Preview  : x" + previewWidth + ", y"
                  + previewHeight);
          if (bitmap.getWidth() < cropWidth || bitmap.getHeight() < cropHeight) {
            cropWidth = bitmap.getWidth();
            cropHeight = bitmap.getHeight();
          }
          bitmap = Bitmap.createBitmap(bitmap, 0, 0, cropWidth, cropHeight, matrix, false);
        }

        CameraPreview.this.savedFilePath = pictureFile.toString();
        UoloLogger.info("CameraPreview", CameraPreview.this.savedFilePath);
        return true;
      } catch (Error e) {
        UoloLogger.errorWithThrowable("CameraPreview", "OutOfMemoryError", e);
        if (bitmap != null && !bitmap.isRecycled()) {
          bitmap.recycle();
          bitmap = null;
          release();
        }
        return false;
      } catch (Exception e) {
        UoloLogger.errorWithException("CameraPreview", "FileNotFoundException", e);
        return false;
      }
    }

    protected void onPostExecute(Boolean result) {
      if (camera != null && frame != null) {
        camera.addCallbackBuffer(frame);
      }
      deliverResult(result);
    }

    protected void deliverResult(Boolean result) {
      UoloLogger.info("CameraPreview", "GetPictureTask - onPostExecute : " + result);

      if (result) {
        grabberCallback.onSuccess(bitmap, CameraPreview.this.savedFilePath);
      } else {
        grabberCallback.onError(new Exception("Unknown Error"));
      }
      // Sets captureState back to 2, so onPreviewFrame keeps recycling buffers until takePicture
      // is called again.
      setCaptureState(2);
    }
  }
}
