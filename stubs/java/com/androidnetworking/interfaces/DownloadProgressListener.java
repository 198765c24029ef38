// Small stand-in for the unserved library Fast Android Networking (com.androidnetworking), written
// for this project, with only the members the app calls.
package com.androidnetworking.interfaces;

/**
 * Told on the main thread as bytes arrive; totalBytes is -1 when the server gives no length.
 */
public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
