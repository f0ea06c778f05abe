/*
 * Callback that receives a Flutter hierarchy as a single string.
 */
package is.leap.android.fetch.hierarchy;

public interface FlutterCallback {
    void onFlutterResponse(String hierarchy);
}
