/*
 * Writes bitmaps as JPEG files to the app cache, to a given folder or to a given path, and builds
 * the timestamped image files they are written to. It also computes decode sample sizes, finds or
 * registers a file's MediaStore content Uri, crops bitmaps to a centered square and draws
 * watermark text on them. Each save method gets its target File from createCacheImageFile or
 * createImageFile, or from the given path. It then compresses at quality 90 when reduceQuality is
 * set and at 100 otherwise. Where a method catches a failure, it logs it through UoloLogger,
 * reports it to Crashlytics and returns null or false instead of throwing.
 */
package com.drarobex.notes.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUploaderUtils {
    private static final String TAG = "ImageUploaderUtils";

    /**
     * Writes into a new, uniquely named .jpg in the cache directory and returns that file. The
     * stream is closed in finally even if compression throws, and a FileNotFoundException from
     * opening the file reaches the caller.
     */
    public static File saveBitmapToCache(Context context, Bitmap bitmap, boolean reduceQuality) throws FileNotFoundException{
        File file =  createCacheImageFile(context);
        FileOutputStream out = new FileOutputStream(file);

        int quality;
        if (reduceQuality) {
            quality = 90;
        } else {
            quality = 100;
        }
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            FileUtils.closeQuietly(out);
        }

        return file;
    }

    /**
     * Returns the absolute path of the written JPEG, or null for a null bitmap or for any caught
     * exception or Error. The name is the prefix plus a millisecond timestamp, so two calls with
     * the same prefix in the same millisecond write the same path.
     */
    public static String saveBitmapToFolder(Context context, Bitmap bitmap, String folder, String fileNamePrefix, boolean reduceQuality){
        if (bitmap == null) {
            return null;
        }
        try {
            // With useCacheDir false this only builds the path. The stream below creates the file,
            // and it fails with FileNotFoundException if the folder does not exist.
            File file = createImageFile(context, false, folder, fileNamePrefix);
            try {
                FileOutputStream out = new FileOutputStream(file);
                int quality;
                if (reduceQuality) {
                    quality = 90;
                } else {
                    quality = 100;
                }
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                } finally {
                    FileUtils.closeQuietly(out);
                }
                return file.getAbsolutePath();
            }catch (FileNotFoundException e) {
                UoloLogger.errorWithException(TAG, "exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

        }catch (Exception e){
            UoloLogger.error(TAG,"Exception" + e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        } catch (Error e){
            UoloLogger.error(TAG,"Error" + e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        return null;
    }

    /**
     * Creates or truncates the file at filePath. Returns true once the stream is written and
     * closed without an exception; any exception is logged and gives false.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String filePath, boolean reduceQuality){
        File file = new File(filePath);
        UoloLogger.info(TAG, "w: " + bitmap.getWidth() + " h: " + bitmap.getHeight());
        try {
            if(!file.exists()){
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            int quality;
            if (reduceQuality) {
                quality = 90;
            } else {
                quality = 100;
            }
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                FileUtils.closeQuietly(out);
            }
            UoloLogger.info(TAG, "w: " + bitmap.getWidth() + " h: " + bitmap.getHeight());
            return true;
        }catch (Exception e){
            UoloLogger.errorWithException(TAG, "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

        return false;
    }

    /**
     * Names the file with a millisecond timestamp. With useCacheDir, createTempFile makes the file
     * in the cache directory under a name not yet in use, and folder and prefix are ignored; it
     * returns null if creation fails. Otherwise it returns the path folder/prefix+timestamp.jpg
     * and creates nothing.
     */
    public static File createImageFile(Context context, boolean useCacheDir, String folder, String prefix) {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String timeStamp = timeStampFormat.format(new Date());

        String fileName;
        if (useCacheDir) {
            fileName = timeStamp;
        } else {
            fileName = prefix + timeStamp;
        }

        File dir;
        if (useCacheDir) {
            dir = context.getCacheDir();
            try {
                return File.createTempFile(
                        fileName,  /* prefix */
                        ".jpg",         /* suffix */
                        dir      /* directory */
                );
            }catch(IOException e){
                UoloLogger.errorWithException(TAG, "exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                return null;
            }
        } else {
            return new File(folder+"/"+fileName+".jpg");
        }
    }

    /**
     * Works like the cache branch of createImageFile but with a seconds timestamp; createTempFile
     * still keeps the names unique within the same second.
     */
    public static File createCacheImageFile(Context context){
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String timeStamp = timeStampFormat.format(new Date());
        File dir = context.getCacheDir();
        try {
            return File.createTempFile(timeStamp,  /* prefix */
                    ".jpg",         /* suffix */
                    dir      /* directory */
            );
        }catch(IOException e){
            UoloLogger.errorWithException(TAG, "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            return null;
        }
    }

    /**
     * Computes decoding options whose sample size scales the longer side of the
     * image down to about targetSize. The sample size is never below 1; when
     * requested and larger than 2 it is rounded up to a power of two.
     */
    public static BitmapFactory.Options computeSampleOptions(BitmapFactory.Options options, int targetSize) {
        return computeSampleOptions(options, targetSize, false);
    }

    /**
     * Reads only outWidth and outHeight from the given options and returns new options that set
     * only inSampleSize. Example with targetSize 800: a 3000-pixel long side gives a factor of
     * 3.75, so inSampleSize is 4 either way. A 4160-pixel side gives 5.2, so inSampleSize is 6
     * without rounding and 8 with it.
     */
    public static BitmapFactory.Options computeSampleOptions(BitmapFactory.Options options, int targetSize, boolean roundToPowerOfTwo) {
        int w = options.outWidth;
        int h = options.outHeight;
        float scaleFactor;
        if (w > h) {
            scaleFactor = (float) w / targetSize;
        } else {
            scaleFactor = (float) h / targetSize;
        }
        // Images already smaller than targetSize are not upscaled, so the sample size stays at 1.
        if (scaleFactor < 1.0) {
            scaleFactor = 1.0F;
        }

        BitmapFactory.Options resultOptions = new BitmapFactory.Options();
        // Factors up to 2 skip rounding because ceil already gives 1 or 2, both powers of two.
        if (scaleFactor > 2.0F && roundToPowerOfTwo) {
            // Round up to the next power of two.
            int roundedSize = (int) Math.ceil(scaleFactor) - 1;
            // Subtracting 1 first keeps an exact power unchanged, and the shifts then copy the
            // highest set bit into every lower bit. For ceil 6 the value 5 (101) becomes 7 (111),
            // and adding 1 gives 8.
            roundedSize |= roundedSize >> 1;
            roundedSize |= roundedSize >> 2;
            roundedSize |= roundedSize >> 4;
            roundedSize |= roundedSize >> 8;
            roundedSize |= roundedSize >> 16;
            resultOptions.inSampleSize = roundedSize + 1;
        } else {
            resultOptions.inSampleSize = (int) Math.ceil(scaleFactor);
        }
        return resultOptions;
    }

    /**
     * Looks up the MediaStore images row whose DATA column equals the file's absolute path and
     * builds its content Uri from _ID. If no row matches but the file exists, it inserts a row
     * with that path and returns the new Uri. Otherwise it returns null.
     */
    public static Uri getImageUri(Context context, File file) {
        Uri result;
        try{
            String filePath = file.getAbsolutePath();
            ContentResolver cr = context.getContentResolver();
            String columns[] = {MediaStore.Images.Media._ID};
            Cursor cursor = cr.query (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,  MediaStore.Images.Media.DATA + "=? ", new String[] {filePath}, null);
            try {
                if (cursor!=null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                }else if (file.exists()){
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }else{
                    return null;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }catch (Exception e){
            UoloLogger.errorWithException(TAG, "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }catch (Error e){
            UoloLogger.errorWithThrowable(TAG, "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

        return null;
    }

    /**
     * Cuts the largest centered square, whose side is the shorter dimension. For 400x300 the side
     * is 300 and the crop starts at (50, 0).
     */
    public static Bitmap cropToSquare(Bitmap bitmap){
        if (bitmap == null) {
            return null;
        }
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (height > width) ? width : height;

        Bitmap cropImg = Bitmap.createBitmap(bitmap,
                width / 2 - newWidth / 2,
                height / 2 - newWidth / 2,
                newWidth,
                newWidth
        );
        return cropImg;
    }


    /**
     * Draws underlined yellow text at alpha 230 near the bottom right of the bitmap itself and
     * returns that same bitmap. Below a width of 600 the 24 px font is scaled in proportion, so
     * width 300 gives 12. The baseline then also moves from 60 px to 20 px above the bottom.
     */
    public static Bitmap addWatermarkText(@NonNull Bitmap sourceImgBitmap, @NonNull CharSequence watermarkText, @Nullable Typeface typeface) {
        Point bmpPoint;
        int fontColor = Color.YELLOW;
        int fontSize = 24;
        int fontAlpha = 230;//0~255
        int wImg = sourceImgBitmap.getWidth();
        int hImg = sourceImgBitmap.getHeight();
        int yPosition = hImg - 60;
        if(wImg < 600) {
            Log.i(TAG, "w : " + wImg);
            fontSize = (int) (wImg / 600f * fontSize);
            yPosition = hImg - 20;
            Log.i(TAG, "font size: " + fontSize);
        }
        watermarkText = watermarkText == null ? "" : watermarkText;
        // Estimates text width as half the font size per character, leaving about 20 px at the
        // right. For width 800, ten characters at size 24 put x at 800 - 120 - 20 = 660.
        int xPosition = wImg - (watermarkText.length()*fontSize/2)-20;
        bmpPoint = new Point(xPosition, yPosition);
        sourceImgBitmap = ImageUploaderUtils.drawTextOnBitmap(sourceImgBitmap, watermarkText, bmpPoint, fontColor, fontAlpha, fontSize, true, typeface);

        return sourceImgBitmap;
    }

    /**
     * Draws through a Canvas on the passed bitmap, so the bitmap must be mutable. bmpPoint is the
     * left end of the text baseline.
     */
    public static Bitmap drawTextOnBitmap(@NonNull Bitmap bitmap, @NonNull CharSequence watermarkText, Point bmpPoint
            , int fontColor, int fontAlpha, int fontSize, boolean underline, @Nullable Typeface typeface) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(fontColor);
        paint.setAlpha(fontAlpha);
        if(typeface != null)
        paint.setTypeface(typeface);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setUnderlineText(underline);
        canvas.drawText(watermarkText, 0, watermarkText.length(), bmpPoint.x, bmpPoint.y, paint);
        return bitmap;
    }
}
