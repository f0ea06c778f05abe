/*
 * Coordinates one assist guide on screen: a presenter built for the assist type, a tracker that
 * follows the anchor view (or a web manager for web anchors), and an arrow shown when the anchor
 * leaves the visible area. bindAssist must run before attachView, since attachView reads
 * assistInfo. Tracker callbacks (onViewportChanged, onAnchorChanged, onAnchorOutOfView) are
 * reposted to the main thread. They share lastBound, so each reposition knows the previous anchor
 * rectangle. restart and clearState stop tracking and drop the arrow and presenter so the
 * controller can be bound again.
 */
package is.leap.android.aui.flow.assist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.aui.AuiCore;
import is.leap.android.aui.AuiLogger;
import is.leap.android.aui.overlay.assist.listener.CompletionListener;
import is.leap.android.aui.overlay.assist.listener.RectListener;
import is.leap.android.aui.overlay.assist.listener.WebContentListener;
import is.leap.android.aui.ui.assist.presenter.AssistPresenter;
import is.leap.android.aui.ui.overlay.OverlayActions;
import is.leap.android.aui.ui.overlay.OverlayHost;
import is.leap.android.aui.ui.overlay.OverlayViews;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.ArrowController;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.detector.JSMaker;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AssistController implements RectListener, ArrowGuard.Listener,
        ArrowController.DirectionListener {

    private final CompletionListener stateHandler;
    private final AnchorTracker anchorTracker;
    private final OverlayViews environment;
    private final WebGuideManager webManager;
    private final OverlayActions presenterListener;
    private final WebContentListener contentListener;
    private final OverlayHost iconHost;
    private AssistPresenter currentGuide;
    private Rect lastBound;
    private IconSetting iconSetting;
    private ArrowController arrowView;
    private AssistInfo assistInfo;
    /**
     * Views are held weakly and read back through ViewUtils.getView, so the controller does not
     * keep an app's views alive.
     */
    private WeakReference<View> appBarRef, attachedRef, scrollViewRef;
    /**
     * arrowHidden gates arrowView.show() in onAnchorOutOfView; the ArrowGuard callbacks below toggle
     * it. boundsHandled limits ArrowGuard in onViewportChanged to once until restart().
     */
    private boolean arrowHidden = false, boundsHandled;

    /**
     * Passes itself as the listener to both trackers, so their bound updates come back through the
     * RectListener methods below.
     */
    AssistController(AppExecutors executors,
                     CompletionListener stateHandler,
                     OverlayActions presenterListener,
                     WebContentListener contentListener,
                     OverlayHost iconHost,
                     OverlayViews env) {

        this.stateHandler = stateHandler;
        this.executors = executors;
        this.anchorTracker = new AnchorTracker(executors, this, env);
        this.presenterListener = presenterListener;
        this.contentListener = contentListener;
        this.iconHost = iconHost;
        this.environment = env;
        this.webManager = new WebGuideManager(executors, stateHandler, this, env);
    }

    /**
     * Shared with AnchorTracker and WebGuideManager, and used to post every tracker callback to
     * the main thread.
     */
    private AppExecutors executors;

    private boolean isLeftAligned() {
        return iconSetting != null && iconSetting.leftAlign;
    }

    /**
     * For a CLICK assist the anchor is clicked and the step reported finished at once, so
     * attachView skips the detach listener and tracking. assistInfo must already be set by
     * bindAssist.
     */
    private boolean clickIfClickType(View targetView) {
        if ("CLICK".equals(assistInfo.type)) {
            targetView.performClick();
            stateHandler.onFinished();
            return true;
        }
        return false;
    }

    /**
     * The script comes from the element identifier and assist type, and the action from the type
     * alone.
     */
    private void showWebTip(WebView webView) {
        AssistInfo info = assistInfo;
        String script = WebGuideManager.resolveScript(
                info.identifier, info.type);

        // Without a script no tip is shown.
        if (script == null || script.isEmpty()) return;

        info = assistInfo;
        String action = WebGuideManager.resolveAction(
                info.type);

        webManager.showTip(webView, script, action);
    }

    /**
     * Only an interactive presenter triggers the one-time ArrowGuard check in onViewportChanged.
     */
    private boolean hasActiveGuide() {
        return currentGuide != null
                && currentGuide.isInteractive();
    }

    /**
     * Builds a focus script for the assist's web element and runs it in the environment's WebView.
     */
    private void focusWebElement() {
        WebView webView = environment.getWebView();

        String js = JSMaker.getScript(
                assistInfo.identifier, "javascript:focus");

        webManager.evaluate(webView, js, "javascript:focus");
    }

    private View getAppBarView() {
        return ViewUtils.getView(appBarRef);
    }

    private View getAttachedView() {
        return ViewUtils.getView(attachedRef);
    }

    private View getScrollView() {
        return ViewUtils.getView(scrollViewRef);
    }

    /**
     * Arrow goes first, then the presenter is dismissed and dropped.
     */
    private void resetState() {
        removeArrow();
        dismissGuide();
    }

    /**
     * Only hides; currentGuide is kept so onAnchorChanged can reposition and reanimate it when the
     * anchor returns.
     */
    private void pauseGuide() {
        if (currentGuide != null)
            currentGuide.hide();
    }

    /**
     * Unlike pauseGuide and hideGuide, this clears currentGuide, so later callbacks that check it
     * do nothing until bindAssist runs again.
     */
    private void dismissGuide() {
        if (currentGuide != null) {
            currentGuide.dismiss(false);
            currentGuide.resetView();
            currentGuide = null;
        }
    }

    private void hideArrowView() {
        if (arrowView != null) arrowView.hide();
    }

    /**
     * On detach the presenter's view is reset, but currentGuide is kept. The reset runs after the
     * window's detach pass, which fails when a view leaves the window's children during it.
     */
    private final View.OnAttachStateChangeListener detachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {

        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            executors.mainThread().post(new Runnable() {
                @Override
                public void run() {
                    if (currentGuide != null)
                        currentGuide.resetView();
                }
            });
        }
    };

    /**
     * If ArrowGuard handles the out-of-view anchor, nothing else happens. Otherwise the keyboard
     * is hidden when direction is 1 (in dispatchBound, the case where the keyboard leaves too
     * little room) or when it is showing.
     */
    private void handleOutside(final int direction, final Rect bounds, final View scrollView) {
        if (ArrowGuard.handle(environment.getActivity(), bounds, scrollView, getAppBarView(), this))
            return;

        final Activity activity = environment.getActivity();
        if (direction == 1 || ViewUtils.isKeyboardVisible(activity)) {
            ViewUtils.hideKeyboard(activity);
        }
    }

    /**
     * The settings, assist info and view refs are stored before the presenter is built, so they
     * stay set even if no presenter exists for the type.
     */
    void bindAssist(AssistInfo info, Map<String, String> contentFileUriMap,
                    IconSetting settings, final View scrollView, View appBarView, String audioLocale) {

        iconSetting = settings;
        scrollViewRef = new WeakReference<>(scrollView);
        final View container = environment.getOverlayView();
        assistInfo = info;
        appBarRef = new WeakReference<>(appBarView);

        currentGuide = GuideViewFactory.createByType(
                environment.getActivity(), info.type, container
        );
        // With no presenter, no arrow is created here; later calls that check currentGuide skip
        // their work.
        if (currentGuide == null) return;

        // Because an arrow exists right after binding, the first onAnchorChanged sees wasOut as
        // true and always positions the presenter.
        arrowView = new ArrowController(container, isLeftAligned(), this);

        if (iconSetting != null) currentGuide.setIconSetting(settings);

        currentGuide.setExecutors(executors);

        currentGuide.bind(info);

        currentGuide.setTag(audioLocale);

        final String htmlUrl = info.getHtmlUrl();
        currentGuide.loadContent(htmlUrl, contentFileUriMap);

        currentGuide.setPresenterListener(presenterListener);
        currentGuide.setContentListener(contentListener);
        currentGuide.setIconHost(iconHost);
    }

    /**
     * The anchor ref is stored before the CLICK check, so clearState can still remove the detach
     * listener. The listener is added only when the view is not already detached.
     */
    void attachView(View view, boolean detached) {
        attachedRef = new WeakReference<>(view);

        if (clickIfClickType(view)) return;

        if (!detached) view.addOnAttachStateChangeListener(detachListener);

        View container = environment.getOverlayView();

        anchorTracker.updateAnchor(container, view);
    }

    void showWebAssist() {
        showWebTip(environment.getWebView());
    }

    /**
     * Posted so tracking starts on the main thread even if the bounds arrive from elsewhere.
     */
    @Override
    public void onViewportChanged(final Rect bounds) {
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                final View anchor = getAttachedView();

                // boundsHandled makes this run once per binding; only restart clears it.
                if (hasActiveGuide() && !boundsHandled) {
                    ArrowGuard.handle(environment.getActivity(), bounds, getScrollView(), getAppBarView(), AssistController.this);
                    boundsHandled = true;
                }

                final View container = environment.getOverlayView();

                // Web anchors are tracked by webManager only, with focus by script. The return
                // keeps anchorTracker from also tracking them.
                if (assistInfo.isWeb) {
                    webManager.startTracking(container, anchor, bounds);
                    if (assistInfo.autoFocus) {
                        focusWebElement();
                    }
                    return;
                }

                // Native anchors get focus on the first EditText found inside them before tracking
                // starts.
                if (assistInfo.autoFocus) {
                    FocusHelper.focusFirstEditText(anchor);
                }

                anchorTracker.startTracking(container, anchor, bounds);
            }
        });
    }

    @Override
    public void onAnchorChanged(final Rect bounds) {
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                AuiLogger.log(" onInBound :: Arrow ");
                // The arrow is removed even when the bounds are unchanged. Equal bounds then skip
                // repositioning and animation, unless the anchor comes back from out of view.
                boolean wasOut = arrowView != null;
                removeArrow();

                // Equal bounds with no arrow mean nothing moved, so the presenter is not
                // repositioned or reanimated.
                if (bounds.equals(lastBound) && !wasOut) return;
                if (currentGuide == null) return;

                // Gets the previous rectangle, null on the first call after binding or clearState,
                // and the new one. lastBound is updated only after the animation starts.
                currentGuide.position(lastBound, bounds);

                currentGuide.startAnimation();
                lastBound = bounds;
            }
        });
    }

    /**
     * relativePosition is 2 or 3, and direction is 1 or 2, both from dispatchBound.
     */
    @Override
    public void onAnchorOutOfView(final int relativePosition,
                              final int direction,
                              final Rect bounds) {
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                AuiLogger.log(" onOutBound :: Arrow Action");

                // The presenter is hidden but kept, ready for onAnchorChanged to show it again.
                pauseGuide();
                // Stores the out-of-view rectangle. The next onAnchorChanged repositions from it,
                // and onDirectionChanged passes it to ArrowGuard.
                lastBound = bounds;

                final Activity activity = environment.getActivity();
                final Context context = AuiCore.getInstance().getContext();
                final View overlayView = environment.getOverlayView();

                // removeArrow nulls the arrow, so it is rebuilt here on the first out-of-view call
                // after the anchor came back.
                if (arrowView == null) {
                    arrowView = new ArrowController(overlayView, isLeftAligned(), AssistController.this);
                }

                final int inset = ViewUtils.getBottomInset(activity);
                final boolean keyboardVisible = ViewUtils.isKeyboardVisible(activity);
                Rect r = ViewUtils.getBoundsWithNavigation(
                        activity, keyboardVisible, overlayView);

                int width = r.width();
                // Height excludes the bottom inset, so the arrow sits above it.
                int height = r.height() - inset;

                // The icon's bottom margin is used when settings exist, else 40; either value is
                // converted to pixels.
                int parentBottomMargin = iconSetting != null
                        ? ViewUtils.toPixelsInt(context, iconSetting.iconBottomMargin)
                        : ViewUtils.toPixelsInt(context, 40);

                Rect arrowRect = ViewRectUtil.getArrowBounds(
                        width, height, parentBottomMargin);

                // Hidden while rotation, direction and position change, then shown again only if
                // no scroll is in progress.
                arrowView.hide();

                arrowView.updateArrowRotation(relativePosition);
                arrowView.setDirection(direction);
                arrowView.updatePosition(arrowRect);

                if (!arrowHidden) arrowView.show();

                AuiLogger.log(" onInBound :: Arrow Show ");
            }
        });
    }

    /**
     * boundsHandled is reset so the next viewport change may run ArrowGuard again.
     */
    public void restart() {
        boundsHandled = false;
        clearState();
    }

    /**
     * Clearing lastBound makes the next onAnchorChanged treat its bounds as new.
     */
    void clearState() {
        lastBound = null;
        releaseViews();
        resetState();
    }

    /**
     * Both trackers are stopped whatever the assist kind. The detach listener is removed only if
     * the anchor is still reachable through its weak ref.
     */
    void releaseViews() {
        webManager.stopTracking();
        anchorTracker.stopTracking();
        final View v = getAttachedView();
        if (v == null) return;

        v.removeOnAttachStateChangeListener(detachListener);
    }

    /**
     * Hides presenter and arrow but keeps both, unlike removeArrow and dismissGuide.
     */
    void suspendAll() {
        pauseGuide();
        hideArrowView();
    }

    /**
     * Hide, detach and null, so the next onAnchorOutOfView builds a fresh arrow and
     * onAnchorChanged sees no arrow.
     */
    void removeArrow() {
        if (arrowView == null) return;

        AuiLogger.log(" Arrow removed ");

        arrowView.hide();
        arrowView.detach();
        arrowView = null;
    }

    @Override
    public void onScrollStarted() {
        arrowHidden = true;
    }

    @Override
    public void onScrollSettled() {
        arrowHidden = false;
    }

    /**
     * Dismisses without clearing currentGuide, so refreshGuide and hasGuide still see the
     * presenter.
     */
    public void hideGuide() {
        if (currentGuide == null) return;

        currentGuide.cancelHide();
        currentGuide.dismiss(false);
    }

    boolean hasGuide() {
        return currentGuide != null && currentGuide.isFloating();
    }

    public void refreshGuide() {
        if (currentGuide == null) return;
        currentGuide.startAnimation();
    }

    @Override
    public void onDirectionChanged(int direction) {
        // lastBound may be null if no onAnchorOutOfView has run yet.
        handleOutside(direction, lastBound, getScrollView());
    }
}
