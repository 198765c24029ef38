/*
 * Holds the one pending gallery callback in a static field between pickImage and onActivityResult,
 * which BaseActivity forwards. The picked URI is copied into a new cache file, and only that
 * file's path reaches the caller. getUri stands apart, building a content URI for a file through
 * FileProvider.
 */
package branovio.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import branovio.lib.BaseActivity;

/**
 * Picks an image from the gallery into a file of the cache dir, and turns files into content URIs
 * other apps may open, through the manifest's FileProvider.
 */
public class ImageTool {
    public interface ImageCallBack {
        void onResult(String filePath);
    }

    /** Request code of the gallery pick; redirect uses 2033. */
    private static final int PICK_IMAGE = 2034;
    /** The callback of the pick in progress, answered by onActivityResult. */
    private static ImageCallBack callBack;

    public static Uri getUri(Context context, File file) {
        // The authority is the package name plus .fileprovider and must match the provider
        // declared in the manifest.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void pickImage(BaseActivity activity, ImageCallBack imageCallBack) {
        // A new pick replaces any earlier pending callback.
        callBack = imageCallBack;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(intent, PICK_IMAGE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * BaseActivity passes every result here. A picked image is copied into the cache dir, as the
     * caller uploads it as a File, and its path goes to the callback; a cancelled pick gets no
     * answer.
     */
    public static void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE)
            return;
        // The callback is cleared before answering, so each pick is answered at most once and a
        // cancel leaves nothing pending.
        ImageCallBack answer = callBack;
        callBack = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && answer != null) {
            // The millisecond timestamp gives each copy its own name.
            File file = new File(activity.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } catch (Throwable e) {
                e.printStackTrace();
                // On a failed copy the callback gets no answer.
                return;
            }
            answer.onResult(file.getAbsolutePath());
        }
    }
}
