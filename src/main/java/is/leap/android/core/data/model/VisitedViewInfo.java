/*
 * Records whether a view was visited, optionally with a weak reference to that view. getView
 * returns null when no reference was given or when the view has already been garbage-collected.
 */
package is.leap.android.core.data.model;

import android.view.View;

import java.lang.ref.WeakReference;

public class VisitedViewInfo {

    private final boolean isVisited;
    /**
     * A weak reference, so holding this object does not keep the view alive.
     */
    private WeakReference<View> viewWeakReference;

    public VisitedViewInfo(boolean isVisited) {
        this.isVisited = isVisited;
    }

    public VisitedViewInfo(boolean isVisited, WeakReference<View> viewWeakReference) {
        this.isVisited = isVisited;
        this.viewWeakReference = viewWeakReference;
    }

    public boolean isVisited() {
        return isVisited;
    }

    public View getView() {
        if (viewWeakReference == null) return null;
        return viewWeakReference.get();
    }
}
