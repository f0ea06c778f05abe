package is.leap.android.aui.ui.web;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge a page reaches as window.JinyAndroid. Each method forwards to the presenter's
 * WebContentCallbacks; calls arrive on the WebView's JavaBridge thread.
 */
public class LeapJavascriptInterface {
    private final WebContentCallbacks callbacks;

    public LeapJavascriptInterface(WebContentCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** The page's rendered size in dp; the presenter shows the assist once it knows it. */
    @JavascriptInterface
    public void forceSize(int width, int height) {
        callbacks.forceSize(width, height);
    }

    @JavascriptInterface
    public void updateSize(int width, int height) {
        callbacks.updateSize(width, height);
    }

    /**
     * The action is a JSON object string such as {"type":"action","body":{"close":true}}; a
     * missing or unparseable one is passed on as null.
     */
    @JavascriptInterface
    public void dispatchAction(String type, String json) {
        JSONObject data = null;
        if (json != null) {
            try {
                data = new JSONObject(json);
            } catch (JSONException ignored) {
            }
        }
        callbacks.dispatchAction(type, data);
    }

    @JavascriptInterface
    public String getUrl() {
        return callbacks.getUrl();
    }

    @JavascriptInterface
    public String getTitle() {
        return callbacks.getTitle();
    }

    /** The audio locale of the assist. */
    @JavascriptInterface
    public String getTag() {
        return callbacks.getTag();
    }

    @JavascriptInterface
    public String getLanguagesJson() {
        return callbacks.getLanguagesJson();
    }

    @JavascriptInterface
    public String getBgColor() {
        return callbacks.getBgColor();
    }

    @JavascriptInterface
    public boolean isDismissing() {
        return callbacks.isDismissing();
    }
}
