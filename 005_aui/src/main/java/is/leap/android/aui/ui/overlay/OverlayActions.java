package is.leap.android.aui.ui.overlay;

/**
 * Overlay visibility operations; handleEvent takes a message as a JSON string.
 */
public interface OverlayActions {
    void hideOverlay();
    void showOverlay();
    void resetOverlay();

    void clearOverlay();
    void handleEvent(String jsonStringMessage);
}
