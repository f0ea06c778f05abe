/*
 * Registered as application component callbacks, it forwards the orientation value on every
 * configuration change, including ones where orientation stays the same; low-memory signals are
 * ignored.
 */
package is.leap.android.core;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import is.leap.android.core.contextdetection.ScreenOrientationListener;

public class ScreenOrientationHandler implements ComponentCallbacks {

    private final ScreenOrientationListener listener;

    public ScreenOrientationHandler(ScreenOrientationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        listener.onOrientationChange(newConfig.orientation);
    }

    @Override
    public void onLowMemory() {

    }
}
