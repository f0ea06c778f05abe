package is.leap.android.creator.networking;

import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.LeapCreatorRouterCache;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocketServiceImpl class.
 * <n>
 * WebSocketServiceImpl class provides methods to connect with WebSocketServer.
 *
 */
public class WebSocketServiceImpl extends WebSocketListener implements WebSocketService {


    private static final String TAG = "jiny_" + WebSocketServiceImpl.class.getCanonicalName() + ":";
    private static final int NORMAL_CLOSURE_STATUS = 1000;
    private final MessageListener messageListener;
    private WebSocket ws;
    private OkHttpClient okHttpClient;
    /**
     * Set when connect() starts the handshake, not in onOpen. Cleared only by cancel(), so a
     * failure or a server close leaves it true.
     */
    private boolean isSocketOpen = false;

    /**
     * Constructor. Accepts MessageListener object.
     *
     * @param messageListener listener notified with the id and type of each received command.
     */
    public WebSocketServiceImpl(final MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * This method takes in the okHttpClient instance and sets it on this instance.
     *
     * @param okHttpClient client used to open the websocket
     */
    @Override
    public void setRESTClient(final OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    @Override
    public void onOpen(final WebSocket webSocket, final Response response) {
        LeapCreatorLogger.d(TAG + "onOpen()");
    }

    @Override
    public void onMessage(final WebSocket webSocket, final String text) {
        try {
            LeapCreatorLogger.d(TAG + "Received Command : " + text);
            final JSONObject jsonObject = new JSONObject(text);
            // Both "id" and "type" must be present. get() throws JSONException for a missing key,
            // so that message is dropped without notifying the listener.
            messageListener.onMessage(jsonObject.get("id").toString(), jsonObject.get("type").toString());

        } catch (final JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    @Override
    public void onClosing(final WebSocket webSocket, final int code, final String reason) {
        LeapCreatorLogger.d(TAG + "onClosing");
        // Answers a server-initiated close with status 1000 (normal closure) to complete the close
        // handshake.
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
    }

    @Override
    public void onFailure(final WebSocket webSocket, final Throwable t, final Response response) {
        // A failure is only logged. The socket is not reconnected and isOpen() keeps returning
        // true.
        LeapCreatorLogger.d(TAG + "onFailure : Throwable : " + t.toString());
    }

    /**
     * This method connects to the websocket endpoint.
     */
    @Override
    public void connect() {

        // Without a client from setRESTClient this does nothing and ws stays null.
        if (okHttpClient == null) {
            return;
        }

        String url = getUrl();

        final Request request = new Request.Builder().url(url).build();
        // Passing this makes the callbacks above receive the socket's events. The connection is
        // established asynchronously after this returns.
        ws = okHttpClient.newWebSocket(request, this);
        isSocketOpen = true;
    }

    private String getUrl() {
        String url;
        // The router URL is used only when both flags are set.
        if (LeapCreatorRouterCache.isEnabled
                && LeapCreatorRouterCache.isRavenBaseURLEnabled) {
            url = LeapCreatorRouterCache.ravenBaseUrl;
            LeapCreatorLogger.d("Leap - Creator Streaming : Router Active : BaseUrl: " + url + " :API: " + url);
        } else {
            url = "wss://stream.service.example/ws";
        }
        return url;
    }

    /**
     * This method sends a ping request to WebSocketServer.
     */
    @Override
    public void ping(String roomId) {
        final JSONObject message = new JSONObject();
        try {
            message.put("commandType", "PING");
            // "end" is sent as the string "true", not as a JSON boolean.
            message.put("end", "true");
            send(roomId, "message", message);

        } catch (final JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    @Override
    public void pong(String roomId) {
        final JSONObject message = new JSONObject();
        try {
            message.put("commandType", "PONG");
            message.put("end", "true");
            send(roomId, "message", message);

        } catch (final JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }


    /**
     * This method sends message to WebSocketServer.
     *
     * @param roomId  room the packet is addressed to
     * @param action  action of the packet
     * @param message optional message payload
     */
    @Override
    public void send(final String roomId, final String action,
                     final JSONObject message) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room", roomId);
            if (message != null) {
                jsonObject.put("message", message);
            }
            jsonObject.put("action", action);
            jsonObject.put("source", "android");

            final String packet = jsonObject.toString();
            // Requires connect() to have created the socket first, otherwise ws is null here.
            ws.send(packet);

            // The whole packet is logged only when there is no message. With a message, only the
            // message itself is logged.
            final String jsonObjectStr = message != null ? "" : jsonObject.toString();
            LeapCreatorLogger.d(TAG + "action : " + action + " : jsonObject : " + jsonObjectStr + " : message : " + message);

        } catch (final JSONException jsonException) {
            LeapCreatorLogger.e(TAG + "action : " + action + " : JSONException : " + jsonException.getMessage());
        }
    }

    /**
     * This method cancels WebSocketServer connection.
     */
    @Override
    public void cancel() {
        isSocketOpen = false;
        if (ws == null) {
            return;
        }

        // The socket is cancelled when nothing is waiting to be sent, otherwise it is closed
        // after the queued messages. The dispatcher's executor is shut down either way, so this
        // client cannot run new calls afterwards.
        if (ws.queueSize() == 0L) {
            ws.cancel();
        } else {
            ws.close(NORMAL_CLOSURE_STATUS, null);
        }
        okHttpClient.dispatcher().executorService().shutdown();
    }

    @Override
    public long queueSize() {
        // Requires connect() to have created the socket.
        return ws.queueSize();
    }

    /**
     * This method checks the connection status of WebSocketServer.
     *
     * @return true once connect() has opened the socket and cancel() has not been called
     */
    @Override
    public boolean isOpen() {
        return isSocketOpen;
    }
}
