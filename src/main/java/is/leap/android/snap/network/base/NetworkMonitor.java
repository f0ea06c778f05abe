package is.leap.android.snap.network.base;

/**
 * Provides the ability to listen to network changes, and be notified when they occur.
 */
public interface NetworkMonitor {

    /**
     * Allows callers to get notified when a network state change is registered.
     * Calling this methods for the first time will start listening to changes.
     * @param listener The instance that receives network status events.
     */
    void addListener(NetworkStateListener listener);

    /**
     * Allows callers to remove a previously added listener.
     * @param listener The instance with registered listeners to remove.
     */
    void removeListener(NetworkStateListener listener);

    /**
     * Callbacks when network state changes are detected.
     * All change events are dispatched on the main thread (UI) - even if received them from
     * a different one.
     */
    interface NetworkStateListener {
        /**
         * Runs on the main thread. With NetworkMonitorBase it is called only when the state
         * differs from the last one reported, and the first report always counts as a change.
         */
        void onNetworkStateChanged(boolean isConnected);
    }
}
