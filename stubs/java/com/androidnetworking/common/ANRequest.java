// Small stand-in for the unserved library Fast Android Networking (com.androidnetworking), written
// for this project, with only the members the app calls.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One download of a URL into a file, on its own background thread. Progress and the result are
 * posted to the main thread, and nothing is posted once the request is cancelled.
 */
public class ANRequest {
    private static final List<ANRequest> RUNNING = new ArrayList<>();
    private final String url;
    private final File file;
    private final Object tag;
    private final Handler main = new Handler(Looper.getMainLooper());
    private DownloadProgressListener progressListener;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    private ANRequest(DownloadBuilder builder) {
        url = builder.url;
        file = new File(builder.dirPath, builder.fileName);
        tag = builder.tag;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public void startDownload(final DownloadListener listener) {
        synchronized (RUNNING) {
            RUNNING.add(this);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download(listener);
            }
        }, "download");
        thread.setDaemon(true);
        thread.start();
    }

    /** Called by AndroidNetworking.forceCancel, on the main thread. */
    public static void cancel(Object tag) {
        synchronized (RUNNING) {
            for (ANRequest request : RUNNING) {
                if (tag != null && tag.equals(request.tag)) {
                    // The flag is set on the main thread, so callbacks already posted but not yet
                    // run see it and stay silent. Disconnecting ends a read that is waiting.
                    request.cancelled = true;
                    HttpURLConnection connection = request.connection;
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
    }

    private void download(final DownloadListener listener) {
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (cancelled) {
                return;
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            final long total = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    final long bytes = done;
                    if (progressListener != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                progressListener.onProgress(bytes, total);
                            }
                        });
                    }
                }
            }
            if (cancelled) {
                return;
            }
            complete = true;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadComplete();
                }
            });
        } catch (final Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new ANError(e));
                }
            });
        } finally {
            synchronized (RUNNING) {
                RUNNING.remove(this);
            }
            if (connection != null) {
                connection.disconnect();
            }
            // A cut-off file would look like a finished one, so only a complete one is kept.
            if (!complete) {
                file.delete();
            }
        }
    }

    private void post(final Runnable callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Collects the URL, the target file and the tag for a download.
     */
    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        /** Accepted for the callers' sake: each download has its own thread, so none waits. */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
