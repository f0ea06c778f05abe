/*
 * Notified when a discovery leads to a selected flow or is dismissed.
 */
package is.leap.android.aui.ui.discovery.callback;

import is.leap.android.core.data.model.WebContentAction;

public interface DiscoveryCallback {
    void selectFlow(int selectedFlow, WebContentAction action);
    void onDismiss();
}
