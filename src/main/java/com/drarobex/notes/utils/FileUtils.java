/*
 * Static helpers for the app's media folders. They report free space on external storage, create
 * the videos, compressed and temp directories, copy a content Uri into a timestamped temp file,
 * close streams while only logging failures, and look up MIME types. Both save methods write into
 * the Temp folder that createDirectories makes. If that folder is missing, opening the output
 * fails and the save methods return null.
 */
package com.drarobex.notes.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {

    /**
     * The returned value is in kilobytes, since bytes are divided by 1024 once; only the log line
     * divides again to show megabytes.
     */
    public static long getFreeSpaceMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable;
        // The long getters exist from API 18 on. Older releases cast the int results to long
        // before multiplying, so the product cannot overflow int.
        if(Build.VERSION.SDK_INT >= 18) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
        }
        long megAvailable = bytesAvailable / 1024;
        UoloLogger.info("getInternalStorageFree", "Freespace in (MB): " + megAvailable/1024);
        return megAvailable;
    }

    /**
     * mkdirs also creates any missing parents. The first call creates the base videos folder, and
     * the two later calls add the subfolders.
     */
    public static void createDirectories() {
        File dir = new File(Constants.videosDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(Constants.videosDir + "/Compressed Videos/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(Constants.videosDir + "/Temp/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static File saveVideoToTemp(Context context, Uri data) {
        ContentResolver cR = context.getContentResolver();
        File file = null;
        // The file name carries the time down to milliseconds. With append set to false, any
        // existing file of that name is truncated.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date now = new Date();

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            // Any exception while opening or copying goes to the catch below.
            inputStream = cR.openInputStream(data);
            file = new File(Constants.videosDir + "/Temp/", "VID_"+formatter.format(now)+".mp4");
            outputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            UoloLogger.debug("FileUtils", "File saved successfully");
        } catch (Exception e) {
            UoloLogger.error("FileUtils", "File save failed");
            // A partial copy is removed, and null tells the caller that nothing was saved.
            if (file != null) {
                file.delete();
                file = null;
            }
        } finally {
            // Each stream closes in its own try, so a failure while closing one does not stop the
            // other from closing.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    UoloLogger.error("FileUtils", e.toString());
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    UoloLogger.error("FileUtils", e.toString());
                }
            }
        }

        // Returns the new file, or null when opening or copying failed.
        return file;
    }

    /**
     * Closes the stream, if there is one, and only logs a failure to close it.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            UoloLogger.error("FileUtils", "close: " + e);
        }
    }

    public static String getMimeType(Uri uri, Context context) {
        String mimeType = null;
        // content Uris ask their provider for the type. Any other Uri has its type looked up from
        // the file extension in the Uri text, lowercased before the lookup. The result is null
        // when no type is found.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Follows the same copy and clean-up steps as saveVideoToTemp, but names the file AUD_ plus
     * the timestamp with an .mp3 extension in the same Temp folder, and likewise returns null on
     * failure.
     */
    public static File saveAudioToTemp(Context context, Uri data) {
        ContentResolver cR = context.getContentResolver();
        File file = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date now = new Date();

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = cR.openInputStream(data);
            file = new File(Constants.videosDir + "/Temp/", "AUD_"+formatter.format(now)+".mp3");
            outputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            UoloLogger.debug("FileUtils", "File saved successfully");
        } catch (Exception e) {
            UoloLogger.error("FileUtils", "File save failed");
            // A partial copy is removed, and null tells the caller that nothing was saved.
            if (file != null) {
                file.delete();
                file = null;
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    UoloLogger.error("FileUtils", e.toString());
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    UoloLogger.error("FileUtils", e.toString());
                }
            }
        }
        return file;
    }
}
