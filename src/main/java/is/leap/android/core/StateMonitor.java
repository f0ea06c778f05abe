package is.leap.android.core;

/**
 * Reports a boolean state to listeners, along with network change events.
 */
public interface StateMonitor {

    interface Listener {
        void onStateChanged(boolean state);
        void onNetworkChanged();
    }

    void addListener(StateMonitor.Listener listener);

    boolean isInactive();
}
