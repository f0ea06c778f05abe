package is.leap.android.core;

/**
 * Reports a boolean state to listeners, along with timeout events.
 */
public interface StateMonitor {

    interface Listener {
        void onStateChanged(boolean state);
        void onTimeout();
    }

    void addListener(StateMonitor.Listener listener);

    boolean isInactive();
}
