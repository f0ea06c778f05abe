/*
 * Shows assist HTML in a full-size AssistWebView wrapped in a FrameLayout handled by the
 * same-window assist base. setup builds both views at match-parent size, tags the container with
 * the assist id, hides it, attaches it and calls applyStyle with null. It then installs a touch
 * listener that passes each touch on to the container's siblings, so the screen underneath keeps
 * responding. There is no show animation and dismiss actions are ignored. resize sizes the web
 * view and turns on a hardware layer when the assist info asks for one.
 */
package is.leap.android.aui.assist.layout.popup;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.assist.ui.listener.AnimationEndListener;
import is.leap.android.aui.views.widget.AssistWebView;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;

public class WebViewOverlay extends SameWindowAssist {

    AssistWebView webView;

    FrameLayout container;


    public WebViewOverlay(final Activity activity, final View anchor, final String assistId) {
        super(activity, anchor);

        setup(activity, assistId);

        // Scrolling and zoom are turned off after setup, once the web view exists.
        webView.setScrollEnabled(false);
        webView.setZoomEnabled(false);
    }


    public void setup(Activity activity, String assistId) {
        container = new FrameLayout(activity);

        webView = new AssistWebView(activity);

        // One params object serves both views, so each is sized to match its parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        container.setLayoutParams(params);

        webView.setLayoutParams(params);

        container.addView(webView);

        ViewUtils.tagView(container, assistId);

        alignView(webView);

        refreshContainer();

        // The container is hidden before attach, so it goes into the layout invisible.
        setVisible(false);

        attach();

        applyStyle(null);

        forwardTouchesToSiblings();
    }



    public void forwardTouchesToSiblings() {

        // Forwards touches to the sibling views so the overlay does not block them
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ViewGroup parent = (ViewGroup) view.getParent();

                if (parent == null) return false;

                for (int i=0; i<parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);

                    // Skipping the container and the touched view stops either from dispatching to
                    // itself, which would run this listener again without end.
                    if (child == container || child == view) continue;

                    child.dispatchTouchEvent(event);
                }


                // Returning true marks the touch as handled once the siblings have received it.
                return true;
            }
        };

        container.setOnTouchListener(listener);
        // The web view gets the same listener, so touches on the HTML are forwarded too.
        webView.setTouchListener(listener);
    }


    @Override
    public void applyDismissAction(DismissAction dismissAction) {

    }

    @Override
    void resize(int width, int height) {

        // A hardware layer is set only when the assist info requests it; otherwise the layer type
        // is left unchanged.
        if (assistInfo != null && assistInfo.enableHardwareAcceleration) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        webView.setSize(width, height);
    }

    @Override
    public boolean isSwipeable() {
        return true;
    }

    @Override
    public void show(AnimationEndListener showListListener) {

    }

    @Override
    public View getContentView() {
        // Returns the container, which carries the assist tag and the touch listener, rather than
        // the web view inside it.
        return container;
    }
}
