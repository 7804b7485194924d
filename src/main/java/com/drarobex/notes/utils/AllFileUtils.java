package com.drarobex.notes.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for attachments picked or shared from other apps: turning a picked URI into a
 * path or a local file, and copying a file under a new name.
 */
public class AllFileUtils {

    private static final String TAG = "AllFileUtils";

    /**
     * Copies src to dst, replacing dst. True when dst then holds the content of src; copying a
     * file onto itself leaves it as it is and counts as done.
     */
    public static boolean copyFile(File src, File dst) {
        if (src == null || dst == null || !src.isFile()) {
            return false;
        }
        try {
            if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
                return true;
            }
            InputStream in = new FileInputStream(src);
            try {
                return writeStream(in, dst);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            UoloLogger.errorWithException(TAG, "copyFile " + src + " -> " + dst, e);
            return false;
        }
    }

    /**
     * A file path for a picked URI: the path of a file: URI, the file behind a storage, download
     * or media document, or the _data column of a content: URI. When none of those gives a
     * readable file the content is copied into the cache and that copy's path is returned. Never
     * null; an empty string when the URI cannot be read at all.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        String path = null;
        try {
            path = resolvePath(context, uri);
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "getPath " + uri, e);
        }
        if (path != null && new File(path).canRead()) {
            return path;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                File copy = copyToDirectory(context, uri, new File(context.getCacheDir(), "picked"));
                if (copy != null) {
                    return copy.getAbsolutePath();
                }
            } catch (IOException e) {
                UoloLogger.errorWithException(TAG, "getPath copy " + uri, e);
            }
        }
        return path != null ? path : "";
    }

    /**
     * A local copy of a shared URI, under its display name, in the app's pdf folder (or the
     * cache when that folder cannot be made). A file: URI is copied as well, so the caller can
     * rename the result without touching the sender's file. Null when the URI gives no data.
     */
    public static File getFileFromUri(Context context, Uri uri) throws IOException {
        if (uri == null) {
            return null;
        }
        File directory = new File(Constants.pdfDir);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            directory = new File(context.getCacheDir(), "shared");
        }
        return copyToDirectory(context, uri, directory);
    }

    private static File copyToDirectory(Context context, Uri uri, File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        File file = new File(directory, getDisplayName(context, uri));
        try {
            if (!writeStream(in, file)) {
                return null;
            }
        } finally {
            in.close();
        }
        return file;
    }

    private static boolean writeStream(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst, false);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            out.close();
        }
        return dst.exists();
    }

    /**
     * The name the providing app gives the content, else the last segment of the URI, without
     * any directory part.
     */
    private static String getDisplayName(Context context, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        name = cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                UoloLogger.errorWithException(TAG, "getDisplayName " + uri, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "attachment_" + System.currentTimeMillis();
        }
        return new File(name).getName();
    }

    private static String resolvePath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:Music/song.mp3" is a path on the primary shared storage
                String[] split = documentId.split(":", 2);
                if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                if (documentId.startsWith("raw:")) {
                    return documentId.substring(4);
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                // "video:42" is row 42 of the video table
                String[] split = documentId.split(":", 2);
                if (split.length != 2) {
                    return null;
                }
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                return queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        return queryDataColumn(context, uri, null, null);
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "queryDataColumn " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
