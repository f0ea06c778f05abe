package is.leap.android.core.util;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import is.leap.android.core.CoreLogger;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ViewTarget;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class tracks whether a given view was clicked and notifies the listener
 * via the supplied callback.
 *
 * This implementation will replace the {@link View.AccessibilityDelegate}
 * from the given view with another instance, proxying to the original delegate
 * and observing whether this view was clicked.
 *
 */
public class ViewClickTracker {

    private final ViewClickListener clickListener;
    /**
     * Both maps are keyed by LeapContext id and filled together in trackView. restoreDelegates
     * reads the view for an id from viewRefsById.
     */
    private final Map<Integer, View.AccessibilityDelegate> originalDelegates = new HashMap<>();
    private final Map<Integer, WeakReference<View>> viewRefsById = new HashMap<>();
    /**
     * Views that were made clickable because they were not clickable. restoreDelegates
     * only empties this list and does not make those views non-clickable again.
     */
    private final List<WeakReference<View>> clickableViewRefs = new ArrayList<>();

    public ViewClickTracker(ViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @SuppressWarnings("JavaReflectionMemberAccess") // We handle this and fallback appropriately.
    private View.AccessibilityDelegate readAccessibilityDelegate(View view) {
        // The getter is looked up reflectively. When it is missing or inaccessible, null is
        // returned, so the wrapper has no original delegate to forward to.
        try {
            Method getAccessibilityDelegateMethod =
                    view.getClass().getMethod("getAccessibilityDelegate");
            getAccessibilityDelegateMethod.setAccessible(true);
            return (View.AccessibilityDelegate) getAccessibilityDelegateMethod.invoke(view);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            CoreLogger.logException("getAccessibilityDelegate threw an exception when called.", e);
            return null;
        }
    }

    /**
     * Replaces the {@link View}'s {@link View.AccessibilityDelegate}, in order
     * to proxy calls and observe clicks.
     * @param target The target whose view is observed for a click.
     */
    public void trackView(final LeapContext leapContext,final ViewTarget target) {
        final View view = target.getView();
        if (null == view) {
            return;
        }

        View.AccessibilityDelegate originalDelegate;
        /*
           make the view clickable only if it is not clickable
         */
        if (!view.isClickable()) {
            // The view is made clickable later on the main thread, so the delegate below is
            // swapped first. Once clickable, it starts reporting clicks through the delegate.
            LeapCoreInternal.getAppExecutors().mainThread().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setClickable(true);
                    clickableViewRefs.add(new WeakReference<>(view));
                }
            });
        }
        originalDelegate = readAccessibilityDelegate(view);

        // Without this check, a second call would wrap the wrapper and save it as the original
        // delegate.
        if (originalDelegate instanceof ClickDetectingDelegate) {
            // View is already being observed.
            return;
        }

        view.setAccessibilityDelegate(
                new ClickDetectingDelegate(originalDelegate, clickListener, leapContext, target.matchFlag));

        // Save references to original delegates, so that they can be
        // restored when necessary.
        final int contextId = leapContext.id;
        // Only the first view and delegate seen for a context id are kept. A later call with the
        // same id wraps its view but replaces neither.
        if (!viewRefsById.containsKey(contextId)) {
            viewRefsById.put(contextId, new WeakReference<>(view));
        }
        if (!originalDelegates.containsKey(contextId)) {
            originalDelegates.put(contextId, originalDelegate);
        }
    }

    /**
     * Restores any {@link View.AccessibilityDelegate}'s that have
     * been replaced with wrappers.
     */
    public void restoreDelegates() {
        if(clickableViewRefs.size() > 0) {
            clickableViewRefs.clear();
        }

        if (null == originalDelegates || originalDelegates.isEmpty()) {
            return;
        }

        for (Map.Entry<Integer, View.AccessibilityDelegate> delegateEntry :
                originalDelegates.entrySet()) {
            final int contextId = delegateEntry.getKey();
            View.AccessibilityDelegate originalDelegate = delegateEntry.getValue();
            View originalView;
            // Views already garbage-collected are skipped, and their saved delegate is dropped
            // when the map is cleared.
            if(null == (originalView = viewRefsById.get(contextId).get())) {
                continue;
            }
            originalView.setAccessibilityDelegate(originalDelegate);
        }

        // Clearing lets a later trackView save delegates for these context ids again.
        originalDelegates.clear();
        viewRefsById.clear();
    }

    /**
     * An {@link View.AccessibilityDelegate} that proxies to
     * another delegate and detects clicks.
     */
    private static class ClickDetectingDelegate extends View.AccessibilityDelegate {

        private View.AccessibilityDelegate originalDelegate;
        private ViewClickListener clickListener;
        private final LeapContext context;
        private final boolean isSticky;


        private ClickDetectingDelegate(
                View.AccessibilityDelegate originalDelegate,
                ViewClickListener clickListener, LeapContext context, boolean isSticky) {
            this.originalDelegate = originalDelegate;
            this.clickListener = clickListener;
            this.context = context;
            this.isSticky = isSticky;
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            // Focus landing on an EditText counts as a click, so tapping into a text field is
            // reported too.
            boolean isClickEventForEdittext = AccessibilityEvent.TYPE_VIEW_FOCUSED == eventType
                    && host instanceof EditText;
            boolean isClickEvent = eventType == AccessibilityEvent.TYPE_VIEW_CLICKED;

            if (isClickEventForEdittext || isClickEvent) {
                CoreLogger.logLeapContext("Pointer: clicked!");
                // The listener fires at most once per wrapper.
                if(clickListener != null) {
                    clickListener.onViewClicked(context,isSticky);
                    clickListener = null;
                }
            }

            // Every event is forwarded to the original delegate when there is one; otherwise
            // the default handling is used.
            if (originalDelegate != null) {
                originalDelegate.sendAccessibilityEvent(host, eventType);
            } else {
                super.sendAccessibilityEvent(host, eventType);
            }
        }
    }

}
