/*
 * Chooses a network monitor by API level: default-network callbacks on API 24 and above,
 * connectivity broadcasts below that. Either monitor starts listening only once a listener is
 * added.
 */
package is.leap.android.creator.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import is.leap.android.creator.network.core.NetworkMonitor;

public class NetworkMonitorFactory {

    public static NetworkMonitor createMonitor(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new NetworkCallbackMonitor(cm);
        } else {
            return new BroadcastNetworkMonitor(context, cm);
        }
    }
}
