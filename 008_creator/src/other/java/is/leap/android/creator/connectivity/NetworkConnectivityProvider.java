/*
 * Picks the connectivity implementation by API level: the default-network callback from Android N
 * (API 24) up, the broadcast receiver below it, both using the system ConnectivityManager.
 */
package is.leap.android.creator.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import is.leap.android.creator.connectivity.base.NetworkConnectivity;

public class NetworkConnectivityProvider {

    public static NetworkConnectivity getNetworkConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new NetworkConnectivityImpl(cm);
        }
        return new NetworkConnectivityLegacyImpl(context, cm);
    }
}
