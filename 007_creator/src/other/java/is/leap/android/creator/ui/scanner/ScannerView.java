/*
 * Callbacks a presenter uses to report preview loading, success and failure.
 */
package is.leap.android.creator.ui.scanner;

public interface ScannerView {
    void onPreviewLoading();

    void onPreviewReady(String previewConfig);

    void onScanError(String message);
}
