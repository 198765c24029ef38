// Small stand-in for the unserved library Metrix (ir.metrix.sdk), written for this project, with
// only the members the app calls.
package ir.metrix.sdk;

/**
 * Analytics start-up. The stand-in records and sends nothing, so starting it does nothing.
 */
public class Metrix {
    public static void onCreate(MetrixConfig config) {
    }
}
