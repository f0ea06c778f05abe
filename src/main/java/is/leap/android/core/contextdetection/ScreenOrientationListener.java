/*
 * Callback receiving the new screen orientation as an integer.
 */
package is.leap.android.core.contextdetection;

public interface ScreenOrientationListener {
    void onOrientationChange(int orientation);
}
