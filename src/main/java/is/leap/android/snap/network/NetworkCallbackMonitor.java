/*
 * Reports connectivity on API 24 and later through a callback on the system default network. The
 * default network becoming available reports connected, and losing it reports disconnected. The
 * base class filters repeated values and posts changes to the main thread.
 */
package is.leap.android.snap.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import is.leap.android.snap.network.base.NetworkMonitorBase;

/**
 * A NetworkMonitor that uses NetworkCallbacks.
 */
@RequiresApi(Build.VERSION_CODES.N)
public class NetworkCallbackMonitor extends NetworkMonitorBase {

    ConnectivityManager connectivityManager;

    public NetworkCallbackMonitor(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /**
     * Kept in a field because unregisterNetworkCallback must receive the same callback object that
     * was registered.
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {

                @Override
                public void onLost(@NonNull Network network) {
                    notifyConnectionChanged(false);
                }

                @Override
                public void onAvailable(@NonNull Network network) {
                    notifyConnectionChanged(true);
                }
            };

    @Override
    protected void startListening() {
        // The callbacks run on a system thread, not the UI thread, which is why the base class
        // posts each change through a main-looper Handler.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    protected void stopListening() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }
}
