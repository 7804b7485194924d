/*
 * Static helpers for camera images. saveBitmap writes a bitmap as a full-quality JPEG into a file
 * named by createImageFile, and rotateBitmap returns a rotated copy. Each failure is logged
 * through UoloLogger and, for file and rotation exceptions, also reported to Crashlytics. Callers
 * get null rather than an exception. The one exception is rotateBitmap: when an Error is thrown,
 * it hands back the unrotated bitmap.
 */
package com.drarobex.notes.commons.cameramodule.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUploaderUtils {

    public static String saveBitmap(Context context, Bitmap bitmap, String path, String directoryType) {
        if (bitmap == null) return null;

        String bitmapPath = null;
        // UseCache is false here, so the file is only named and not yet created; opening the
        // FileOutputStream creates it, and it throws FileNotFoundException when the target folder
        // does not exist.
        File f = createImageFile(context, false, path, directoryType);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            bitmapPath = f.getAbsolutePath();

        } catch (FileNotFoundException e) {
            UoloLogger.errorWithException("ImageUploadUtils", "exception", e);
            // Log Exception in Crashlytics
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            bitmapPath = null;
        } finally {
            // fos stays null when opening the stream failed, so there is nothing to close.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    UoloLogger.errorWithException("ImageUploadUtils", "exception", e);
                }
            }
        }
        return bitmapPath;
    }

    public static File createImageFile(Context context, boolean UseCache, String filepath,
                                String directoryType) {
        // The pattern runs from year to milliseconds, giving a 17-digit name. In the non-cache
        // branch, two calls within the same millisecond produce the same file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = new Date();
        File image = null;

        if (UseCache) {
            File storageDir = context.getCacheDir();
            try {
                // createTempFile inserts a generated number between the timestamp prefix and
                // ".jpg" and creates the empty file, so cache names stay unique.
                image = File.createTempFile(sdf.format(date), ".jpg", storageDir);
            } catch (IOException e1) {
                UoloLogger.errorWithException("ImageUploadUtils", "IOException", e1);
                // Log Exception in Crashlytics
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e1, null).toString()));
                image = null;
            }
        } else {
            // No separator is added after directoryType. For example, filepath "/x" and
            // directoryType "IMG_" give "/x/IMG_" followed by the 17 digits and ".jpg".
            image = new File(filepath + "/" + directoryType+ sdf.format(date) + ".jpg");
        }
        return image;
    }

    public static Bitmap rotateBitmap(Context context, Bitmap image, float angle) {
        Bitmap rotatedImage = null;

        if (image == null)
            return null;

        Matrix matrix = new Matrix();
        // With filtering on, createBitmap returns a bitmap sized to the rotated bounds. A
        // 90-degree turn of a 400x300 image yields 300x400.
        matrix.postRotate(angle);
        UoloLogger.info("ImageUploadUtils", "Angle to rotate " + angle);
        try {
            rotatedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(),
                    matrix, true);

        } catch (Exception e) {
            UoloLogger.errorWithException("ImageUploadUtils", "exception", e);
            // Log Exception in Crashlytics
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, null).toString()));
            rotatedImage = null;
        } catch (Error err) {
            UoloLogger.error("ImageUploadUtils", "" + err);
            // Log Exception in Crashlytics
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, err, null).toString()));
            return image;
        }
        return rotatedImage;
    }
}
