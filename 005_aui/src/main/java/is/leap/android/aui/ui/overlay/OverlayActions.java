package is.leap.android.aui.ui.overlay;

/**
 * Overlay visibility operations; handleEvent takes the type of the assist that was hidden.
 */
public interface OverlayActions {
    void hideOverlay();
    void showOverlay();
    void resetOverlay();

    void clearOverlay();
    void handleEvent(String assistType);
}
