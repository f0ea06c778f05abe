/*
 * Exposes the overlay's root view, its WebView and the hosting Activity.
 */
package is.leap.android.aui.ui.overlay;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

public interface OverlayViews {
    View getOverlayView();

    WebView getWebView();
    Activity getActivity();

}
