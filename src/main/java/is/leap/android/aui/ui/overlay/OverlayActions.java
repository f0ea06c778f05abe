package is.leap.android.aui.ui.overlay;

/**
 * Overlay visibility operations; onAssistHidden takes the type of the assist that was hidden.
 */
public interface OverlayActions {
    void onShowStarted();
    void onShown();
    void onHideStarted();

    void onHidden();
    void onAssistHidden(String assistType);
}
