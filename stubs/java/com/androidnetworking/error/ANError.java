// Small stand-in for the unserved library Fast Android Networking (com.androidnetworking), written
// for this project, with only the members the app calls.
package com.androidnetworking.error;

/**
 * Why a download failed: the connection's error, or an HTTP status of 400 or above.
 */
public class ANError extends Exception {
    /**
     * The library's ANError also carries an error code, body and detail; this one keeps only the
     * cause, so an HTTP status shows up only in the cause's message.
     */
    public ANError(Throwable cause) {
        super(cause);
    }
}
