/*
 * Contract for a presenter that fetches a preview config and can be stopped.
 */
package is.leap.android.creator.ui.presenter;

public interface ScannerPresenter {
    void fetchPreviewConfig(String apiKey, String previewID, String appVersionName);
    void stop();
}
