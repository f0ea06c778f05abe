package is.leap.android.snap.network.base;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Generic implementation for listening to {@link NetworkMonitor} state changes. It provides methods
 * for managing listeners, and filters out repeated states.
 *
 * Any class that extends this, must define two simple hooks:
 * {@link #startListening()} and {@link #stopListening()}, respectively. It is in these
 * two methods where subclasses hook up to system events for listening to connection
 * changes.
 */
public abstract class NetworkMonitorBase implements NetworkMonitor {

    private final Handler mainHandler;
    private final Set<NetworkStateListener> listeners;
    /**
     * Null means no state has been seen yet, so the first report always gets through.
     */
    private Boolean connected;

    /**
     * This flag keeps start and stop to exactly one call each: start when the first listener is
     * added, stop when the last is removed.
     */
    private boolean listening;

    public NetworkMonitorBase() {
        mainHandler = new Handler(Looper.getMainLooper());
        listeners = new HashSet<>();
        listening = false;
    }

    private void syncListening() {
        if (!listening && !listeners.isEmpty()) {
            startListening();
            listening = true;
        } else if (listening && listeners.isEmpty()) {
            stopListening();
            listening = false;
            connected = null;
        }
    }

    @Override
    public void addListener(NetworkStateListener listener) {
        listeners.add(listener);
        syncListening();
    }

    @Override
    public void removeListener(NetworkStateListener listener) {
        listeners.remove(listener);
        syncListening();
    }

    /**
     * Emits the given value if it differs from the last value received.
     * Should only be called by subclasses.
     */
    protected void notifyConnectionChanged(final boolean isConnected) {
        // The null check must stay first. Comparing a null Boolean with a boolean unboxes it and
        // throws.
        if (connected != null && connected == isConnected) {
            // There was no actual change in state - filter it out.
            return;
        }
        // The last state is cleared on stopListening, so the first report after listening restarts
        // always gets through.
        this.connected = isConnected;

        mainHandler.post(
            new Runnable() {
                @Override
                public void run() {
                    // Listeners are read when the post runs, not when the change happened. A
                    // listener added or removed in between is affected, and the HashSet gives no
                    // delivery order.
                    for (NetworkStateListener listener : new HashSet<>(listeners)) {
                        listener.onNetworkStateChanged(isConnected);
                    }
                }
            });
    }

    protected abstract void startListening();

    protected abstract void stopListening();
}
