// Small stand-in for the unserved library Metrix (ir.metrix.sdk), written for this project, with
// only the members the app calls.
package ir.metrix.sdk;

import android.app.Application;

/**
 * The analytics settings. Nothing reads them, since the stand-in records nothing.
 */
public class MetrixConfig {
    public MetrixConfig(Application application, String appId) {
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
    }

    public void setStore(String store) {
    }
}
