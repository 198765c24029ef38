// Small stand-in for the unserved library Fast Android Networking (com.androidnetworking), written
// for this project, with only the members the app calls.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Entry point: starts building a download and cancels running ones by tag.
 */
public class AndroidNetworking {
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /**
     * Stops every running download tagged with an equal tag; none of their listeners is called
     * afterwards.
     */
    public static void forceCancel(Object tag) {
        ANRequest.cancel(tag);
    }
}
