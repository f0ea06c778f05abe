/*
 * Tracks connectivity through the system connectivity broadcast. onStart registers the inner
 * receiver for the connectivity-change action and onStop unregisters it, so the two calls come in
 * pairs. On each broadcast, the receiver posts the active network's handle where the API allows
 * it. It then sets the monitor's state to whether the active network is connected or connecting.
 */
package is.leap.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class ConnectivityMonitor extends AbstractStateMonitor {
    public final Context context;
    public final ConnectivityChangeReceiver receiver;

    public ConnectivityMonitor(Context context, ConnectivityManager connectivityManager) {
        this.context = context;
        this.receiver = new ConnectivityChangeReceiver(connectivityManager);
    }

    @Override
    public void onStart() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onStop() {
        // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this call must follow onStart.
        context.unregisterReceiver(receiver);
    }

    /**
     * A null NetworkInfo counts as disconnected; the manager returns null when there is no active
     * network.
     */
    public final boolean isNetworkConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public class ConnectivityChangeReceiver extends BroadcastReceiver {

        public final ConnectivityManager connectivityManager;

        public ConnectivityChangeReceiver(ConnectivityManager connectivityManager) {
            this.connectivityManager = connectivityManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // getActiveNetwork needs API 23, so older devices skip the network change step and only
            // update the state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    long networkHandle = activeNetwork.getNetworkHandle();
                    postNetworkChange(networkHandle);
                }
            }
            // The state update runs on every broadcast, including when no network handle was
            // posted.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            setState(isNetworkConnected(networkInfo));
        }
    }
}
