/*
 * Contract for a room-based socket service: open a connection, send actions, ping and pong a room,
 * cancel, and report the queued size and open state.
 */
package is.leap.android.creator.networking;

import is.leap.android.creator.listeners.ServiceListener;

import org.json.JSONObject;

public interface WebSocketService extends ServiceListener {
    interface MessageListener {
        void onCommand(String messageId, String type);
    }

    void connect();
    void send(String roomId, String action, JSONObject message);
    void ping(String roomId);
    void pong(String roomId);
    void cancel();

    long queueSize();
    boolean isOpen();
}
