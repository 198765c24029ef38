// Small stand-in for the unserved library Fast Android Networking (com.androidnetworking), written
// for this project, with only the members the app calls.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Told on the main thread once the file is written, or why it could not be.
 */
public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
