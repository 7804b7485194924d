/*
 * Stand-in for ThinDownloadManager's DownloadStatusListener (com.mindorks/thin-downloadmanager), a
 * library no registry serves. Told, on the main thread, how a download goes; id is the one
 * ThinDownloadManager.add returned.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListener {

    void onDownloadComplete(int id);

    /** errorCode is the HTTP status for an HTTP error, else 1001 file, 1002 network, 1003 bad request, 1004 redirects. */
    void onDownloadFailed(int id, int errorCode, String errorMessage);

    /** progress is a percentage, or -1 while the total size is unknown (totalBytes -1). */
    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
