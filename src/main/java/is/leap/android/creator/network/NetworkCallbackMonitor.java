/*
 * Reports default-network availability on API 24 and above through a ConnectivityManager callback,
 * passing true on onAvailable and false on onLost to the base class dispatch.
 */
package is.leap.android.creator.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import is.leap.android.creator.network.core.AbstractNetworkMonitor;

@RequiresApi(Build.VERSION_CODES.N)
public class NetworkCallbackMonitor extends AbstractNetworkMonitor {

    ConnectivityManager connectivityManager;

    public NetworkCallbackMonitor(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /**
     * One final callback instance is kept, so the object unregistered in stopListening is the same
     * one registered in startListening.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLost(@NonNull Network network) {
            // A network switch can yield false then true, and dispatchState drops repeated values.
            dispatchState(false);
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            dispatchState(true);
        }
    };

    @Override
    protected void startListening() {
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    protected void stopListening() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }
}
