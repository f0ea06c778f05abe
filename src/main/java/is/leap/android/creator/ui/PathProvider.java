package is.leap.android.creator.ui;

import android.graphics.Path;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * This interface defines methods for providing a Path object.
 */
public interface PathProvider {
    /**
     * Returns the path for the given size.
     *
     * @param width  The width of the path.
     * @param height The height of the path.
     * @return The path object.
     */
    @NonNull
    Path createPath(int width, int height);

    /**
     * Null when no path is available; callers such as the outline provider must check before use.
     */
    @Nullable
    Path getPath();

    /**
     * Updates the path.
     *
     * @param width  The new width of the path.
     * @param height The new height of the path.
     */
    void updatePath(int width, int height);
}
