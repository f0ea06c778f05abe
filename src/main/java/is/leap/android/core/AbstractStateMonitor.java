/*
 * Tracks one on/off state and reports it to registered listeners, along with network-handle
 * changes. Subclasses supply onStart and onStop, and updateListening calls them as the listener
 * set goes from empty to non-empty and back. Both setState and postNetworkChange post the listener
 * callbacks to the main thread through mainHandler.
 */
package is.leap.android.core;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractStateMonitor implements StateMonitor {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Set<Listener> listeners = new HashSet<>();
    /**
     * Null until the first setState, so isInactive treats an unknown state as inactive.
     */
    public Boolean state;
    public boolean running = false;
    /**
     * -1 means no network handle has been recorded yet.
     */
    public long networkHandle = -1;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
        // Adding the first listener starts the subclass's monitoring through onStart.
        updateListening();
    }

    @Override
    public boolean isInactive() {
        return state == null || !state;
    }

    public abstract void onStart();

    public abstract void onStop();

    public void postNetworkChange(long newNetworkHandle) {
        // The first handle seen is only recorded and counts as unchanged, so no onNetworkChanged
        // fires for it.
        if (isUnchangedNetwork(newNetworkHandle)) return;
        this.networkHandle = newNetworkHandle;
        mainHandler.post(() -> {
          for (Listener listener : listeners) listener.onNetworkChanged();
        });
    }

    public final void updateListening() {
        if (!running && !listeners.isEmpty()) {
            onStart();
            running = true;
        } else if (running && listeners.isEmpty()) {
            onStop();
            running = false;
        }
    }

    public void setState(boolean newState) {
        // Repeated values are dropped, so setState(true) twice posts one notification; the null
        // check lets the very first call through.
        if (state != null && state == newState) return;
        state = newState;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onStateChanged(newState);
                }
            }
        });
    }

    public final boolean isUnchangedNetwork(long value) {
        if (networkHandle == -1) {
            networkHandle = value;
            return true;
        } else {
            return networkHandle == value;
        }
    }
}
