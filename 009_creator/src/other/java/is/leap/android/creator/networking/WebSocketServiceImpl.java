/*
 * Relays JSON packets between the app and a room over an OkHttp WebSocket, and hands each incoming
 * command's id and type to the MessageListener. setRESTClient must come before connect, because
 * connect returns silently without a client. The connected flag is set by connect and cleared by
 * cancel, onFailure or onClosing. The callbacks clear it only when the event comes from the
 * current socket, so a stale socket cannot mark a newer one closed. Each packet sent wraps the
 * optional message with the room, the action and a fixed "android" source.
 */
package is.leap.android.creator.networking;

import is.leap.android.creator.LeapLogger;
import is.leap.android.creator.RouterConfig;
import is.leap.android.creator.utils.AppUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketServiceImpl extends WebSocketListener implements WebSocketService {
    private static final String LOG_PREFIX = WebSocketServiceImpl.class.getCanonicalName() + ":";
    public static final String ANDROID = "android";

    private final MessageListener messageListener;

    private OkHttpClient okHttpClient;

    private WebSocket webSocket;

    /**
     * Backs isOpen and is true from connect onward, even before onOpen runs.
     */
    private boolean connected = false;

    public WebSocketServiceImpl(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * The router's base URL wins when the router is active and streaming is enabled; otherwise the
     * URL is a regional relay if the current region is valid, or the default relay if not.
     */
    private String getUrl() {
        if (RouterConfig.routerActive && RouterConfig.streamingEnabled) {
            final String baseUrl = RouterConfig.baseUrl;
            LeapLogger.log("Acme - Creator Streaming : Router Active : " + "BaseUrl: " + baseUrl + " :API: " + baseUrl);

            return baseUrl;
        }

        final String env = "prod";
        if ("prod".equals(env) && AppUtils.isValidRegion(AppUtils.getCurrentRegion())) {
            return "wss://relay-" + AppUtils.regionSuffix(AppUtils.getCurrentRegion()) + ".acme.example/ws";
        } else {
            return "wss://relay.acme.example/ws";
        }
    }

    @Override
    public void setRESTClient(OkHttpClient client) {
        okHttpClient = client;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        LeapLogger.log(LOG_PREFIX + "onOpen()");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            LeapLogger.log(LOG_PREFIX + "Received Command : " + text);
            final JSONObject jsonObject = new JSONObject(text);

            // A missing "id" or "type" makes get throw JSONException, which is caught below, so
            // the listener is not called; toString turns a numeric id such as 42 into "42".
            final String messageId = jsonObject.get("id").toString();
            final String type = jsonObject.get("type").toString();
            messageListener.onCommand(messageId, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        LeapLogger.log(LOG_PREFIX + "onClosing");
        // A socket replaced by a newer connect may still report closing, and this check keeps that
        // from clearing the new socket's flag.
        if (webSocket == this.webSocket) {
            connected = false;
        }
        // Answers the peer's close with the normal closure code 1000.
        webSocket.close(1000, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        LeapLogger.log(LOG_PREFIX + "onFailure : Throwable : " + t.toString());
        if (webSocket == this.webSocket) {
            connected = false;
        }
    }

    @Override
    public void connect() {
        // With no client set, no socket is created and isOpen stays false.
        if (okHttpClient == null) {
            return;
        }

        final String baseUrl = getUrl();
        final Request request = new Request.Builder().url(baseUrl).build();

        webSocket = okHttpClient.newWebSocket(request, this);
        // Set when the socket is requested, before onOpen. isOpen reports this flag, and onFailure
        // or onClosing clears it.
        connected = true;
    }

    /**
     * For example, ping("r1") sends a packet with room "r1", action "message", source "android"
     * and message {commandType "PING", end "true"}; "end" is the string "true", not a boolean.
     */
    @Override
    public void ping(String roomId) {
        final JSONObject message = new JSONObject();
        try {
            message.put("commandType", "PING");
            message.put("end", "true");

            send(roomId, "message", message);
        } catch (JSONException e) {
            LeapLogger.logError(LOG_PREFIX + "ping: JSONException : " + e.getMessage());
        }
    }

    @Override
    public void pong(String roomId) {
            final JSONObject message = new JSONObject();
        try {
            message.put("commandType", "PONG");
            message.put("end", "true");

            send(roomId, "message", message);
        } catch (JSONException e) {
            LeapLogger.logError(LOG_PREFIX + "pong: JSONException : " + e.getMessage());
        }
    }

    /**
     * Builds the envelope as room, optional message, action and source; a null message leaves out
     * the "message" key entirely.
     */
    @Override
    public void send(String roomId, String action, JSONObject message) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room", roomId);
            if (message != null) {
                jsonObject.put("message", message);
            }
            jsonObject.put("action", action);
            jsonObject.put("source", ANDROID);

            final String messageNew = jsonObject.toString();
            // webSocket is assigned in connect, so send, ping and pong are for use after connect.
            webSocket.send(messageNew);

            // The whole packet is only logged when there is no message to log separately
            String jsonMsg = "";
            if (message == null) {
                jsonMsg = jsonObject.toString();
            }

            LeapLogger.log(LOG_PREFIX + "action : " + action + " : jsonObject : " + jsonMsg + " : message : " + message);
        } catch (JSONException e) {
            LeapLogger.logError(LOG_PREFIX + "action : " + action + " : JSONException : " + e.getMessage());
        }
    }

    /**
     * The flag is cleared first, so isOpen is false even when no socket exists. OkHttp's queueSize
     * counts bytes not yet sent: zero cancels the socket at once, and any other value closes it
     * with code 1000 so that queued data can still go out. Shutting down the dispatcher's executor
     * then stops it from taking new work, which affects every asynchronous call made through this
     * client.
     */
    @Override
    public void cancel() {
        connected = false;

        if (webSocket == null) {
            return;
        }

        // While messages are still queued the socket is closed gracefully instead of cancelled.
        if (webSocket.queueSize() == 0) {
            webSocket.cancel();
        } else {
            webSocket.close(1000, null);
        }

        // Shut down the dispatcher's executor.
        okHttpClient.dispatcher().executorService().shutdown();
    }

    /**
     * Delegates to the socket, so it needs connect to have run first.
     */
    @Override
    public long queueSize() {
        return webSocket.queueSize();
    }

    @Override
    public boolean isOpen() {
        return connected;
    }
}
