/*
 * Declares size setup for a clipped layout, plus mask and shadow-outline path builders.
 */
package is.leap.android.creator.ui.shapes;

import android.graphics.Path;

public interface ClipManager {

    void setupClipLayout(int width, int height);

    Path createMask(int width, int height);

    Path getShadowConvexPath();

}
