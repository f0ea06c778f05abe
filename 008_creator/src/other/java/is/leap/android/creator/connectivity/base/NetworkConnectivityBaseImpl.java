/*
 * Listener bookkeeping shared by both connectivity sources. The platform subscription opens when
 * the first listener is added and closes when the set becomes empty. Subclasses push raw states
 * through dispatchChange, which drops repeats and delivers changes on the main thread.
 */
package is.leap.android.creator.connectivity.base;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public abstract class NetworkConnectivityBaseImpl implements NetworkConnectivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Being a set, adding the same listener twice keeps one entry, so it is notified once.
     */
    private final Set<ConnectivityStateListener> listeners = new HashSet<>();

    private boolean subscribed = false;

    /**
     * Null until the first event, so isConnected reports false before any state is known.
     */
    private Boolean isConnected;

    @Override
    public void addListener(ConnectivityStateListener listener) {
        listeners.add(listener);
        verifySubscription();
    }

    @Override
    public boolean isConnected() {
        return isConnected != null && isConnected;
    }

    @Override
    public void removeListener(ConnectivityStateListener listener) {
        listeners.remove(listener);
        verifySubscription();
    }

    private void verifySubscription() {
        if (!subscribed && !listeners.isEmpty()) {
            subscribe();
            subscribed = true;
        } else if (subscribed && listeners.isEmpty()) {
            unsubscribe();
            subscribed = false;
        }
    }

    protected void dispatchChange(final boolean isConnected) {
        // Example: the events true, true, false give two notifications, because the repeated true
        // is dropped.
        if (this.isConnected != null && this.isConnected == isConnected) {
            return;
        }
        this.isConnected = isConnected;
        // The loop runs later on the main looper over the set as it is at that time, so a listener
        // removed before the task runs is not called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectivityStateListener listener : listeners) {
                    listener.onNetworkStateChanged(isConnected);
                }
            }
        });
    }

    protected abstract void subscribe();

    protected abstract void unsubscribe();
}
