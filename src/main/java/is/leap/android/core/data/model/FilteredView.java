/*
 * Records one node of a filtered view tree: a weak reference to the Android View, the parent's id,
 * a node index, child ids, text and image flags, and bounds. Each instance gets its own id at
 * construction, and FilteredViewHierarchy looks these records up by id.
 */
package is.leap.android.core.data.model;

import android.graphics.Rect;
import android.view.View;

import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class FilteredView {

    public final String id;
    private final String parent;
    /**
     * Held weakly so the record does not keep the View alive; getView returns null once the View
     * has been collected.
     */
    private final WeakReference<View> view;
    public final int nodeIndex;

    /**
     * Child ids, null until setChildren is called; hasNoChildren treats null and empty alike.
     */
    private List<String> children;

    private boolean isTextView;
    private boolean isImageView;
    private boolean hasChildWithTextOrImageView;

    /**
     * bounds and clickableBounds are set by callers and stay null until then.
     */
    public Rect bounds;

    public Rect clickableBounds;

    public FilteredView(View view, String parent, int nodeIndex) {
        this.view = new WeakReference<>(view);
        this.parent = parent;
        this.nodeIndex = nodeIndex;
        this.children = null;
        // The id comes from StringUtils.getRandomUUID and is not derived from the View, so two
        // records of the same View get different ids.
        this.id = StringUtils.getRandomUUID();
    }

    public String getParent() {
        return parent;
    }

    public void setChildren(List<String> children) {
        this.children = children;
    }

    public List<String> getChildren() {
        return children;
    }

    public boolean hasNoChildren() {
        return children == null || children.isEmpty();
    }

    public View getView() {
        return view.get();
    }

    public boolean isTextView() {
        return isTextView;
    }

    public void setIsTextView(boolean textView) {
        isTextView = textView;
    }

    public boolean isImageView() {
        return isImageView;
    }

    public void setIsImageView(boolean imageView) {
        isImageView = imageView;
    }

    public boolean hasChildWithTextOrImageView() {
        return hasChildWithTextOrImageView;
    }

    public void setHasChildWithTextOrImageView(boolean hasChildWithTextOrImageView) {
        this.hasChildWithTextOrImageView = hasChildWithTextOrImageView;
    }
}
