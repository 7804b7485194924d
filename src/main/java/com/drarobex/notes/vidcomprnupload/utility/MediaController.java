package com.drarobex.notes.vidcomprnupload.utility;

import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prepares a picked video for upload (FileUploadService). The app cannot re-encode video here:
 * there is no codec work in this build (and none under the test host), so the "compressed" output
 * is a copy of the original file in Constants.videosDir/Compressed, which the upload then reads
 * without touching the user's own file. A null result means "upload the original".
 */
public class MediaController {

    private static final String TAG = "MediaController";
    private static final String OUTPUT_DIR = Constants.videosDir + "/Compressed";

    private static volatile MediaController instance;

    public static MediaController getInstance() {
        MediaController localInstance = instance;
        if (localInstance == null) {
            synchronized (MediaController.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MediaController();
                }
            }
        }
        return localInstance;
    }

    private MediaController() {
    }

    /**
     * Blocking; returns the path of the file to upload, or null when no copy could be made.
     */
    public String compressVideo(String sourcePath) {
        if (sourcePath == null) {
            return null;
        }
        File source = new File(sourcePath);
        if (!source.isFile()) {
            UoloLogger.error(TAG, "no video at " + sourcePath);
            return null;
        }
        File folder = new File(OUTPUT_DIR);
        if (!folder.exists() && !folder.mkdirs()) {
            UoloLogger.error(TAG, "cannot create " + OUTPUT_DIR);
            return null;
        }
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : ".mp4";
        String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        File output = new File(folder, "VID_" + stamp + extension);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(output);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            UoloLogger.info(TAG, "video prepared: " + output + " (" + output.length() + " bytes)");
            return output.getAbsolutePath();
        } catch (IOException e) {
            UoloLogger.errorWithException(TAG, "copy of " + sourcePath + " failed", e);
            output.delete();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                UoloLogger.error(TAG, "close: " + e);
            }
        }
    }
}
