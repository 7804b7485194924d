package com.drarobex.notes.ui.createnote;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the attachment of a received note (image, voice, document or video) into the app's
 * folder for its type under Constants.dataDir. The call blocks, so it runs off the main thread.
 */
public class MediaDownloaderModel {

    private static final String TAG = "MediaDownloaderModel";
    private static final int TIMEOUT_MS = 30000;

    private final Context context;

    public MediaDownloaderModel(Context context) {
        this.context = context;
    }

    /**
     * Fetches the note's media (mmpathcdn when set, else mmpath) and returns the local path of the
     * file, or null when the note has no media URL or the download fails.
     */
    public String downloadMedia(Note note) {
        if (note == null) {
            return null;
        }
        String url = !TextUtils.isEmpty(note.mmpathcdn) ? note.mmpathcdn : note.mmpath;
        if (TextUtils.isEmpty(url)) {
            UoloLogger.error(TAG, "no media url for note " + note.id);
            return null;
        }

        File folder = new File(getFolder(note.note_type));
        if (!folder.exists() && !folder.mkdirs()) {
            UoloLogger.error(TAG, "cannot create " + folder);
            return null;
        }
        File target = new File(folder, getFileName(note, url));
        File partial = new File(folder, target.getName() + ".part");

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                UoloLogger.error(TAG, "download of " + url + " answered " + status);
                return null;
            }
            in = new BufferedInputStream(connection.getInputStream());
            out = new FileOutputStream(partial);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            out = null;
            if (target.exists() && !target.delete()) {
                UoloLogger.error(TAG, "cannot replace " + target);
            }
            if (!partial.renameTo(target)) {
                UoloLogger.error(TAG, "cannot move the download to " + target);
                return null;
            }
            UoloLogger.info(TAG, "downloaded " + url + " to " + target + " (" + target.length() + " bytes)");
            return target.getAbsolutePath();
        } catch (IOException e) {
            UoloLogger.errorWithException(TAG, "download of " + url + " failed", e);
            return null;
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (partial.exists()) {
                partial.delete();
            }
        }
    }

    private static String getFolder(int noteType) {
        switch (noteType) {
            case 3:
                return Constants.imagesDir;
            case 6:
                return Constants.audioDir;
            case 8:
                return Constants.videosDir;
            default:
                // pdf (7) and other documents (10)
                return Constants.pdfDir;
        }
    }

    /**
     * The name the server gave the file (last part of the URL), prefixed with the note id so two
     * notes never share a file; an extension is added when the URL has none.
     */
    private static String getFileName(Note note, String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = !TextUtils.isEmpty(note.file_name) ? note.file_name : "media";
        }
        if (!name.contains(".")) {
            name = name + "." + getDefaultExtension(note);
        }
        name = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        return note.id + "_" + name;
    }

    private static String getDefaultExtension(Note note) {
        if (!TextUtils.isEmpty(note.extension_type)) {
            return note.extension_type;
        }
        switch (note.note_type) {
            case 3:
                return "jpg";
            case 6:
                return "m4a";
            case 8:
                return "mp4";
            default:
                return "pdf";
        }
    }
}
