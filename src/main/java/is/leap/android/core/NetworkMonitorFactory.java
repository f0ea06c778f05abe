/*
 * Picks the connectivity monitor by Android version. API 24 (N) and above use
 * ConnectivityStateMonitor, and older devices use the broadcast-based ConnectivityMonitor. Both
 * are given the system ConnectivityManager.
 */
package is.leap.android.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

public class NetworkMonitorFactory {
    public static StateMonitor createNetworkMonitor(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new ConnectivityStateMonitor(connectivityManager);
        }
        return new ConnectivityMonitor(context, connectivityManager);
    }
}
