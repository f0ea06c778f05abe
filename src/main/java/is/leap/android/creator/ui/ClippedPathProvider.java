package is.leap.android.creator.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.annotation.Nullable;

/**
 * This is a PathProvider implementation whose path is taken from an optional ClipPathCreator.
 */
public class ClippedPathProvider implements PathProvider {

    /**
     * The only path this provider hands out. createPath and getPath return this same object, so
     * updatePath changes what callers already hold.
     */
    protected final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ClipPathCreator clipPathCreator = null;

    public ClippedPathProvider() {
        // Initialize the paint for drawing the path.
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
    }

    /**
     * Returns the clip path for the given width and height.
     *
     * @param width  The width of the clip path.
     * @param height The height of the clip path.
     * @return The clip path, or null if no creator is set.
     */
    @Nullable
    final protected Path computeClipPath(int width, int height) {
        // With no creator set, this returns null and updatePath leaves the path empty.
        if (clipPathCreator != null) {
            return clipPathCreator.createPath(width, height);
        }
        return null;
    }

    /**
     * Sets the clip path creator.
     *
     * @param clipPathCreator The clip path creator to set.
     */
    public void setClipPathCreator(ClipPathCreator clipPathCreator) {
        this.clipPathCreator = clipPathCreator;
    }

    /**
     * Defines a method for creating a Path object.
     */
    public interface ClipPathCreator {
        /**
         * Creates a Path object.
         *
         * @param width  The width of the path.
         * @param height The height of the path.
         * @return The path object.
         */
        Path createPath(int width, int height);
    }

    /**
     * Returns the current Path object.
     *
     * @param width  The width of the path.
     * @param height The height of the path.
     * @return The path object.
     */
    @Override
    public Path createPath(int width, int height) {
        // Builds nothing and ignores the size. The result reflects the last updatePath call, so
        // call updatePath first.
        return path;
    }

    /**
     * Returns the current Path object.
     *
     * @return The path object.
     */
    @Nullable
    @Override
    public Path getPath() {
        return path;
    }

    /**
     * Updates the path object.
     *
     * @param width  The new width of the path.
     * @param height The new height of the path.
     */
    @Override
    public void updatePath(int width, int height) {
        // Reset before copying, so clearing the creator yields an empty path rather than the
        // previous shape.
        path.reset();
        Path clipPath = computeClipPath(width, height);
        if (clipPath != null) {
            path.set(clipPath);
        }
    }
}
