/*
 * Tree node for a captured view hierarchy that refers to its View only through a WeakReference, so
 * getView returns null once the view has been garbage-collected; bounds and clipBounds stay null
 * until a caller assigns them.
 */
package is.leap.android.core.data.model;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

public class ViewNode {
    public final WeakReference<View> viewRef;
    public final List<ViewNode> children;
    public Rect clipBounds;
    public Rect bounds;
    /**
     * Leaf constructor: children stays null, not an empty list.
     */
    public ViewNode(View view) {
        this.viewRef = new WeakReference<>(view);
        this.children = null;
    }

    public ViewNode(View view, List<ViewNode> children) {
        this.viewRef = new WeakReference<>(view);
        this.children = children;
    }

    public View getView() {
        return viewRef.get();
    }
}
