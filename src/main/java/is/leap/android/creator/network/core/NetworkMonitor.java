/*
 * Contract for objects that notify registered listeners with a boolean when connectivity changes.
 */
package is.leap.android.creator.network.core;

public interface NetworkMonitor {
    void addListener(NetworkStateListener listener);

    void removeListener(NetworkStateListener listener);

    interface NetworkStateListener {
        void onNetworkStateChanged(boolean isConnected);
    }
}
