/*
 * Connectivity source for versions below Android N. A broadcast receiver for CONNECTIVITY_ACTION
 * queries the active network on each broadcast and passes the result to the base class. The base
 * class ignores repeated states and notifies listeners. The receiver follows the base class's
 * subscribe and unsubscribe calls, so it is registered only while listeners exist.
 */
package is.leap.android.creator.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import is.leap.android.creator.connectivity.base.NetworkConnectivityBaseImpl;

public class NetworkConnectivityLegacyImpl extends NetworkConnectivityBaseImpl {

    private final Context context;
    private final ConnectivityReceiver receiver;

    public NetworkConnectivityLegacyImpl(Context context, ConnectivityManager connectivityManager) {
        this.context = context;
        receiver = new ConnectivityReceiver(connectivityManager);
    }

    @Override
    protected void subscribe() {
        // This broadcast is sticky, so registering delivers the last state right away and seeds
        // the base class's cached value.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void unsubscribe() {
        context.unregisterReceiver(receiver);
    }

    private boolean isConnected(NetworkInfo info) {
        // A network that is still connecting counts as connected; no active network gives false.
        return info != null && info.isConnectedOrConnecting();
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        private final ConnectivityManager connectivityManager;

        public ConnectivityReceiver(ConnectivityManager connectivityManager) {
            this.connectivityManager = connectivityManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are not read; the active network is queried instead.
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            dispatchChange(isConnected(network));
        }
    }
}
