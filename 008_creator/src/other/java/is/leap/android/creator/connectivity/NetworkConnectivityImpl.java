/*
 * Reports connectivity on Android N and later. It registers a callback on the default network and
 * passes its available and lost events to the base class, which drops repeats and dispatches the
 * changes.
 */
package is.leap.android.creator.connectivity;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import is.leap.android.creator.connectivity.base.NetworkConnectivityBaseImpl;

@RequiresApi(value = Build.VERSION_CODES.N)
public class NetworkConnectivityImpl extends NetworkConnectivityBaseImpl {

    ConnectivityManager connectivityManager;

    public NetworkConnectivityImpl(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /**
     * The same callback instance is used to register and to unregister, because
     * unregisterNetworkCallback must be given the registered object.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLost(@NonNull Network network) {
            dispatchChange(false);
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            dispatchChange(true);
        }
    };

    @Override
    protected void subscribe() {
        // The base class calls this only when the first listener is added, and unsubscribe when
        // the last one is removed.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    protected void unsubscribe() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }
}
