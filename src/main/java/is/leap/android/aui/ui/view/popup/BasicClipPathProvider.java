/*
 * Holds one reusable clip path and refills it from a pluggable creator. updatePath clears the
 * stored path and copies in the creator's result. createClipPath and getPath both return the
 * stored path whatever size they are given, so they reflect only the last updatePath call; with no
 * creator the path stays empty.
 */
package is.leap.android.aui.ui.view.popup;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class BasicClipPathProvider implements ClipPathProvider {

    protected final Path clipPath = new Path();
    private final Paint paint;
    private ClipPathCreator creator = null;

    public BasicClipPathProvider() {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(Color.BLACK);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(1);

    }

    protected final Path createPath(int width, int height) {
        if (creator != null)
            return creator.createClipPath(width, height);

        return null;
    }

    /**
     * Sets the creator of Clip Path.
     *
     * @param creator the creator of Clip Path.
     */
    public void setCreator(ClipPathCreator creator) {
        this.creator = creator;
    }

    @Override
    public Path createClipPath(int width, int height) {
        return clipPath;
    }

    @Override
    public Path getPath() {
        return clipPath;
    }

    /**
     * Copying via set keeps the same Path object, so references handed out earlier see the new
     * shape.
     */
    @Override
    public void updatePath(int width, int height) {
        clipPath.reset();
        Path path = createPath(width, height);
        if (path != null) {
            clipPath.set(path);
        }
    }

    public interface ClipPathCreator {
        Path createClipPath(int width, int height);
    }
}
