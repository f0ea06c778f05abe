/*
 * Drives one assist at a time against an anchor view. showAssist builds the assist through
 * AssistFactory and wires its listeners, and attachView or attachToView record the anchor weakly
 * and ask the position tracker to publish its rectangle. The bound callbacks then decide whether
 * to show the assist in place, scroll the anchor into view, or hide the assist and point an arrow
 * toward the anchor. Each bound callback posts its work to the main-thread executor, so view
 * changes happen there. The current assist, the arrow, the last bounds and the scrolling and
 * paused flags are shared across these callbacks and are reset through clearState and
 * resetScrolling. Web anchors go to WebAssistHelper instead of the native ViewPositionTracker.
 */
package is.leap.android.aui.presentation.assist;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.detector.JSMaker;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;

import is.leap.android.aui.DebugLog;
import is.leap.android.aui.presentation.assist.callback.AssistCallback;
import is.leap.android.aui.presentation.assist.callback.AssistDetector;
import is.leap.android.aui.presentation.assist.callback.AssistListener;
import is.leap.android.aui.assist.layout.popup.AssistViewBase;
import is.leap.android.aui.assist.layout.popup.BaseDialogOverlay;
import is.leap.android.aui.presentation.listener.AssistCallbackHelper;
import is.leap.android.aui.presentation.listener.AssistHost;
import is.leap.android.aui.presentation.listener.NavigationListener;
import is.leap.android.aui.ui.assist.view.ArrowView;
import is.leap.android.aui.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

