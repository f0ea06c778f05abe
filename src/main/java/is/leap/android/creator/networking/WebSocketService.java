package is.leap.android.creator.networking;

import org.json.JSONObject;

/**
 * Socket client for sending room messages and receiving commands.
 */
public interface WebSocketService {

    /**
     * Establish the ws connection
     */
    void connect();

    /**
     * Send ping
     */
    void ping(String room);

    /**
     * Send pong
     */
    void pong(String room);

    /**
     * Send the message
     * @param action
     * @param jsonObject
     */
    void send(String room, String action, JSONObject jsonObject);


    /**
     * To close the WS connection
     */
    void cancel();

    /**
     * Size of the current outgoing queue.
     */
    long queueSize();

    /**
     * Each incoming message must have id and type fields; both are passed on as strings.
     */
    interface CommandListener {

        /**
         * This is invoked when a message is received over the ws connection
         */
        void onCommand(String id, String type);
    }


}
