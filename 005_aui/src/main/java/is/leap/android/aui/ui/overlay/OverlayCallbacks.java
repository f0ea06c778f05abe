package is.leap.android.aui.ui.overlay;

/**
 * Receives overlay messages as JSON strings and a notice when it closes.
 */
public interface OverlayCallbacks {
    void onEvent(String jsonStringMessage);
    void onClosed();
}
