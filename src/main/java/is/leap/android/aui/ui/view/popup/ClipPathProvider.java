package is.leap.android.aui.ui.view.popup;

import android.graphics.Path;

/**
 * Supplies the shape a view is clipped to. updatePath rebuilds it for a size, and getPath returns
 * the last one built.
 */
public interface ClipPathProvider {

    /**
     * @param width  which width to create the clip path
     * @param height which height to create the clip path
     * @return The path of clipping zone.
     */
    public Path createClipPath(int width, int height);

    /**
     * @return current clip path
     */
    public Path getPath();
    public void updatePath(int width, int height);

}
