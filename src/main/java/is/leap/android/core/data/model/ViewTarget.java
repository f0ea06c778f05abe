/*
 * A match candidate that is either a weakly held View or a text label, each paired with a match
 * flag.
 */
package is.leap.android.core.data.model;

import android.view.View;

import java.lang.ref.WeakReference;

public class ViewTarget {
    public WeakReference<View> viewRef;
    public String label;
    public boolean matchFlag;
    public ViewTarget(View view, boolean matchFlag) {
        this.viewRef = new WeakReference<>(view);
        this.matchFlag = matchFlag;
    }
    /**
     * Leaves viewRef null, which getView turns into a null result.
     */
    public ViewTarget(String label, boolean matchFlag) {
        this.label = label;
        this.matchFlag = matchFlag;
    }

    public  View getView() {
        if (this.viewRef == null) return null;
        return this.viewRef.get();
    }
}
