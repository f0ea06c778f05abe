package is.leap.android.core;

/**
 * Notified when the device orientation changes, receiving the Configuration orientation value.
 */
public interface OrientationListener {
    void onOrientationChange(int orientation);
}
