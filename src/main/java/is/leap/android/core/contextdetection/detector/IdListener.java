/*
 * Receives the id string of a context clicked in web mode.
 */
package is.leap.android.core.contextdetection.detector;

public interface IdListener {
    void onIdReceived(String id);
}
