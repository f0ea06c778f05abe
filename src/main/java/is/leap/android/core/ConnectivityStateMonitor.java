/*
 * Turns Android default-network callbacks into the on/off state and network-change events of
 * AbstractStateMonitor: available sets true, lost sets false, and capability changes report the
 * network's handle.
 */
package is.leap.android.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class ConnectivityStateMonitor extends AbstractStateMonitor {

    public ConnectivityManager connectivityManager;

    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            setState(true);
        }

        @Override
        public void onLost(Network network) {
            setState(false);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            // Listeners get onNetworkChanged only when the network handle differs from the recorded
            // one.
            postNetworkChange(network.getNetworkHandle());
            super.onCapabilitiesChanged(network, networkCapabilities);
        }
    };

    public ConnectivityStateMonitor(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onStart() {
        try {
            // Called by updateListening when the first listener arrives. A SecurityException is
            // swallowed and running is still set true, so the monitor counts as running without
            // receiving callbacks.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (SecurityException e) {
        }
    }

    @Override
    public void onStop() {
        try {
            // Unregisters the same callback object that onStart registered.
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (SecurityException e) {
        }
    }
}
