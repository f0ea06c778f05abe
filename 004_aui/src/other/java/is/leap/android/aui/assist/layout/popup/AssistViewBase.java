/*
 * Base for popup-style assist views that sit over an activity's screen. A caller passes an
 * AssistInfo to applyInfo, which keeps it and then pushes the alignment (for anchor-based views
 * only), the style and the dismiss action into abstract hooks that subclasses implement. Later,
 * positionAround forwards the screen and anchor rectangles to layoutAround. Listeners, executors,
 * the label and icon settings come in through setters and are read by subclasses. Shared helpers
 * convert style values from dp to pixels, test whether a rectangle falls in a 70dp band at the top
 * or bottom, and drop a pending main-thread task.
 */
package is.leap.android.aui.assist.layout.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import is.leap.android.aui.f.i.i.AnimationEndListener;
import is.leap.android.aui.f.i.i.AssistCallback;
import is.leap.android.aui.f.k.AssistCallbackHelper;
import is.leap.android.aui.f.k.AssistListener;
import is.leap.android.aui.g.ViewUtils;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.ExtraProps;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Style;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class AssistViewBase {

    protected AssistInfo assistInfo;
    protected AppExecutors executors;
    protected boolean anchorClickable;
    protected BoundsListener boundsListener;

    public interface BoundsListener {
        void onBoundsChanged(Rect bounds, int screenState, boolean isAnchored);
    }

    /**
     * Held weakly so the view never keeps the activity alive. Once the activity has been
     * collected, getContext and getActivity return null, and the dp helpers then receive a null
     * context.
     */
    WeakReference<Activity> activityRef;
    /**
     * Runnable that subclasses may queue on the main thread; cancelPending removes it and clears
     * the field.
     */
    Runnable pendingTask;

    AssistListener navigationListener;
    AssistCallback eventListener;
    AssistCallbackHelper frameListener;
    private String label;
    IconSetting iconSetting;

    AssistViewBase(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    private String getAlignment() {
        if (assistInfo != null && assistInfo.layoutInfo != null) {
            return assistInfo.layoutInfo.alignment;
        }
        return null;
    }

    /**
     * The field is replaced even with null. The method returns early when the info or its
     * layoutInfo is null, so the hooks keep whatever style and dismiss action they last received.
     * Alignment is applied first, then style, then dismiss action.
     */
    public void applyInfo(AssistInfo assistInfo) {
        this.assistInfo = assistInfo;
        if (assistInfo == null || assistInfo.layoutInfo == null) return;

        if (isAnchorBased()) {
            applyAlignment(getAlignment());
        }

        Style style = getStyle();
        applyStyle(style);

        applyDismissAction(assistInfo.layoutInfo.dismissAction);
    }

    /**
     * Default hook for views that ignore alignment; anchor-based subclasses override it.
     */
    void applyAlignment(String alignment) {
        // no-op
    }

    public void setIconSetting(IconSetting iconSetting) {
        this.iconSetting = iconSetting;
    }

    public abstract void applyStyle(Style style);

    public abstract void applyDismissAction(DismissAction dismissAction);

    public abstract void prepareView();

    public abstract void layoutAround(Rect bounds, Rect anchor, String alignment);

    public abstract void onEvent(String eventName, Map<String, String> eventData);

    public abstract void setActive(boolean active);

    public abstract void show();

    public void hide() {
        setActive(true);
    }

    protected abstract void layoutAnchor(Rect anchor);

    /**
     * The base versions of animateIn and animateOut do nothing and never call the callback, so a
     * subclass that relies on the callback must override both.
     */
    public void animateIn(AnimationEndListener animationEndCallback) {

    }

    public void animateOut(AnimationEndListener animationEndCallback) {

    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    boolean isIconEnabled() {
        return iconSetting != null && iconSetting.isEnable();
    }

    boolean isIconLeftAligned() {
        return iconSetting != null && iconSetting.leftAlign;
    }

    Style getStyle() {
        if (assistInfo == null || assistInfo.layoutInfo == null) return null;
        return assistInfo.layoutInfo.style;
    }

    boolean isAnchorHighlighted() {
        return assistInfo != null && assistInfo.highlightAnchor;
    }

    public Context getContext() {
        return activityRef.get();
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    /**
     * A null alignment falls back to the one in layoutInfo. It can still reach layoutAround as
     * null when that one is unset too.
     */
    public void positionAround(Rect bounds, Rect anchor, String alignment) {
        if (alignment == null && assistInfo != null && assistInfo.layoutInfo != null) {
            alignment = assistInfo.layoutInfo.alignment;
        }
        layoutAround(bounds, anchor, alignment);
    }

    public void positionAround(Rect bounds, Rect anchor) {
        positionAround(bounds, anchor, null);
    }

    public void setNavigationListener(AssistListener listener) {
        this.navigationListener = listener;
    }

    public ExtraProps getExtraProps() {
        return assistInfo == null ? null : assistInfo.extraProps;
    }

    public void setExecutors(AppExecutors executors) {
        this.executors = executors;
    }

    public abstract boolean isAnchorBased();

    public void cancelPending() {
        // Nothing happens without executors, since the task can only have been queued on their
        // main-thread handler. The field is cleared only after removal.
        if (pendingTask != null && executors != null) {
            executors.mainThread().removeCallbacks(pendingTask);
            pendingTask = null;
        }
    }

    public boolean isTypeAllowed() {
        // Only non-anchored views can pass, and only with info whose type is neither BEACON nor
        // LABEL. A null type is allowed.
        if (isAnchorBased()) {
            return false;
        }
        if (assistInfo == null) {
            return false;
        }
        String type = assistInfo.type;

        return !"BEACON".equals(type) && !"LABEL".equals(type);
    }

    public void setEventListener(AssistCallback eventListener) {
        this.eventListener = eventListener;
    }

    public void setFrameListener(AssistCallbackHelper frameListener) {
        this.frameListener = frameListener;
    }

    // A value of -1 means unset; the given default (in dp) is used instead.
    public float resolveCornerRadius(Style style, int defaultDp) {
        float radius = style == null ? -1 : style.cornerRadius;
        if (radius == -1) {
            radius = defaultDp;
        }
        return ViewUtils.dpToPx(getContext(), radius);
    }

    public float resolveElevation(Style style, int defaultDp) {
        // Uses the same -1 rule as the corner radius. For example, an unset elevation with a 4dp
        // default gives 12px at 3x density.
        float elevation = style == null ? -1 : style.elevation;
        if (elevation == -1) {
            elevation = defaultDp;
        }
        return ViewUtils.dpToPx(getContext(), elevation);
    }

    public void setAnchorClickable(boolean anchorClickable) {
        this.anchorClickable = anchorClickable;
    }

    public void setBoundsListener(BoundsListener boundsListener) {
        this.boundsListener = boundsListener;
    }

    public void applyWidth(int i) {
        // no-op
    }

    public boolean isTablet() {
        return ViewUtils.isTablet(getContext());
    }

    protected boolean isNearTop(Rect rect) {
        // The band runs 70dp down from the top edge, which is 210px at 3x density. The rect counts
        // if it straddles the band from above, starts inside it, or lies wholly within it. A rect
        // with top 50 passes, as does one with top -20 and bottom 100, but top 0 with bottom 300
        // fails every test.
        int bandHeight = ViewUtils.dpToPxInt(getContext(), 70.0f);
        return (rect.top < 0 && rect.bottom <= bandHeight) || (rect.top > 0 && rect.top < bandHeight) || (rect.top >= 0 && rect.bottom <= bandHeight);
    }

    /**
     * The same test against a 70dp band ending at anchorRect.bottom. For example, at 3x density the
     * band is 210px, so with anchorRect.bottom at 2000 it starts at 1790.
     */
    protected boolean isNearBottom(Rect rect, Rect anchorRect) {
        int bandHeight = ViewUtils.dpToPxInt(getContext(), 70.0f);
        int bandTop = anchorRect.bottom - bandHeight;
        return (rect.top < bandTop && rect.bottom >= bandTop) || (rect.top > bandTop && rect.top < anchorRect.bottom) || (rect.top >= bandTop && rect.bottom <= anchorRect.bottom);
    }
}
