/*
 * Receives what web content reports: actions to perform, named events with values, and text
 * messages.
 */
package is.leap.android.aui.overlay.assist.listener;

import is.leap.android.core.data.model.WebContentAction;

public interface WebContentListener {
    void performAction(WebContentAction assistAction);
    void dispatchEvent(String eventName, Object value);
    void notifyMessage(String message);
}
