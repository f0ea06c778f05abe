/*
 * Opens one OkHttp WebSocket and routes traffic both ways. connect dials either the router's
 * address or a fixed socket URL, incoming text frames are parsed and handed to the
 * CommandListener, and send, ping and pong wrap payloads in a room envelope. connect must run
 * first, because send and queueSize use the socket it creates, while cancel tolerates a missing
 * socket.
 */
package is.leap.android.creator.networking;

import is.leap.android.creator.LeapLogger;
import is.leap.android.creator.LeapRouter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketServiceImpl extends WebSocketListener implements WebSocketService {

    private static final String TAG = "orbit_" + WebSocketServiceImpl.class.getCanonicalName() + ":";
    private final CommandListener messageListener;
    private final OkHttpClient httpClient;
    /**
     * Null until connect assigns it; each connect call replaces it.
     */
    private WebSocket socket;

    public WebSocketServiceImpl(CommandListener listener, OkHttpClient client) {

        messageListener = listener;
        this.httpClient = client;
    }

    private String getUrl() {
        // Checks routerReady rather than the routerListening flag used for HTTP, and uses the
        // router token itself as the socket URL.
        if(LeapRouter.routerConnected&&LeapRouter.routerReady) {
            String base = LeapRouter.routerToken;
            LeapLogger.logMessage("Acme - Creator Streaming : Router Active : BaseUrl: "+base+" :API: "+base);
            return base;
        }
        else {
            return "wss://socket.example/ws";
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        LeapLogger.logMessage(TAG  +"onOpen()");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {

        try {
            LeapLogger.logMessage(TAG + "Received Command : " + text);
            // Each frame must be a JSON object with id and type. If either is missing or the text
            // is not JSON, the JSONException is printed and the listener is not called. Values are
            // passed as strings, so an id of 42 arrives as "42".
            JSONObject jsonObject = new JSONObject(text);
            messageListener.onCommand(jsonObject.get("id").toString(),jsonObject.get("type").toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        LeapLogger.logMessage(TAG + "onClosing");
        // Answers the peer's close with status 1000, normal closure, so the closing handshake
        // completes.
        webSocket.close(1000, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        LeapLogger.logMessage(TAG + "onFailure : Throwable : " + t.toString());
    }

    @Override
    public void connect() {

        String url = getUrl();
        Request request = new Request.Builder()
                .url(url)
                .build();

        socket = httpClient.newWebSocket(request, this);
    }

    @Override
    public void ping(String roomId) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("commandType", "PING");
            // end is sent as the string "true", not as a JSON boolean.
            jsonObject.put("end", "true");
            send(roomId, "message", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pong(String roomId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("commandType", "PONG");
            jsonObject.put("end", "true");
            send(roomId, "message", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void send(String roomId, String action, JSONObject message) {

        // Builds the envelope with room, message, action and source "android", leaving message out
        // when it is null; send("r1", "join", null) sends
        // {"room":"r1","action":"join","source":"android"}.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("room", roomId);
            if (message != null) {

                jsonObject.put("message", message);
            }
            jsonObject.put("action", action);
            jsonObject.put("source", "android");

            socket.send(jsonObject.toString());

            String jsonObjectStr;
            // The log shows the whole envelope only for sends without a message; with a message it
            // logs an empty string in its place.
            if(message == null){
                jsonObjectStr = jsonObject.toString();
            } else {
                jsonObjectStr = "";
            }
            LeapLogger.logMessage(TAG + "action : " + action + " : jsonObject : " + jsonObjectStr);
        } catch (JSONException e) {

            LeapLogger.log(TAG + "action : " + action + " : JSONException : " + e.getMessage());
        }
    }

    @Override
    public void cancel() {

        if (null == socket) {

            return;
        }
        socket.cancel();
    }

    @Override
    public long queueSize() {

        // OkHttp reports the bytes enqueued but not yet transmitted.
        return socket.queueSize();
    }
}
