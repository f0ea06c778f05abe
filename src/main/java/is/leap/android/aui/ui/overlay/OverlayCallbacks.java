package is.leap.android.aui.ui.overlay;

/**
 * Receives the locale code chosen in the overlay and a notice when it closes.
 */
public interface OverlayCallbacks {
    void onLanguageSelected(String localeCode);
    void onClosed();
}
