/*
 * Searches a list of flows from the last one backwards for a page that fits the current screen.
 * Each step runs the base detection over that flow's web or native pages with flow handling off,
 * so the heaviest page wins. A miss moves one flow back, and running past the first flow reports a
 * null page. After a page is found, the index is announced if the search had to step back.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.ViewNode;

import java.util.ArrayList;
import java.util.List;

public class SequentialDetector extends BaseDetector implements JSLoader.JSListener, BaseDetector.ContextCallback {
    private final SequenceListener listener;
    private List<Flow> sequence;
    private int currentIndex;
    private int lastIndex;
    private int excludedId;

    public SequentialDetector(SequenceListener listener, AppExecutors executors) {
        super(executors);
        setCallback(this);
        this.listener = listener;
    }

    private void showCurrent(ViewNode root, WebView wv, boolean webMode) {
        if (sequence == null || sequence.isEmpty()) {
            return;
        }

        Flow current = sequence.get(currentIndex);
        List<Page> list = (webMode) ? current.webPages : current.pages;
        startDetection(new ArrayList<LeapContext>(list), root, webMode, wv);
    }

    /**
     * Reports only when the match came from an earlier flow than the one the search started from.
     */
    private void notifyIndex() {
        if (currentIndex != lastIndex && listener != null) {
            listener.onIndexChanged(currentIndex);
        }
    }

    // Steps back through the sequence; reports no match once it is exhausted.
    private void moveBack(ViewNode container, WebView wv, boolean webMode) {
        currentIndex--;
        if (currentIndex < 0) {
            if (listener == null) {
                return;
            }
            if (webMode) {
                listener.onContextFound(container, true, null, wv);
            } else {
                listener.onContextFound(container, false, null, null);
            }
            return;
        }

        showCurrent(container, wv, webMode);
    }

    /**
     * An empty flow list leaves both indices at -1, and showCurrent then returns without any
     * callback.
     */
    public void start(ViewNode parent, WebView wv, boolean webMode, List<Flow> flows, int skipId) {
        this.lastIndex = flows.size() - 1;
        this.sequence = flows;
        this.excludedId = skipId;
        this.currentIndex = lastIndex;

        showCurrent(parent, wv, webMode);
    }

    /**
     * Eligible when isEligibleFor is false: no prevId, a prevId equal to a skipId other than -1,
     * or an id equal to skipId. With skipId 5, a page with prevId 3 and id 7 is not eligible,
     * while one with id 5 is.
     */
    @Override
    boolean isEligible(LeapContext contextItem) {
        return !isEligibleFor((Page) contextItem, excludedId);
    }

    boolean isEligibleFor(Page pageItem, int excludedId) {
        if (pageItem.prevId == null) {
            return false;
        }

        if (excludedId != -1 && pageItem.prevId == excludedId) {
            return false;
        }

        return excludedId != pageItem.id;
    }

    @Override
    boolean usesFlow() {
        return false;
    }

    @Override
    public void onContextSelected(LeapContext contextSelected) {
        if (listener != null) {
            // The WebView is always passed as null here, even in web mode.
            listener.onContextFound(pageInfo, webMode, (Page) contextSelected, null);
        }
        notifyIndex();
    }

    @Override
    public void onNoneSelected() {
        moveBack(pageInfo, getWebView(), webMode);
    }

    public interface SequenceListener {
        void onContextFound(ViewNode rootNode, boolean webMode, Page pageSelected, WebView webView);

        void onIndexChanged(int idx);
    }
}
