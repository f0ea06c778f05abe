/*
 * Detects the current page on top of the shared detection flow. detectPage stores the page id to
 * exclude, which isCandidate reads while filtering. The detector listens to itself, so a single
 * selected page or a no-match both reach PageListener.onPageDetected.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.PageConfig;
import is.leap.android.core.ViewInfo;
import is.leap.android.core.data.model.LeapContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Page-specific detector.
 *
 * - isMultiMatch() returns false → the selected page is delivered as a single match
 * - isCandidate() filters pages against the excluded page id
 */
public class PageDetector extends ContextDetector2 implements ContextDetector2.DetectionListener {

    public interface PageListener {
        void onPageDetected(ViewInfo viewInfo, boolean isWeb, PageConfig pageConfig, WebView webView);
    }

    public final PageListener listener;
    public int excludedId;

    public PageDetector(PageListener pageDetectionListener, AppExecutors appExecutors) {
        super(appExecutors, "Page");
        setContextDetectionListener(this);
        this.listener = pageDetectionListener;
    }

    /**
     * A null pageConfigList becomes an empty list, so startDetection reports onNoMatch at once.
     * excludedId must be set before startDetection runs.
     */
    public void detectPage(ViewInfo viewInfo, WebView webView, boolean isWeb, boolean hasWebIdentifier, List<PageConfig> pageConfigList, int pageId) {
        this.excludedId = pageId;
        List<LeapContext> leapContextList = new ArrayList<>();
        if (pageConfigList != null) {
            leapContextList.addAll(pageConfigList);
        }
        startDetection(leapContextList, viewInfo, isWeb, hasWebIdentifier, webView);
    }

    @Override
    public boolean isCandidate(LeapContext leapContext) {
        return !isDifferentPage((PageConfig) leapContext, excludedId);
    }

    @Override
    public boolean isMultiMatch() {
        return false;
    }

    /**
     * A match hands on a null WebView, while onNoMatch passes the weakly held WebView, which may
     * already be gone.
     */
    @Override
    public void onContextMatched(LeapContext leapContext) {
        if (listener != null) {
            listener.onPageDetected(detectionParams, isWeb, (PageConfig) leapContext, null);
        }
    }

    @Override
    public void onNoMatch() {
        if (listener != null) {
            listener.onPageDetected(detectionParams, isWeb, null, getWebView());
        }
    }

    /**
     * With excludedPageId 5, a page with prevId 3 and id 7 returns true and is dropped; with id 5
     * or prevId 5 it returns false and stays a candidate. An excludedPageId of -1 skips the prevId
     * check.
     */
    public boolean isDifferentPage(PageConfig pageConfig, int excludedPageId) {
        Integer configPageId = pageConfig.prevId;
        if (configPageId == null) return false; // pages without a page id are always candidates

        if (excludedPageId != -1 && configPageId == excludedPageId) {
            return false;
        }
        return excludedPageId != pageConfig.id;
    }
}
