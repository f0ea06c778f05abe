/*
 * Attaches a view to a given parent ViewGroup, and detaches it.
 */
package is.leap.android.aui.ui.overlay;

import android.view.ViewGroup;

public interface OverlayHost {
    void detach();
    void attachTo(ViewGroup parent);
}
