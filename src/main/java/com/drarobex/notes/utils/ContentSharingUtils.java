/*
 * Caches web resources in the app cache directory under the decimal hash code of their URL so they
 * can be served back to a WebView. downloadToCache queues a background download on a shared
 * ThinDownloadManager, isCached checks whether the file exists, and loadFromCache wraps it in a
 * WebResourceResponse whose MIME type comes from getMimeType. All three build the same path, so
 * they must keep the same naming rule.
 */
package com.drarobex.notes.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ContentSharingUtils {
    /**
     * Created lazily under a class lock in downloadToCache and shared by all later calls.
     */
    private static ThinDownloadManager downloadManager;

    public static void downloadToCache(Context context, String url) {
        // A single manager is created on first use and reused for every call.
        synchronized (ContentSharingUtils.class) {
            if (downloadManager == null) {
                // The argument 4 is the manager's thread pool size, so up to four downloads run at
                // once.
                downloadManager = new ThinDownloadManager(4);
            }
        }
        Uri downloaduri = Uri.parse(url);
        // Cached files are named after the hash code of their URL
        Uri destinationuri = Uri.parse(context.getCacheDir().toString() + "/" + url.hashCode());
        UoloLogger.debug("WebView", "downloaduri :: " + downloaduri + ", Destionationuri ::" + destinationuri);


        DownloadRequest downloadRequest = new DownloadRequest(downloaduri)
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationuri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadListener(new DownloadStatusListener() {
            @Override
            public void onProgress(int i, long l, long l1, int i1) {

            }

            @Override
            public void onDownloadComplete(int i) {
                UoloLogger.debug("WebView", url + "downloaded");
            }

            @Override
            public void onDownloadFailed(int i, int i1, String s) {
                UoloLogger.debug("WebView", url + " failed Errorcode :: " + i1 + " ErrorMessage :: " + s);
            }
        });
        // The listener only logs; callers find out whether a download finished only by checking
        // isCached later.
        downloadManager.add(downloadRequest);

    }

    public static boolean isCached(Context context, String url) {
        // Two URLs with the same hashCode map to the same file, so either can be served the
        // other's content.
        File file = new File(context.getCacheDir().toString() + "/" + url.hashCode());
        UoloLogger.debug("WebView", "File Exist " + file.exists());
        return file.exists();
    }

    /**
     * Returns null when the file cannot be opened; otherwise the open stream goes into the
     * response, and the charset is UTF-8 whatever the type.
     */
    public static WebResourceResponse loadFromCache(Context context, String url) {

        UoloLogger.debug("WebView", "getting from cache");
        WebResourceResponse response = null;
        String path = context.getCacheDir().toString() + "/" + url.hashCode();
        try {
            response = new WebResourceResponse(getMimeType(url), "UTF-8", new FileInputStream(path));
        } catch (FileNotFoundException e) {
            UoloLogger.info("WebView", e.toString());
        } catch (Exception e) {
            UoloLogger.info("WebView", e.toString());
        }
        return response;

    }

    /**
     * Fixed types for js, woff, woff2, ttf, jpeg, eot and svg, matched case-sensitively; other
     * extensions go to the platform MimeTypeMap, which can return null. getFileExtensionFromUrl
     * strips any query and fragment first.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            if (extension.equals("js")) {
                return "text/javascript";
            }
            else if (extension.equals("woff")) {
                return "application/font-woff";
            }
            else if (extension.equals("woff2")) {
                return "application/font-woff2";
            }
            else if (extension.equals("ttf")){
                return "application/x-font-ttf";
            }
            else if (extension.equals("jpeg")) {
                UoloLogger.debug("WebView", "Jpeg File found");
                return "image/jpeg";
            }
            else if (extension.equals("eot")) {
                return "application/vnd.ms-fontobject";
            }
            else if (extension.equals("svg")) {
                return "image/svg+xml";
            }
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
