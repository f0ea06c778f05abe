/*
 * Detects taps on native views by swapping each target view's AccessibilityDelegate for a wrapper.
 * The wrapper reports the first click, or the first focus of an EditText, to the
 * ViewClickListener, and still forwards every event to the original delegate. attachClickTracking
 * installs the wrapper and remembers the original delegate and view per context id. reset puts the
 * remembered delegates back on views that still exist. Views are held through WeakReference so
 * tracking does not keep them from being collected.
 */
package is.leap.android.core;

import android.view.View;
import android.view.View.AccessibilityDelegate;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.ImageView;

import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.model.LeapContext;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaticDetector {
    public final ViewClickListener clickListener;
    /**
     * Both maps use context ids as keys and are filled and cleared together; only the first view
     * and delegate seen for an id are kept.
     */
    public final Map<Integer, AccessibilityDelegate> delegates = new HashMap<>();
    public final Map<Integer, WeakReference<View>> viewRefs = new HashMap<>();
    /**
     * Views that attachClickTracking made clickable; added from the main thread.
     */
    public final List<WeakReference<View>> clickedViews = new ArrayList<>();

    public StaticDetector(ViewClickListener viewClickListener) {
        this.clickListener = viewClickListener;
    }

    public void attachClickTracking(LeapContext context, DetectionState detectionState) {
        View view = detectionState.getView();
        if (view == null) return;

        // Views that are not clickable, other than ImageViews, are made clickable on the main
        // thread, so their clicks reach the delegate wrapper below.
        if (!view.isClickable() && !(view instanceof ImageView)) {
            LeapCoreInternal.getAppExecutors().mainThread().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setClickable(true);
                    clickedViews.add(new WeakReference<>(view));
                }
            });
        }

        // If the view already carries a wrapper, from this or another context, it is left as is
        // and nothing is recorded for this context.
        AccessibilityDelegate existing = getExistingDelegate(view);
        if (existing instanceof AccessibilityDelegateWrapper) {
            return;
        }
        view.setAccessibilityDelegate(new AccessibilityDelegateWrapper(existing, clickListener, context, detectionState.visible));

        int id = context.id;
        if (!viewRefs.containsKey(id)) {
            viewRefs.put(id, new WeakReference<>(view));
        }
        if (!delegates.containsKey(id)) {
            delegates.put(id, existing);
        }
    }

    public static class AccessibilityDelegateWrapper extends AccessibilityDelegate {
        public ViewClickListener clickListener;
        public final LeapContext context;
        public final boolean isWeb;
        public AccessibilityDelegate delegate;


        public AccessibilityDelegateWrapper(AccessibilityDelegate delegate, ViewClickListener viewClickListener, LeapContext leapContext, boolean webType) {
            this.delegate = delegate;
            this.clickListener = viewClickListener;
            this.context = leapContext;
            this.isWeb = webType;
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            // Only clicks and EditText focus count; the listener is set to null after the first
            // report, so each wrapper fires once.
            boolean isEditTextFocused = AccessibilityEvent.TYPE_VIEW_FOCUSED == eventType && host instanceof EditText;
            boolean isClicked = eventType == AccessibilityEvent.TYPE_VIEW_CLICKED;

            if (isEditTextFocused || isClicked) {
                Logger.logLeapContextDebug("Pointer: clicked: view: " + host);
                if (clickListener != null) {
                    clickListener.onViewClicked(context, isWeb);
                    clickListener = null;
                }
            }
            // Every event is passed on, to the wrapped delegate if there was one or to the default
            // behaviour otherwise, so existing accessibility handling keeps working.
            if (delegate != null) {
                delegate.sendAccessibilityEvent(host, eventType);
            } else {
                super.sendAccessibilityEvent(host, eventType);
            }
        }
    }

    public void reset() {
        if (clickedViews.size() > 0) {
            clickedViews.clear();
        }

        if (delegates.isEmpty()) {
            return;
        }

        for (Map.Entry<Integer, AccessibilityDelegate> entry : delegates.entrySet()) {
            int id = entry.getKey();
            AccessibilityDelegate delegate = entry.getValue();
            // A collected view is skipped; its delegate entry is still removed by the clear below.
            View view = viewRefs.get(id).get();
            if (view == null) {
                continue;
            }
            view.setAccessibilityDelegate(delegate);
        }
        delegates.clear();
        viewRefs.clear();
    }

    public final AccessibilityDelegate getExistingDelegate(View view) {
        AccessibilityDelegate delegate = null;
        try {
            // Looked up by reflection. Any failure is logged and yields null, which the wrapper
            // treats as having no original delegate, so reset would then set a null delegate.
            Method method = view.getClass().getMethod("getAccessibilityDelegate");
            method.setAccessible(true);
            delegate = (AccessibilityDelegate) method.invoke(view);
        } catch (NoSuchMethodException ex) {
            Logger.logCoreError("getAccessibilityDelegate threw an exception when called.", ex);
        } catch (IllegalAccessException ex) {
            Logger.logCoreError("getAccessibilityDelegate threw an exception when called.", ex);
        } catch (InvocationTargetException ex) {
            Logger.logCoreError("getAccessibilityDelegate threw an exception when called.", ex);
        }
        return delegate;
    }
}
