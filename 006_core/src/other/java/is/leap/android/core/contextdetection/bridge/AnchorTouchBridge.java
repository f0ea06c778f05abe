/*
 * Relays anchor touches from page JavaScript to a Java callback. setListener stores the callback
 * and clickable flag, onAnchorTouched forwards the touched index with that flag, and clearListener
 * detaches it.
 */
package is.leap.android.core.contextdetection.bridge;

import android.webkit.JavascriptInterface;

public class AnchorTouchBridge {

    private volatile TouchCallback callback;
    private volatile boolean clickable;

    public void setListener(TouchCallback callback, boolean clickable) {
        this.callback = callback;
        this.clickable = clickable;
    }

    @JavascriptInterface
    public void onAnchorTouched(int index) {
        // Read the volatile field once so that a concurrent clearListener cannot null it between
        // the check and the call.
        TouchCallback current = callback;
        if (current != null) {
            current.onTouched(index, clickable);
        }
    }

    public void clearListener() {
        if (callback != null) {
            this.callback = null;
        }
    }

    public interface TouchCallback {
        void onTouched(int index, boolean clickable);
    }
}
