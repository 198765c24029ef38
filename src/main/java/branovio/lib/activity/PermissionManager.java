/*
 * Asks for runtime permissions and routes each system answer back to the callback that asked for
 * it. Each request that reaches the system gets a fresh code from a counter. Its callback is kept
 * in a SparseArray under that code until the answer comes, then removed, so each callback is
 * answered at most once.
 */
package branovio.lib.activity;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Activity layer that asks for runtime permissions and answers each request's callback.
 */
public abstract class PermissionManager extends ViewManager {
    /**
     * Request codes start here and grow by one per request, so answers find their own callback.
     */
    private static final int FIRST_REQUEST = 3301;

    /**
     * Pending callbacks keyed by request code; an entry lives from requestPermission until its
     * answer arrives.
     */
    private final SparseArray<PermissionCallBack> callBacks = new SparseArray<>();
    private int nextRequest = FIRST_REQUEST;

    public interface PermissionCallBack {
        void onGranted();

        /**
         * The user refused at least one of the permissions.
         */
        void onDenied();

        /**
         * The request was closed without an answer.
         */
        void onDismissed();
    }

    /**
     * Calls onGranted at once when every permission is already held; otherwise asks the user and
     * answers in onRequestPermissionsResult.
     */
    public void requestPermission(String[] permissions, PermissionCallBack callBack) {
        // The loop goes on after a miss, and one missing permission sends the whole set to the
        // system. An empty array leaves granted true and calls onGranted at once.
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callBack.onGranted();
            return;
        }
        // The first request that needs the system gets 3301, the next 3302, and so on.
        int requestCode = nextRequest++;
        callBacks.put(requestCode, callBack);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallBack callBack = callBacks.get(requestCode);
        // Codes not issued here, such as another component's requests, are ignored.
        if (callBack == null) {
            return;
        }
        // Removed before any callback runs, so a callback that asks again gets a new code and a
        // new entry.
        callBacks.remove(requestCode);

        // An empty result means the request was interrupted before the user answered
        if (grantResults.length == 0) {
            callBack.onDismissed();
            return;
        }
        // One refusal among several answers is enough for onDenied, even if the others were
        // granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callBack.onDenied();
                return;
            }
        }
        callBack.onGranted();
    }
}
