/*
 * Receives the start, the JSON result or the failure message of a preview-config fetch.
 */
package is.leap.android.creator.ui.presenter;

public interface ScannerView {
    void onFetchStarted();
    void onFetchConfigSuccessful(String configJson);
    void onFetchConfigFailed(String message);
}