public class AssistPresenter implements AssistListener, ScrollHelper.BoundsCheckListener, ArrowView.ArrowListener,
        AssistViewBase.BoundsListener {

    final AppExecutors executors;
    final ViewPositionTracker positioner;
    final AssistHost host;
    private final AssistDetector detector;
    private final ViewSource viewSource;
    private final NavigationListener navigationListener;
    private final AssistCallback eventListener;
    private final AssistCallbackHelper frameListener;
    private ArrowView arrowView;
    final WebAssistHelper webHelper;
    /**
     * Set by showAssist. It is null when the type creates no view and after destroyAssist.
     */
    private AssistViewBase assist;
    AssistInfo assistInfo;
    /**
     * Held weakly so that this presenter does not keep the anchor view from being garbage
     * collected.
     */
    private WeakReference<View> anchorRef;
    /**
     * Holds the rectangle where the assist was last placed, or where the anchor was last reported
     * out of bounds. onInBounds skips work when the same rectangle arrives again with no arrow up,
     * and onOutBoundsCheck reuses it.
     */
    private Rect lastBounds;
    private IconSetting iconSetting;
    /**
     * Passed to the arrow each time it is shown. pause and resume toggle it.
     */
    private boolean paused = false;
    /**
     * Guards against repeated scroll attempts. Once set by markScrolling, it stays set until
     * resetScrolling clears it.
     */
    private boolean scrolling;
    /**
     * Pending delayed re-track from onBoundChanged. It is cancelled through the executors before a
     * new one is posted, and again in clearState.
     */
    Runnable delayedTask;

    AssistPresenter(AppExecutors executors, AssistDetector detector, NavigationListener navigationListener,
                    AssistCallback eventListener, AssistCallbackHelper frameListener, AssistHost host, ViewSource viewSource) {
        this.detector = detector;
        this.executors = executors;
        this.positioner = new ViewPositionTracker(executors, this, host);
        this.navigationListener = navigationListener;
        this.eventListener = eventListener;
        this.frameListener = frameListener;
        this.host = host;
        this.webHelper = new WebAssistHelper(executors, detector, this, host);
        this.viewSource = viewSource;
    }

    private boolean isLeftAligned() {
        return iconSetting != null && iconSetting.leftAlign;
    }

    /**
     * A CLICK assist shows nothing. The anchor is clicked programmatically and the detector is
     * notified, and attachView then skips publishing bounds.
     */
    private boolean performClickAssist(View anchor) {
        if (assistInfo == null) {
            return false;
        }
        if ("CLICK".equals(assistInfo.type)) {
            anchor.performClick();
            detector.onAnchorClicked();
            return true;
        }

        return false;
    }

    /**
     * Builds a script from the assist's identifier and type and runs it in the given WebView under
     * a type-specific callback tag. Nothing runs when no script is produced.
     */
    private void focusWebView(WebView webView) {
        if (assistInfo == null || webView == null) return;
        String script = WebAssistHelper.buildScript(assistInfo.identifier, assistInfo.type);
        if (script == null || script.isEmpty()) return;
        String tag = WebAssistHelper.getCallbackTag(assistInfo.type);
        webHelper.evaluateScript(webView, script, tag);
    }

    /**
     * Scrolling and the bounds listener apply only when an assist exists and its isTypeAllowed
     * returns true.
     */
    private boolean hasAssist() {
        return assist != null && assist.isTypeAllowed();
    }

    private void focusWebElement() {
        WebView webView = host.getWebView();
        if (assistInfo != null && webView != null) {
            String script = JSMaker.getScript(assistInfo.identifier, "javascript:focus");
            webHelper.runScript(webView, script, "javascript:focus");
        }
    }

    final View getAnchorView() {
        return ViewUtils.getView(anchorRef);
    }

    private boolean scrollWithinBounds(Activity activity, Rect rect, int offset) {
        return ScrollHelper.scrollTo(activity, rect, viewSource.getPrimaryView(), viewSource.getSecondaryView(), this, offset);
    }

    private void markScrolling() {
        scrolling = true;
    }

    /**
     * Example: a setting with iconBottomMargin 24 gives 24 dp in pixels, no setting gives 40 dp,
     * and no activity gives a raw 40 with no dp conversion.
     */
    private int getBottomMargin(Activity activity) {
        if (activity == null) return 40;
        return iconSetting == null ? ViewUtils.dpToPx(activity, 40.0F)
                : ViewUtils.dpToPx(activity, iconSetting.iconBottomMargin);
    }

    /**
     * Focuses only when the assist requests autoFocus. Web assists run a focus script, and native
     * ones focus the first EditText found depth-first under the anchor.
     */
    private void autoFocusView(View anchor) {
        AssistInfo info = assistInfo;
        if (info == null) return;
        if (info.isWeb) {
            if (info.autoFocus) {
                focusWebElement();
            }
        } else {
            if (info.autoFocus) {
                ViewFocusUtil.focusEditText(anchor);
            }
        }
    }

    private void resetAssist() {
        removeArrow();
        destroyAssist();
    }

    private void hideAssist() {
        if (assist != null) assist.hide();
    }


    /**
     * Deactivates the assist and calls prepareView before dropping the reference, so later null
     * checks treat the presenter as having no assist.
     */
    private void destroyAssist() {
        if (assist != null) {
            assist.setActive(false);
            assist.prepareView();
            assist = null;
        }
    }

    private void hideArrow() {
        if (arrowView != null) arrowView.hide();
    }

    /**
     * Tries to scroll the rectangle into view, using offset -2 while the keyboard is open and -1
     * otherwise. If the scroll succeeds, the anchor gets autofocus. If it fails, the keyboard is
     * hidden when bound is 1 or the keyboard is open.
     */
    private void handleBoundChange(int bound, Rect rect) {
        Activity activity = host.getActivity();
        int offset;
        if (ViewUtils.isKeyboardOpen(activity)) {
            offset = -2;
        } else {
            offset = -1;
        }
        if (ScrollHelper.scrollTo(activity, rect, viewSource.getPrimaryView(), viewSource.getSecondaryView(), this, offset)) {
            autoFocusView(getAnchorView());
            return;
        }
        if (bound == 1 || ViewUtils.isKeyboardOpen(activity)) {
            ViewUtils.hideKeyboard(activity);
        }
    }

    /**
     * Recomputes the arrow bounds and moves the arrow there on the main thread.
     */
    private void showArrowAtBounds() {
        if (arrowView == null) return;
        final Activity activity = host.getActivity();
        // Bounds are computed on the calling thread and only the move is posted. The posted task
        // uses the captured arrow, so a later removeArrow that nulls the field does not affect it.
        final Rect rect = arrowView.computeBounds(activity, host.getRootView(), getBottomMargin(activity));
        if (rect == null) return;
        final ArrowView arrow = arrowView;
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                arrow.moveTo(rect);
            }
        });
    }


    /**
     * Replaces assistInfo and iconSetting before building, so both are updated even when the
     * factory returns null and the method returns early.
     */
    void showAssist(AssistInfo info, final Map<String, String> option, IconSetting setting, final String label, Set<String> urls, boolean anchorClickable) {
        this.iconSetting = setting;
        View rootView = host.getRootView();

        assistInfo = info;

        // The assist is always built with the root view as its anchor argument. The real anchor is
        // recorded later through attachView or attachToView.
        assist = AssistFactory.createAssist(host.getActivity(), info.type, info.accessibilityText, rootView);
        if (assist == null) return;
        // A new arrow is created for each built assist, aligned by the icon setting's leftAlign.
        arrowView = new ArrowView(rootView, isLeftAligned(), this);
        if (setting != null) assist.setIconSetting(setting);
        assist.setExecutors(executors);
        assist.setAnchorClickable(anchorClickable);
        assist.applyInfo(info);
        assist.setLabel(label);
        String url = AssistInfo.getHtmlUrl(info.htmlUrl);
        assist.onEvent(url, option);
        assist.setNavigationListener(navigationListener);
        assist.setEventListener(eventListener);
        assist.setFrameListener(frameListener);

        if (hasAssist()) {
            assist.setBoundsListener(this);
        }

        // isWebAssist has already checked that the assist is a BaseDialogOverlay, so the cast
        // holds.
        if (isWebAssist() && urls != null) {
            ((BaseDialogOverlay) assist).setUrls(urls);
        }
    }

    /**
     * Records the anchor and then either performs the CLICK assist or has the tracker publish the
     * anchor's rectangle relative to the root view.
     */
    void attachView(View view) {
        anchorRef = new WeakReference<>(view);
        if (performClickAssist(view)) return;
        View parent = host.getRootView();
        positioner.publishRect(parent, view);
    }

    void focusHost() {
        focusWebView(host.getWebView());
    }


    @Override
    public void onBoundChanged(final Rect rect) {
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                View anchor = getAnchorView();
                final View parent = host.getRootView();
                // Web anchors are tracked by the web helper and get no delayed re-track.
                if (assistInfo != null && assistInfo.isWeb) {
                    webHelper.startTracking(parent, anchor, rect);
                    return;
                }

                positioner.startTracking(parent, anchor, rect);

                // tracks the anchor again with freshly measured bounds after a delay
                executors.stopMainRunnable(new Runnable[]{delayedTask});
                delayedTask = new Runnable() {
                    @Override
                    public void run() {
                        View anchor = getAnchorView();
                        View parent;
                        if ((parent = host.getRootView()) == null) return;
                        Rect freshBounds = BoundsUtil.getRelativeBounds(parent, anchor);
                        positioner.startTracking(parent, anchor, freshBounds);
                    }
                };
                // 1200 ms later, the task re-measures the anchor relative to the root view and
                // tracks again with those bounds. It exits if the root view is gone by then.
                executors.mainThread().postDelayed(delayedTask, 1200);
            }
        });
    }

    @Override
    public void onInBounds(final Rect bounds) {
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                DebugLog.log("Bound :: onInBound");
                // An existing arrow means the anchor was last reported out of bounds. The arrow is
                // removed, and the early return applies only when the bounds are unchanged and no
                // arrow was up, so an anchor coming back into view is shown again even at the same
                // rectangle.
                boolean wasOut = arrowView != null;
                removeArrow();
                if (bounds.equals(lastBounds) && !wasOut) return;

                if (assist == null) return;

                // positionAround receives the previous bounds before lastBounds is overwritten.
                // After clearState, lastBounds is null, so equals never matches and the assist is
                // always repositioned.
                assist.positionAround(lastBounds, bounds);
                assist.show();
                lastBounds = bounds;

                Activity activity = host.getActivity();
                // With the keyboard open, the presenter scrolls once using offset -2. The
                // scrolling flag then blocks further scrolls until resetScrolling.
                if (ViewUtils.isKeyboardOpen(activity)) {
                    if (hasAssist()) {
                        if (scrolling) return;
                        scrollWithinBounds(activity, bounds, -2);
                        markScrolling();
                    }
                }
            }
        });

    }

    @Override
    public void onOutBounds(final int bound, final int inLine, final Rect rect) {
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                DebugLog.log("Bound :: onOutBound");
                Activity activity = host.getActivity();
                boolean scrolled = false;
                // An inLine value of 1 selects offset -2, and any other value selects -1.
                // Autofocus runs whenever a scroll is attempted, successful or not.
                if (hasAssist() && !scrolling) {
                    int offset = -1;
                    if (1 == inLine) {
                        offset = -2;
                    }
                    scrolled = scrollWithinBounds(activity, rect, offset);
                    markScrolling();

                    View anchor = getAnchorView();
                    autoFocusView(anchor);
                }

                // After a successful scroll the assist stays as it is and no arrow is shown.
                // Otherwise the assist is hidden, the rectangle is recorded, and an arrow points
                // toward the anchor.
                if (scrolled) return;
                hideAssist();

                lastBounds = rect;

                final View rootView = host.getRootView();
                // The arrow is recreated here because removeArrow nulls the field.
                if (arrowView == null) {
                    arrowView = new ArrowView(rootView, isLeftAligned(), AssistPresenter.this);
                }
                // The arrow is shown only when the view source provides a primary or secondary
                // view.
                if (isArrowNeeded()) {
                    final Rect bounds = AssistPresenter.this.arrowView.computeBounds(activity, rootView, getBottomMargin(activity));
                    AssistPresenter.this.arrowView.show(bounds, bound, inLine, paused);
                }
            }
        });

    }

    public boolean isArrowNeeded() {
        return viewSource.getSecondaryView() != null || viewSource.getPrimaryView() != null;
    }

    /**
     * Clears the scroll guard and then tears down tracking, the arrow, the assist and the pending
     * re-track.
     */
    public void resetScrolling() {
        scrolling = false;
        clearState();
    }

    /**
     * Clearing lastBounds makes the next onInBounds reposition and show the assist even when it
     * reports a rectangle seen before.
     */
    void clearState() {
        lastBounds = null;
        releaseResources();
        resetAssist();
        executors.stopMainRunnable(new Runnable[]{delayedTask});
    }

    void releaseResources() {
        webHelper.stopTracking();
        positioner.stopTracking();
    }

    void hideAll() {
        hideAssist();
        hideArrow();
    }

    void removeArrow() {
        if (arrowView != null) {
            DebugLog.log(" Arrow removed ");
            arrowView.hide();
            arrowView.detach();
            arrowView = null;
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    /**
     * Cancels pending work and deactivates the assist but keeps the reference, unlike
     * destroyAssist, so show and positioning calls still reach it.
     */
    public void refreshAssist() {
        if (assist == null) return;
        assist.cancelPending();
        assist.setActive(false);
    }

    boolean isAssistShowing() {
        return assist != null && assist.isAnchorBased();
    }

    public void updateAssistPosition() {
        if (assist == null) return;
        assist.show();
    }

    /**
     * Re-runs the scroll-or-hide-keyboard decision on the rectangle recorded by the last in- or
     * out-of-bounds callback.
     */
    @Override
    public void onOutBoundsCheck(int bound) {
        handleBoundChange(bound, lastBounds);
    }

    public void attachToView(View view) {
        anchorRef = new WeakReference<>(view);
        View parent = host.getRootView();
        positioner.publishRect(parent, view);
    }

    public boolean isWebAssist() {
        return assist != null && assist instanceof BaseDialogOverlay;
    }

    public ViewGroup getScrollContainer() {
        if (isWebAssist()) {
            return ((BaseDialogOverlay) assist).getDecorViewGroup();
        }
        return null;
    }

    /**
     * scrollOnPause lets a caller scroll even after a scroll has already been made. An open
     * keyboard overrides the requested offset with -2, and autofocus runs whether or not a scroll
     * happened.
     */
    @Override
    public void onBoundsChanged(Rect rect, int offset, boolean scrollOnPause) {
        DebugLog.log("scrollTo: " + offset);
        if (hasAssist() && (!scrolling || scrollOnPause)) {
            Activity activity = host.getActivity();
            if (ViewUtils.isKeyboardOpen(activity)) {
                offset = -2;
            }
            scrollWithinBounds(activity, rect, offset);
            markScrolling();
        }
        autoFocusView(getAnchorView());
    }

    /**
     * Resizes the assist for the new page and then re-places the arrow, if one exists, for the new
     * layout.
     */
    public void onAssistPageChanged(int pos) {
        if (assist != null) assist.applyWidth(pos);
        showArrowAtBounds();
    }

    /**
     * Supplies the views used as scroll targets. When both return null, isArrowNeeded is false and
     * no arrow is drawn.
     */
    interface ViewSource {
        View getPrimaryView();

        View getSecondaryView();
    }
}
