/*
 * Pairs an enabled flag with an optional weak reference to an Android view, so holding this object
 * does not keep the view alive.
 */
package is.leap.android.core;

import android.view.View;

import java.lang.ref.WeakReference;

public class AnchorViewSource {
    public final boolean enabled;
    public WeakReference<View> viewRef;

    public AnchorViewSource(boolean enabled) {
        this.enabled = enabled;
    }

    public AnchorViewSource(boolean enabled, WeakReference<View> viewRef) {
        this.enabled = enabled;
        this.viewRef = viewRef;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Returns null when no reference was given or when the view has already been
     * garbage-collected.
     */
    public View getView() {
        return viewRef == null ? null : viewRef.get();
    }
}
