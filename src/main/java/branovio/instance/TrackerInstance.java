/*
 * Logs analytics events. Both track methods end in one Log.i call under the tag, with the event's
 * enum name and, when one is given, a label.
 */
package branovio.instance;

import android.util.Log;

/**
 * The app's analytics hook: each screen, purchase and sign-in event is written to the log under
 * the tag "Tracker", with an optional label such as the category or brand tapped.
 */
public class TrackerInstance {
    private static final String TAG = "Tracker";

    public enum TrackType {
        CATEGORY_COACH, CATEGORY_NEWS, CATEGORY_SHOP, CATEGORY_VIDEO,
        FOOTER_COACH, FOOTER_NEWS, FOOTER_PROFILE, FOOTER_SHOP, FOOTER_VIDEO,
        LOGIN, REGISTER, ORDERS, SHARE, SHOP_BRAND,
        PAYMENT_CHARGE, PAYMENT_COACH, PAYMENT_SHOP, PAYMENT_SUBSCRIBE
    }

    public static void track(TrackType type) {
        track(type, null);
    }

    public static void track(TrackType type, String label) {
        // track(SHOP_BRAND, "x") logs "SHOP_BRAND: x", and a null label logs the name alone.
        Log.i(TAG, label == null ? type.name() : type.name() + ": " + label);
    }
}
