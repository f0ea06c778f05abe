/*
 * Contract for fetching a scanned preview config and cancelling a queued fetch.
 */
package is.leap.android.creator.ui.scanner;

public interface ScannerPresenter {
    void fetchPreview(String apiKey, String previewID, String appVersionName);

    void cancelFetch();
}
