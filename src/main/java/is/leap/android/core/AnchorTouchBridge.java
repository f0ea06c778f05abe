package is.leap.android.core;

import android.webkit.JavascriptInterface;

/**
 * Single shared bridge between WebView JavaScript and the current anchor listener.
 */
public class AnchorTouchBridge {
    public static final AnchorTouchBridge INSTANCE = new AnchorTouchBridge();
    public AnchorListener listener;
    public boolean touchEnabled;

    public static AnchorTouchBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Listener and touch flag are set together, so each touch reports the flag given with the
     * current listener.
     */
    public synchronized void setListener(AnchorListener listener, boolean touchEnabled) {
        this.listener = listener;
        this.touchEnabled = touchEnabled;
    }

    /**
     * Called from page JavaScript, typically on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    public void onAnchorTouched(int contextId) {
        // Reads both fields once under the lock, so a concurrent clearListener cannot null it
        // between the check and the call, and the flag matches the listener.
        AnchorListener current;
        boolean enabled;
        synchronized (this) {
            current = listener;
            enabled = touchEnabled;
        }
        if (current != null) {
            current.onTouched(contextId, enabled);
        }
    }

    public synchronized void clearListener() {
        if (listener != null) {
            listener = null;
        }
    }

    public interface AnchorListener {
        void onTouched(int contextId, boolean touchEnabled);
    }
}
