/*
 * Contract for a websocket client that also accepts a REST client through RestClientInterface.
 * MessageListener receives each incoming message's id and type.
 */
package is.leap.android.creator.networking;

import is.leap.android.creator.listeners.RestClientInterface;

import org.json.JSONObject;

/**
 * WebSocketService class.
 * <n>
 * WebSocketService class provides methods to connect with WebSocketServer.
 *
 */
public interface WebSocketService extends RestClientInterface {

    void connect();

    long queueSize();

    void send(String roomId, String action, JSONObject message);

    void cancel();

    boolean isOpen();

    void ping(String roomId);

    void pong(String roomId);

    interface MessageListener {

        void onMessage(String id, String type);
    }
}
