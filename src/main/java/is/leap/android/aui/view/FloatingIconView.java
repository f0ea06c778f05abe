/*
 * Builds a round floating icon: a CardLayout holds a FrameLayout that stacks a content web view,
 * an audio-animation web view and a hidden spinner, and the whole is sized in dp through setSize.
 * Touches on either web view are consumed and forwarded to an external listener, reported against
 * a delegate view, so the icon can be dragged. Callers create it through createSmall or
 * createLarge, then call showContent, which paints the background and loads HTML resolved against
 * the shared AuiState.iconSetting.
 */
package is.leap.android.aui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.f.m.LeapWebView;
import is.leap.android.aui.f.m.SpinnerView;
import is.leap.android.aui.ui.view.popup.CardLayout;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.util.AppUtils;

import java.util.HashMap;
import java.util.List;

public class FloatingIconView extends FrameLayout {
    private Context context;
    private CardLayout container;
    private LeapWebView contentWebView;
    private LeapWebView audioWebView;
    /**
     * Relative HTML path kept by showContent and read by loadContent, which resolves it against
     * the shared icon setting's base URL.
     */
    private String htmlKey;
    /**
     * Width in pixels after conversion in setSize; the height is not kept.
     */
    private int iconSize;

    // this View is used for touch listener for moving icon
    private View delegateTouchView;
    //keep the external touch listener
    private OnTouchListener touchListener;
    private FrameLayout contentLayout;
    private SpinnerView extraView;

    public static FloatingIconView createSmall(Context context) {
        return create(context, 36);
    }

    public static FloatingIconView createLarge(Context context) {
        return create(context, 52);
    }

    /**
     * The corner radius is half the size, so the card is a circle: createLarge passes 52, giving a
     * 26 dp radius converted to pixels. setSize runs before the view has a parent, so it builds
     * fresh LayoutParams.
     */
    private static FloatingIconView create(Context context, int size) {
        FloatingIconView iconView = new FloatingIconView(context);
        float radius = size / 2f;
        iconView.setCornerRadius(ViewUtils.toPixelsInt(context, radius));
        iconView.setSize(size, size);
        return iconView;
    }

    public FloatingIconView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setupView(context);
        // Default 18 dp radius; create replaces it with half the icon size, which for createSmall
        // (36) is the same 18 dp.
        float RADIUS = 18;
        int cornerRadius = ViewUtils.toPixelsInt(context, RADIUS);
        // setupView must run first, since it creates the container and the web views that the next
        // steps use.
        addView(container);
        setupTouchListeners();
        container.setCornerRadius(cornerRadius);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners() {

        OnTouchListener webViewTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Falls back to this icon on the first touch when no delegate was given; a
                // delegate set later through setDelegateOnTouchListenerView still replaces it.
                if (delegateTouchView == null) delegateTouchView = FloatingIconView.this;
                if (touchListener != null) {
                    touchListener.onTouch(delegateTouchView, event);
                }
                // Returning true consumes every event, so the web views never scroll or react to
                // taps themselves, even when no external listener is set.
                return true;
            }
        };

        contentWebView.setOnTouchListener(webViewTouchListener);
        audioWebView.setOnTouchListener(webViewTouchListener);
    }

    /**
     * Both web views get transparent backgrounds so the color of contentLayout shows through their
     * pages; a string Color.parseColor cannot read throws IllegalArgumentException.
     */
    private void setBgColor(String bgColor) {
        contentWebView.setBackgroundColor(Color.TRANSPARENT);
        contentWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        audioWebView.setBackgroundColor(Color.TRANSPARENT);
        audioWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        contentLayout.setBackgroundColor(Color.parseColor(bgColor));
    }

    public void setupView(Context context) {
        container = new CardLayout(context);
        contentLayout = new FrameLayout(context);
        container.addView(contentLayout);

        contentWebView = new LeapWebView(context);
        audioWebView = new LeapWebView(context);
        extraView = new SpinnerView(context);
        extraView.setVisibility(View.GONE);

        // Added in this order, so the spinner draws above the audio view, which draws above the
        // content view.
        contentLayout.addView(contentWebView);
        contentLayout.addView(audioWebView);
        contentLayout.addView(extraView);
    }

    /**
     * w and h are in dp; existing LayoutParams are edited in place, so a parent-specific subclass
     * is kept rather than replaced.
     */
    public void setSize(int w, int h) {
        int width = ViewUtils.toPixelsInt(context, w);
        int height = ViewUtils.toPixelsInt(context, h);
        this.iconSize = width;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(width, height);
        } else {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        setLayoutParams(layoutParams);
    }

    public int getIconSize() {
        return iconSize;
    }

    /**
     * Elevation needs API 21 (Lollipop); on older versions the card stays flat.
     */
    void applyElevation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float ELEVATION = 6;
            container.setElevation(ViewUtils.toPixelsInt(getContext(), ELEVATION));
        }
    }

    public void setCornerRadius(int radius) {
        container.setCornerRadius(radius);
    }

    public void setDelegateOnTouchListenerView(View view) {
        delegateTouchView = view;
    }

    /**
     * set any touch listener to handle moving icon
     */
    public void setTouchListener(OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
    }

    /**
     * show content - load html
     */
    public void showContent(String bgColor, String htmlUrl, List<String> contentUrls) {
        this.htmlKey = htmlUrl;
        setBgColor(bgColor);
        loadContent();
    }

    /**
     * INVISIBLE keeps the icon's layout space, unlike the GONE used for the inner views; the check
     * skips a redundant setVisibility call.
     */
    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
        }
    }

    public void show() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the shared icon setting carries a non-empty content file map, that map goes to the web
     * view; otherwise a one-entry map keyed by htmlKey with a null value is used. With no icon
     * setting, a null base URL is passed to getHtmlUrl.
     */
    void loadContent() {
        HashMap<String, String> map = new HashMap<>();
        map.put(htmlKey, null);
        // The key is relative to the base URL of the shared icon setting.
        String htmlUrl = AppUtils.getHtmlUrl(AuiState.iconSetting != null ? AuiState.iconSetting.baseUrl : null, htmlKey);
        if (AuiState.iconSetting != null && !AuiState.iconSetting.contentFileUriMap.isEmpty()) {
            contentWebView.loadUrl(htmlUrl, AuiState.iconSetting.contentFileUriMap);
        } else {
            contentWebView.loadUrl(htmlUrl, map);
        }
    }

    public void showContentView() {
        if (contentWebView.getVisibility() == View.VISIBLE) return;
        contentWebView.setVisibility(View.VISIBLE);
    }

    public void hideContentView() {
        if (contentWebView.getVisibility() != View.VISIBLE) return;
        contentWebView.setVisibility(View.GONE);
    }

    public void loadAudioAnimation() {
        // Loads a page bundled in the app's assets, passing a null map, unlike loadContent.
        audioWebView.loadUrl("file:///android_asset/leap_audio_anim.html", null);
    }

    public void showAudioView() {
        if (audioWebView.getVisibility() == View.VISIBLE) return;
        audioWebView.setVisibility(View.VISIBLE);
    }

    public void hideAudioView() {
        if (audioWebView.getVisibility() != View.VISIBLE) return;
        audioWebView.setVisibility(View.GONE);
    }

    /**
     * The spinner starts GONE in setupView and is toggled only through these two methods.
     */
    void hideExtraView() {
        if (extraView.getVisibility() != View.VISIBLE) return;
        extraView.setVisibility(View.GONE);
    }

    void showExtraView() {
        if (extraView.getVisibility() == View.VISIBLE) return;
        extraView.setVisibility(View.VISIBLE);
    }
}
