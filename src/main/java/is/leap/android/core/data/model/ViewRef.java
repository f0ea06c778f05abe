/*
 * Pairs an enabled flag with a weak reference to an Android View, so holding a ViewRef does not
 * keep the view from being garbage collected. Neither the flag nor the reference can change after
 * construction.
 */
package is.leap.android.core.data.model;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Holds an enabled flag and a weak reference to a View.
 */
public class ViewRef {

    private WeakReference<View> viewRef;
    private boolean enabled;

    /**
     * With this constructor viewRef stays null, so getView always returns null.
     */
    public ViewRef(boolean enabled) {
        this.enabled = enabled;
    }

    public ViewRef(boolean enabled, WeakReference<View> viewRef) {
        this.enabled = enabled;
        this.viewRef = viewRef;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public View getView() {
        // This returns null both when no reference was given and when the view has already been
        // collected.
        return viewRef == null ? null : viewRef.get();
    }
}
