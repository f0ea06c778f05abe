/*
 * Detects connectivity changes on older API levels by registering a receiver for connectivity
 * broadcasts. It reports the active network's state to the base class, which drops repeats and
 * notifies listeners.
 */
package is.leap.android.creator.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import is.leap.android.creator.network.core.AbstractNetworkMonitor;

public class BroadcastNetworkMonitor extends AbstractNetworkMonitor {

    private final Context context;
    private final ConnectivityReceiver receiver;

    public BroadcastNetworkMonitor(Context context, ConnectivityManager manager) {
        this.context = context;
        this.receiver = new ConnectivityReceiver(manager);
    }

    /**
     * Inner, non-static class so onReceive can call the enclosing monitor's dispatchState.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        private final ConnectivityManager connectivityManager;

        public ConnectivityReceiver(ConnectivityManager connectivityManager) {
            this.connectivityManager = connectivityManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored, and the state is read fresh from the active
            // network, which is null when there is none.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            dispatchState(isConnected(networkInfo));
        }
    }

    private boolean isConnected(NetworkInfo networkInfo) {
        // Connecting counts as connected, so a network that is still coming up reports true.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void startListening() {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void stopListening() {
        context.unregisterReceiver(receiver);
    }
}
