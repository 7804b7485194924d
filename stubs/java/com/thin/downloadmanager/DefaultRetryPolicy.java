/*
 * Stand-in for ThinDownloadManager's DefaultRetryPolicy, a library no registry serves. A download
 * that times out or loses its connection is tried once more, with twice the timeout.
 */
package com.thin.downloadmanager;

public class DefaultRetryPolicy {

    private static final int INITIAL_TIMEOUT_MS = 5000;
    private static final int MAX_RETRIES = 1;
    private static final float BACKOFF_MULTIPLIER = 2f;

    private int currentTimeoutMs = INITIAL_TIMEOUT_MS;
    private int retries;

    public DefaultRetryPolicy() {
    }

    /** Connect and read timeout for the next attempt. */
    int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    /** Counts a failed attempt; true when another attempt may be made. */
    boolean retry() {
        if (retries >= MAX_RETRIES) {
            return false;
        }
        retries++;
        currentTimeoutMs = (int) (currentTimeoutMs * BACKOFF_MULTIPLIER);
        return true;
    }
}
