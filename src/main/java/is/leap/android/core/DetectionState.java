/*
 * Pairs a visibility flag with either a weakly held View or a text label; whichever constructor is
 * used, the other field stays null.
 */
package is.leap.android.core;

import android.view.View;

import java.lang.ref.WeakReference;

public class DetectionState {
    public WeakReference<View> view;
    public boolean visible;

    public String label;

    public DetectionState(View view, boolean visible) {
        this.view = new WeakReference<>(view);
        this.visible = visible;
    }

    public DetectionState(String label, boolean visible) {
        this.label = label;
        this.visible = visible;
    }

    /**
     * Returns null for label-based states and for views that have been garbage collected.
     */
    public View getView() {
        return view == null ? null : view.get();
    }
}
