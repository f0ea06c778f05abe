/*
 * Picks a network monitor by API level: the callback-based monitor from Android 7.0 (API 24),
 * which relies on registerDefaultNetworkCallback, and the broadcast-based monitor below that.
 */
package is.leap.android.snap.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import is.leap.android.snap.network.base.NetworkMonitor;

/**
 * Factory around {@link NetworkMonitor}. It picks the implementation by the device's API level.
 */
public class NetworkMonitorFactory {

    public static NetworkMonitor create(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new NetworkCallbackMonitor(connectivityManager);
        } else {
            // The context is kept so the monitor can register its receiver later.
            return new BroadcastNetworkMonitor(context, connectivityManager);
        }
    }
}
