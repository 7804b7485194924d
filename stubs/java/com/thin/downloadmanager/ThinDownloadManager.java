/*
 * Stand-in for ThinDownloadManager (com.mindorks/thin-downloadmanager), a library no registry
 * serves. It really downloads: each added request is fetched with HttpURLConnection on one of the
 * manager's background threads (following redirects, also between http and https) into a
 * temporary file next to the destination, which replaces the destination only when the download
 * is complete. Progress, completion and failure reach the request's listener on the main thread.
 * Idle threads end after a while, so a manager needs no release.
 */
package com.thin.downloadmanager;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.thin.downloadmanager.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {

    /** The destination cannot be written. */
    private static final int ERROR_FILE_ERROR = 1001;
    /** The connection failed or broke off (after the retries the policy allows). */
    private static final int ERROR_NETWORK = 1002;
    /** The request has no usable http(s) URI or no destination. */
    private static final int ERROR_BAD_REQUEST = 1003;
    /** More redirects than MAX_REDIRECTS. */
    private static final int ERROR_TOO_MANY_REDIRECTS = 1004;

    private static final int MAX_REDIRECTS = 5;
    private static final int BUFFER_SIZE = 8192;
    private static final long UNKNOWN_SIZE_PROGRESS_STEP = 64 * 1024;
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    private final ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger nextId = new AtomicInteger(1);

    public ThinDownloadManager(int threadPoolSize) {
        int size = Math.max(1, threadPoolSize);
        executor = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "ThinDownloadManager-" + THREAD_COUNT.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    /** Queues the request and returns its download id. */
    public int add(final DownloadRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("DownloadRequest cannot be null");
        }
        final int id = nextId.getAndIncrement();
        request.setDownloadId(id);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        });
        return id;
    }

    /** Stops the worker threads once the queued downloads have run. */
    public void release() {
        executor.shutdown();
    }

    private void download(DownloadRequest request) {
        Uri uri = request.getUri();
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            postFailed(request, ERROR_BAD_REQUEST, "Not an http or https URI: " + uri);
            return;
        }
        Uri destinationUri = request.getDestinationUri();
        String destinationPath = destinationUri == null ? null : destinationUri.getPath();
        if (destinationPath == null || destinationPath.isEmpty()) {
            postFailed(request, ERROR_BAD_REQUEST, "No destination for " + uri);
            return;
        }
        File destination = new File(destinationPath);
        File partial = new File(destinationPath + ".download");
        DefaultRetryPolicy retryPolicy = request.getRetryPolicy();
        while (true) {
            try {
                fetch(request, uri.toString(), retryPolicy.getCurrentTimeout(), partial, destination);
                Log.d("download " + request.getDownloadId() + " complete: " + destination);
                postComplete(request);
                return;
            } catch (HttpStatusException e) {
                partial.delete();
                postFailed(request, e.status, e.getMessage());
                return;
            } catch (FileException e) {
                partial.delete();
                postFailed(request, ERROR_FILE_ERROR, e.getMessage());
                return;
            } catch (TooManyRedirectsException e) {
                partial.delete();
                postFailed(request, ERROR_TOO_MANY_REDIRECTS, e.getMessage());
                return;
            } catch (IOException e) {
                partial.delete();
                Log.v("download " + request.getDownloadId() + " attempt failed: " + e);
                if (!retryPolicy.retry()) {
                    String message = e instanceof SocketTimeoutException ? "Connection timed out" : String.valueOf(e.getMessage());
                    postFailed(request, ERROR_NETWORK, message);
                    return;
                }
            }
        }
    }

    private void fetch(DownloadRequest request, String url, int timeoutMs, File partial, File destination)
            throws IOException {
        HttpURLConnection connection = null;
        try {
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = null;
                    if (location == null) {
                        throw new HttpStatusException(status, "Redirect without a location from " + url);
                    }
                    if (redirects >= MAX_REDIRECTS) {
                        throw new TooManyRedirectsException("Too many redirects from " + request.getUri());
                    }
                    url = new URL(new URL(url), location).toString();
                    continue;
                }
                if (status < 200 || status >= 300) {
                    throw new HttpStatusException(status, "HTTP " + status + " " + connection.getResponseMessage());
                }
                break;
            }
            long total = connection.getContentLengthLong();
            File parent = partial.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new FileException("Cannot create " + parent);
            }
            OutputStream out;
            try {
                out = new FileOutputStream(partial);
            } catch (IOException e) {
                throw new FileException("Cannot write " + partial + ": " + e.getMessage());
            }
            long done = 0;
            int lastProgress = -1;
            long lastReported = 0;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    try {
                        out.write(buffer, 0, read);
                    } catch (IOException e) {
                        throw new FileException("Cannot write " + partial + ": " + e.getMessage());
                    }
                    done += read;
                    if (total > 0) {
                        int progress = (int) (done * 100 / total);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            postProgress(request, total, done, progress);
                        }
                    } else if (done - lastReported >= UNKNOWN_SIZE_PROGRESS_STEP) {
                        lastReported = done;
                        postProgress(request, -1, done, -1);
                    }
                }
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    // the rename below fails if the file is incomplete
                }
            }
            if (total > 0 && done != total) {
                throw new IOException("Connection closed after " + done + " of " + total + " bytes");
            }
            if (destination.exists() && !destination.delete()) {
                throw new FileException("Cannot replace " + destination);
            }
            if (!partial.renameTo(destination)) {
                throw new FileException("Cannot move the download to " + destination);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postComplete(final DownloadRequest request) {
        final DownloadStatusListener listener = request.getListener();
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadComplete(request.getDownloadId());
            }
        });
    }

    private void postFailed(final DownloadRequest request, final int errorCode, final String message) {
        Log.d("download " + request.getDownloadId() + " failed (" + errorCode + "): " + message);
        final DownloadStatusListener listener = request.getListener();
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFailed(request.getDownloadId(), errorCode, message);
            }
        });
    }

    private void postProgress(final DownloadRequest request, final long total, final long done, final int progress) {
        final DownloadStatusListener listener = request.getListener();
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(request.getDownloadId(), total, done, progress);
            }
        });
    }

    private static class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class FileException extends IOException {
        FileException(String message) {
            super(message);
        }
    }

    private static class TooManyRedirectsException extends IOException {
        TooManyRedirectsException(String message) {
            super(message);
        }
    }
}
