/*
 * Finds which page is showing by running the shared LeapDetector matching over Page candidates,
 * then reports the result through its Listener. start stores the previous page id and passes the
 * pages to the base detector. While matching, isMoreContextIdentified drops pages whose prevId
 * rule does not fit. The detector's own callbacks forward either the detected page or, when none
 * matches, the WebView.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.FilteredView;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.Page;

import java.util.ArrayList;
import java.util.List;

public class PageDetector extends LeapDetector implements
        JSLoader.JSListener,
        LeapDetector.ContextDetectionListener {

    private final Listener listener;
    private int prevId;

    public PageDetector(Listener listener, AppExecutors appExecutors) {
        super(appExecutors);
        setContextDetectionListener(this);
        this.listener = listener;
    }

    public void start(
        FilteredView rootView,
        WebView webView,
        boolean hasValidWebViewInScreen,
        boolean hasWebIdentifiers,
        List<Page> pages,
        int prevId
    ) {
        // Stored before detection starts, so the page filter reads the caller's value. A null
        // pages list becomes an empty candidate list.
        this.prevId = prevId;
        List<LeapContext> leapContextList = new ArrayList<>();
        if (pages != null) {
            leapContextList.addAll(pages);
        }
        start(leapContextList, rootView, hasValidWebViewInScreen, hasWebIdentifiers, webView);
    }

    @Override
    boolean isMoreContextIdentified(LeapContext context) {
        Page page = (Page) context;
        return !isInvalidPage(page, prevId);
    }

    /**
     * A page with a prevId is valid only right after that page or while it is already current.
     * Example with prevId 3: page.prevId 3 is valid, page.prevId 5 with id 3 is valid, page.prevId
     * 5 with id 8 is invalid.
     */
    boolean isInvalidPage(Page page, int prevId) {
        if (page.prevId == null) return false;
        if (prevId != -1 && page.prevId == prevId) return false;
        return prevId != page.id;
    }

    @Override
    boolean shouldCheckTrigger() {
        return false;
    }

    @Override
    public void onWeightedContextDetected(LeapContext leapContext) {
        if (listener != null) listener.onPageDetected(rootView, hasValidWebViewInScreen, (Page) leapContext, null);
    }

    @Override
    public void onContextNotDetected() {
        // When no page matched, the WebView is passed instead of null.
        if (listener != null) listener.onPageDetected(rootView, hasValidWebViewInScreen, null, getWebView());
    }

    public interface Listener {
        void onPageDetected(FilteredView rootView, boolean hasValidWebViewInScreen, Page page, WebView webView);
    }
}
