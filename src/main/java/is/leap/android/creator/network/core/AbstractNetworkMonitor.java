/*
 * Base for network monitors that starts the platform listener when the first state listener is
 * added and stops it when the last one is removed. Subclasses push raw states into dispatchState,
 * which drops repeats and delivers changes on the main thread.
 */
package is.leap.android.creator.network.core;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractNetworkMonitor implements NetworkMonitor {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<NetworkStateListener> listeners = new HashSet<>();

    private boolean listening = false;
    private Boolean lastState;


    /**
     * A duplicate add, or the removal of an unknown listener, leaves the set unchanged, so neither
     * branch runs.
     */
    private void updateListening() {
        if (!listening && !listeners.isEmpty()) {
            startListening();
            listening = true;
        } else if (listening && listeners.isEmpty()) {
            stopListening();
            listening = false;
            lastState = null;
        }
    }

    protected abstract void startListening();

    protected abstract void stopListening();

    @Override
    public void addListener(NetworkStateListener listener) {
        listeners.add(listener);
        updateListening();
    }

    @Override
    public void removeListener(NetworkStateListener listener) {
        listeners.remove(listener);
        updateListening();
    }

    protected void dispatchState(final boolean isConnected) {
        // Example: the states true, true, false deliver true, skip the second true, and deliver
        // false.
        if (lastState != null && lastState == isConnected) return;

        // lastState is cleared on stopListening, so the first state after listening restarts is
        // always sent.
        lastState = isConnected;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Iterating a copy lets a listener add or remove listeners during its callback
                // without a ConcurrentModificationException.
                for (NetworkStateListener listener : new HashSet<>(listeners)) {
                    listener.onNetworkStateChanged(isConnected);
                }
            }
        });
    }
}
