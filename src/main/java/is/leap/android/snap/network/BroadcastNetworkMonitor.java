/*
 * Reports connectivity below API 24 by registering a receiver for the CONNECTIVITY_ACTION
 * broadcast while the base class is listening. On each broadcast it ignores the intent's contents
 * and queries the active network directly. It then passes the result to the base class, which
 * drops repeated values and dispatches changes to listeners on the main thread.
 */
package is.leap.android.snap.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import is.leap.android.snap.network.base.NetworkMonitorBase;

/**
 * A NetworkMonitor that uses BroadcastReceivers.
 */
public class BroadcastNetworkMonitor extends NetworkMonitorBase {

    private final Context context;
    /**
     * One receiver instance is created and reused, so unregisterReceiver receives the same object
     * that was registered.
     */
    private final NetworkChangeReceiver receiver;

    public BroadcastNetworkMonitor(Context applicationContext, ConnectivityManager connectivityManager) {
        this.context = applicationContext;
        this.receiver = new NetworkChangeReceiver(connectivityManager);
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        private final ConnectivityManager connectivityManager;

        public NetworkChangeReceiver(ConnectivityManager connectivityManager) {
            this.connectivityManager = connectivityManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = isNetworkConnected(networkInfo);
            notifyConnectionChanged(isConnected);
        }
    }

    private boolean isNetworkConnected(NetworkInfo networkInfo) {
        // No active network counts as disconnected; a network that is still connecting already
        // counts as connected.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    @Override
    protected void startListening() {
        context.registerReceiver(
                receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void stopListening() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException. The
        // base class calls this only after startListening, through its listening flag.
        context.unregisterReceiver(receiver);
    }
}
