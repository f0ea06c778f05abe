/*
 * Base for presenters that show one assist on an activity. bind stores the AssistInfo and passes
 * its layout alignment, style and dismiss action to the subclass hooks; position fills in a
 * missing orientation from the layout before calling positionAround. Collaborators (content
 * listener, icon host, overlay actions, executors, icon setting) arrive through setters, so any of
 * them may still be null when a hook runs. The activity is held weakly, so getContext and
 * getActivity return null once it has been collected.
 */
package is.leap.android.aui.ui.assist.presenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.overlay.assist.listener.WebContentListener;
import is.leap.android.aui.ui.overlay.OverlayActions;
import is.leap.android.aui.ui.overlay.OverlayHost;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.ExtraProps;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class AssistPresenter {
    WeakReference<Activity> activityRef;
    protected AssistInfo assistInfo;

    WebContentListener contentListener;
    OverlayHost iconHost;
    OverlayActions presenterListener;

    IconSetting iconSetting;

    AppExecutors executors;

    /**
     * Pending hide task posted to the main-thread executor; cancelHide removes it and clears the
     * field.
     */
    Runnable hideRunnable;

    private String tag;

    AssistPresenter(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    private String getAlignment() {
        return this.assistInfo != null && this.assistInfo.layoutInfo != null ? this.assistInfo.layoutInfo.alignment : null;
    }

    /**
     * assistInfo must be non-null because its layoutInfo is read at once; without layoutInfo only
     * the field is stored and no hook runs. Alignment is applied only to floating presenters, and
     * style before dismiss action.
     */
    public void bind(AssistInfo assistInfo) {
        this.assistInfo = assistInfo;
        if (assistInfo.layoutInfo != null) {
            if (isFloating()) {
                applyAlignment(getAlignment());
            }

            applyStyle(getStyle());
            applyDismissAction(assistInfo.layoutInfo.dismissAction);
        }
    }

    void applyAlignment(String alignment) {
        // default nothing
    }

    public void setIconSetting(IconSetting iconSetting) {
        this.iconSetting = iconSetting;
    }

    public abstract void applyStyle(Style style);

    public abstract void applyDismissAction(DismissAction dismissAction);

    public abstract void resetView();

    public abstract void positionAround(Rect assetBounds, Rect anchorBounds, String orientation);

    public abstract void loadContent(String htmlUrl, Map<String, String> contentFileUriMap);

    public abstract void dismiss(boolean animate);

    public abstract void startAnimation();

    protected abstract void applyBounds(Rect bounds);

    public void hide() {
        dismiss(true);
    }

    public void playShowAnimation(AnimatorAdapter listener) {
        // by default no animation
    }

    public void playHideAnimation(AnimatorAdapter listener) {
        // by default no animation
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    boolean isIconEnabled() {
        return iconSetting != null && iconSetting.isEnable();
    }

    boolean isIconLeftAligned() {
        return iconSetting != null && iconSetting.leftAlign;
    }

    Style getStyle() {
        return assistInfo.layoutInfo == null ? null : assistInfo.layoutInfo.style;
    }

    boolean isHighlightAnchor() {
        return assistInfo != null && assistInfo.highlightAnchor;
    }

    public Context getContext() {
        return activityRef.get();
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    /**
     * A null orientation falls back to the layout's alignment, so null with alignment "top_left"
     * is placed as "top_left"; with no assistInfo or layout it stays null and positionAround
     * receives null.
     */
    public void position(Rect assetBounds, Rect anchorBounds, String orientation) {
        if (orientation == null && assistInfo != null && assistInfo.layoutInfo != null) {
            orientation = assistInfo.layoutInfo.alignment;
        }
        positionAround(assetBounds, anchorBounds, orientation);
    }

    public void position(Rect assetBounds, Rect anchorBounds) {
        position(assetBounds, anchorBounds, null);
    }

    public void setPresenterListener(OverlayActions presenterListener) {
        this.presenterListener = presenterListener;
    }

    /**
     * Assumes bind has run; a null assistInfo throws here.
     */
    public ExtraProps getExtraProps() {
        return assistInfo.extraProps;
    }

    public void setExecutors(AppExecutors executors) {
        this.executors = executors;
    }

    public abstract boolean isFloating();

    /**
     * executors must be set whenever hideRunnable is non-null, because the removal goes through
     * executors.mainThread().
     */
    public void cancelHide() {
        if (hideRunnable != null) {
            executors.mainThread().removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    /**
     * Floating presenters and unbound presenters are not interactive; otherwise every type except
     * BEACON and LABEL is, a null type included.
     */
    public boolean isInteractive() {
        if (isFloating()) {
            return false;
        }

        if (assistInfo == null) {
            return false;
        }

        String assistType = assistInfo.type;
        return !"BEACON".equals(assistType) && !"LABEL".equals(assistType);
    }

    public void setContentListener(WebContentListener contentListener) {
        this.contentListener = contentListener;
    }

    public void setIconHost(OverlayHost iconHost) {
        this.iconHost = iconHost;
    }

    /**
     * -1 marks an unset radius and takes defaultDpValue instead; any other value, 0 included, is
     * kept before the dp-to-pixel conversion. Example: a null style with default 8 converts 8 dp.
     */
    public float getCornerRadiusPx(Style style, int defaultDpValue) {
        float cornerRadius = style == null ? -1 : style.cornerRadius;
        if (cornerRadius == -1) {
            cornerRadius = defaultDpValue;
        }
        return ViewUtils.toPixels(getContext(), cornerRadius);
    }

    /**
     * Same -1 rule as getCornerRadiusPx, applied to elevation.
     */
    public float getElevationPx(Style style, int defaultDpValue) {
        float elevation = style == null ? -1 : style.elevation;
        if (elevation == -1) {
            elevation = defaultDpValue;
        }
        return ViewUtils.toPixels(getContext(), elevation);
    }
}
