/*
 * Decodes bitmaps from files, byte arrays and file descriptors at reduced size, and reports capped
 * screen sizes. Each decoder first reads only the image bounds, picks a sample size, mostly
 * through calculateInSampleSize, then decodes for real with it; the descriptor path also copies
 * the result and turns it through rotateBitmap. Most decode failures are logged and end in a null
 * bitmap rather than an exception.
 */
package com.drarobex.notes.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.FileDescriptor;

public class DisplayUtils {

    /**
     * Worked example for 4000x3000 with a 1500x700 request: the halving loop stops at 2 because
     * 2000/2 is not above 1500, totalPixels is 6,000,000 against a limit of 2,100,000, and the
     * second loop doubles to 4 and then 8, reaching 1,500,000. An image no larger than the request
     * on both sides returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Twice the requested pixel count is the ceiling the second loop works toward.
        final long reqPixels = reqWidth * reqHeight * 2;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height
                    / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            long totalPixels = width * height / inSampleSize;

            // Anything more than 2x the requested pixels we'll sample down further
            while (totalPixels > reqPixels) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The context must be an Activity, since it is cast to reach the window manager; any other
     * context throws ClassCastException.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Caps the height at 700 pixels, the same height bound the descriptor decoder samples toward.
     */
    public static int getScreenHeight(Context context) {
        int screenHeight = getDisplayMetrics(context).heightPixels;
        if (screenHeight > 700) {
            screenHeight = 700;
        }
        return screenHeight;
    }

    /**
     * Caps the width at 1500, matching getMaxWidth and the width bound used when decoding from a
     * file descriptor.
     */
    public static int getScreenWidth(Context context) {
        int screenWidth = getDisplayMetrics(context).widthPixels;
        if (screenWidth > 1500) {
            screenWidth = 1500;
        }
        return screenWidth;
    }

    public static int getMaxWidth(Context context) {
        return 1500;
    }

    public static Bitmap decodeSampledBitmapFromFile(String filePath,
                                                     int reqWidth, int reqHeight) {
        UoloLogger.error("getBitmapFromFile", "Started decoding a image");
        if (TextUtils.isEmpty(filePath)) {
            UoloLogger.error("getBitmapFromFile", "Unable to decode, FilePath empty");
            return null;
        }
        BitmapFactory.Options options;
        Bitmap inBitmap = null;
        Bitmap bitmap = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, the decoder fills outWidth and outHeight and returns no
            // bitmap, so inBitmap is normally null here.
            inBitmap = BitmapFactory.decodeFile(filePath, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth,
                    reqHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(filePath, options);
            if (inBitmap != null && !inBitmap.isRecycled()) {
                inBitmap.recycle();
            }
        } catch (Exception e) {
            // Exceptions and errors, out-of-memory included, are logged, and the method returns
            // whatever bitmap was decoded, null if the second decode never finished.
            UoloLogger.error("getBitmapFromFile", "" + e);
        } catch (Error e) {
            UoloLogger.error("getBitmapFromFile", "" + e);
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data,
                                                          int reqWidth, int reqHeight) {
        BitmapFactory.Options options = null;
        Bitmap inBitmap = null;
        Bitmap bitmap = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            inBitmap = BitmapFactory.decodeByteArray(data, 0,
                    data.length, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth,
                    reqHeight);
        } catch (OutOfMemoryError e) {
            // If the bounds pass runs out of memory, the sample size is never computed and the
            // full decode below runs without it.
            UoloLogger.error("getBitmapFromByteArray", "" + e.getMessage());
            if (inBitmap != null && !inBitmap.isRecycled()) {
                inBitmap.recycle();
                inBitmap = null;
            }
        }
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0,
                    data.length, options);
        } catch (OutOfMemoryError e) {
            UoloLogger.error("getBitmapFromByteArray", "" + e.getMessage());
            // Out of memory in the full decode returns null; other exceptions from it propagate to
            // the caller.
            return null;
        }
        if (inBitmap != null && !inBitmap.isRecycled()) {
            inBitmap.recycle();
        }
        return bitmap;
    }

    /**
     * Samples toward fixed bounds of 1500x700 and hands the reqWidth argument to rotateBitmap as
     * the EXIF orientation code.
     */
    public static Bitmap decodeBitmapFromFileDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight, int maxWidth, boolean isMobile) {
        BitmapFactory.Options options;
        Bitmap bitmap = null;
        Bitmap inBitmap = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            inBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null,
                    options);
            UoloLogger.info("getBitmapFromFileDesc","Original Resolution :" +options.outWidth+","+options.outHeight);
            UoloLogger.info("getBitmapFromFileDesc","Req Resolution :" +1500+","+700);
            UoloLogger.info("getBitmapFromFileDesc","Max & Min :" +1500+","+700);

            UoloLogger.info("getBitmapFromFileDesc","Before sampling - options.inSampleSize  : " + options.inSampleSize);


            // Taken when either side is within bounds: 400x300 keeps full size, since a sample
            // size of 0 is treated as 1, while 1200x900 gets 2 and decodes at about 600x450
            // because a side reaches 500. Only images over both bounds reach
            // calculateInSampleSize, where 3000x2000 yields 4.
            if(options.outWidth <= 1500 || options.outHeight <= 700) {
                //Load original image
                UoloLogger.info("getBitmapFromFileDesc", "Load Original Image Resolution");
                options.inSampleSize = 0;
                if(options.outHeight>=500||options.outWidth>=500) {
                    options.inSampleSize = 2;
                }
            }else {
                //Calculate sampling size respective to Max Width
                options.inSampleSize = calculateInSampleSize(options, 1500, 700);
            }
            UoloLogger.info("getBitmapFromFileDesc","options.inSampleSize  : " + options.inSampleSize );


            // Decode bitmap with inSampleSize set
            options.inMutable=true;
            options.inJustDecodeBounds = false;

            options.inDither = false;
            // Keeps the pixel dimensions as decoded, with no density scaling, at 32 bits per
            // pixel.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null,
                                options);
            if (inBitmap != null && !inBitmap.isRecycled()) {
                   inBitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());

            UoloLogger.info("getBitmapFromFileDesc","Output : " + bitmap.getWidth() + "," + bitmap.getHeight());
            bitmap = rotateBitmap(bitmap, reqWidth);
            UoloLogger.info("getBitmapFromFileDesc","Final Bitmap : " + bitmap.getWidth() + "," + bitmap.getHeight());
        } catch (Error e) {
            // Any error or exception returns the last bitmap assigned, which is null when decoding
            // itself failed.
            UoloLogger.error("getBitmapFromFileDesc", "" + e);
        } catch (Exception e) {
            UoloLogger.error("getBitmapFromFileDesc", "" + e);
        }
        return bitmap;
    }


    /**
     * Maps an EXIF orientation code to a matrix; codes without a case, and a null bitmap, return
     * the input unchanged, otherwise a filtered copy with the transform applied is returned.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        if (bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch(rotation){
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A vertical flip is built as a 180-degree turn followed by a horizontal mirror.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose is a 90-degree turn followed by a horizontal mirror.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            default:
                return bitmap;
        }
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }
}
