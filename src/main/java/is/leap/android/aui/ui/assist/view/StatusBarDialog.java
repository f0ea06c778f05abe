/*
 * A dialog with a translucent, title-less theme whose window is allowed to draw the status bar
 * area, and whose status bar starts transparent on Lollipop and later.
 */
package is.leap.android.aui.ui.assist.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;

/**
 * Dialog class that allows status bar space to be utilised.
 */
public class StatusBarDialog extends Dialog {
    public StatusBarDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Below Lollipop this does nothing, since the window has no status bar color to set there.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    // Back presses are ignored
    @Override
    public void onBackPressed() {
    }
}
