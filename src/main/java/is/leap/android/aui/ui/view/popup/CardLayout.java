package is.leap.android.aui.ui.view.popup;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A card clipped to a rounded rectangle. Each corner can be switched off to stay square, and the
 * optional border of ClipFrameLayout follows the same shape.
 */
public class CardLayout extends ClipFrameLayout {

    private float cornerRadius;
    private boolean topLeftCorner = true;
    private boolean topRightCorner = true;
    private boolean bottomRightCorner = true;
    private boolean bottomLeftCorner = true;

    public CardLayout(Context context) {
        super(context);
        setClipPathCreator(new BasicClipPathProvider.ClipPathCreator() {
            @Override
            public Path createClipPath(int width, int height) {
                // Half the border stays inside the view, so the stroke is not cut at the edges.
                float inset = borderWidth / 2;
                RectF rect = new RectF(inset, inset, width - inset, height - inset);
                float tl = topLeftCorner ? cornerRadius : 0;
                float tr = topRightCorner ? cornerRadius : 0;
                float br = bottomRightCorner ? cornerRadius : 0;
                float bl = bottomLeftCorner ? cornerRadius : 0;
                Path path = new Path();
                path.addRoundRect(rect, new float[]{tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
                return path;
            }
        });
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidateClip();
    }

    public void setCornerRadius(int cornerRadius) {
        setCornerRadius((float) cornerRadius);
    }

    public void setEnableTopLeftCorner(boolean enable) {
        topLeftCorner = enable;
        invalidateClip();
    }

    public void setEnableTopRightCorner(boolean enable) {
        topRightCorner = enable;
        invalidateClip();
    }

    public void setEnableBottomRightCorner(boolean enable) {
        bottomRightCorner = enable;
        invalidateClip();
    }

    public void setEnableBottomLeftCorner(boolean enable) {
        bottomLeftCorner = enable;
        invalidateClip();
    }
}
