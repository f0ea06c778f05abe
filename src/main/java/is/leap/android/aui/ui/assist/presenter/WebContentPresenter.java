/*
 * Shows web content in a web view for an assist presenter. attachWebView must run before
 * loadContent, applyStyle, the resize calls or cancelHide, because they all use the view it
 * stores. Size requests from the page are posted to the main thread, converted to pixels, capped
 * at the display size and passed to the subclass through applySize. A dispatched action marks the
 * presenter as action-pending and posts an ActionRunnable, so the presenter is hidden before the
 * action is handled.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;

import is.leap.android.aui.ui.web.LeapJavascriptInterface;
import is.leap.android.aui.f.m.LeapWebView;
import is.leap.android.aui.ui.web.WebContentCallbacks;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.Style;

import java.util.Map;

public abstract class WebContentPresenter extends AssistPresenter implements WebContentCallbacks {
    private int width;
    private int height;
    private LeapWebView webView;
    private boolean actionPending;
    /**
     * Set on the first forceSize and never cleared in this class.
     */
    boolean sized;
    /**
     * Set by startAnimation and cleared by dismiss; forceSize reads it to run the animation again
     * once a size is known.
     */
    boolean animationStarted;

    WebContentPresenter(Activity activity) {
        super(activity);
    }

    // Converts the value to pixels, capped at the given maximum.
    private static int toPixelsCapped(Activity activity, int value, int max) {
        int pixels = ViewUtils.toPixelsInt(activity, value);
        // For example, a value that converts to 1200 pixels on a display 1080 pixels wide becomes
        // 1080.
        if (pixels > max) {
            pixels = max;
        }
        return pixels;
    }

    public boolean isActionPending() {
        return actionPending;
    }

    public void setActionPending(boolean pending) {
        this.actionPending = pending;
    }

    @Override
    public void startAnimation() {
        animationStarted = true;
    }

    /**
     * Clears animationStarted for any argument, so a later forceSize will not restart the animation.
     */
    @Override
    public void dismiss(boolean animate) {
        animationStarted = false;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    void attachWebView(LeapWebView leapWebView) {
        this.webView = leapWebView;
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        this.webView.addJavascriptInterface(new LeapJavascriptInterface(this), "JinyAndroid");
    }

    @Override
    public void loadContent(String htmlUrl, Map<String, String> contentFileUriMap) {
        webView.loadUrl(htmlUrl, contentFileUriMap);
    }

    /**
     * The Style argument is not read.
     */
    @Override
    public void applyStyle(Style style) {
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void forceSize(int width, int height) {
        // Posted to the main thread because Android views may only be changed there; width and
        // height are captured by the anonymous Runnable.
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                int cappedWidth = toPixelsCapped(activity, width, ViewUtils.getDisplayWidth(activity));
                int cappedHeight = toPixelsCapped(activity, height, ViewUtils.getDisplayHeight(activity));
                WebContentPresenter.this.width = cappedWidth;
                WebContentPresenter.this.height = cappedHeight;
                // Unlike updateSize, this always resizes, even when the size is unchanged, and it
                // marks the presenter as sized.
                sized = true;
                webView.resize(cappedWidth, cappedHeight);
                applySize(cappedWidth, cappedHeight);
                // If the animation started before any size arrived, startAnimation is called again
                // so it runs with the final size.
                if (animationStarted) {
                    startAnimation();
                }
            }
        });
    }

    abstract void applySize(int width, int height);

    @Override
    public void updateSize(int width, int height) {
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                int cappedWidth = toPixelsCapped(activity, width, ViewUtils.getDisplayWidth(activity));
                int cappedHeight = toPixelsCapped(activity, height, ViewUtils.getDisplayHeight(activity));
                // Returns early when the capped size equals the stored one. For example, two
                // updates of 300 by 200 in a row resize the view only once.
                if (WebContentPresenter.this.width == cappedWidth && WebContentPresenter.this.height == cappedHeight) {
                    return;
                }
                WebContentPresenter.this.width = cappedWidth;
                WebContentPresenter.this.height = cappedHeight;
                webView.resize(cappedWidth, cappedHeight);
                applySize(cappedWidth, cappedHeight);
            }
        });
    }

    @Override
    public void dispatchAction(String type, Object data) {
        // The flag is set before posting, so it is already true while the hide animation runs; the
        // type argument is not read.
        setActionPending(true);
        executors.mainThread().post(new ActionRunnable(this, data));
    }

    @Override
    public void cancelHide() {
        // Only pauses the web view; the presenter's visibility is not changed here.
        webView.onPause();
    }

    @Override
    public String getUrl() {
        // The page-facing getters in this class return null, or false for isDismissing, instead of
        // values taken from the content.
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getTag() {
        return super.getTag();
    }

    @Override
    public String getLanguagesJson() {
        return null;
    }

    @Override
    public String getBgColor() {
        return null;
    }

    @Override
    public boolean isDismissing() {
        return false;
    }
}
