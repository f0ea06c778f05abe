/*
 * Contract for watching internet connectivity: callers add and remove listeners, and isConnected
 * returns the last known state.
 */
package is.leap.android.creator.connectivity.base;

public interface NetworkConnectivity {
    void addListener(ConnectivityStateListener listener);
    void removeListener(ConnectivityStateListener listener);
    boolean isConnected();


    interface ConnectivityStateListener {
        void onNetworkStateChanged(boolean isInternetConnected);
    }
}
