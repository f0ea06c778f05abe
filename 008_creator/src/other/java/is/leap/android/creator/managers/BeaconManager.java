/*
 * Announces this device to the beacon endpoint so it can be found, then keeps repeating that
 * announcement on a dedicated handler thread. start() sends one POST synchronously on the caller's
 * thread. A 200 reply sets isFirstBeaconSent and posts the repeating runnable, which sends PUT
 * beacons, stores the roomId from each reply and reschedules itself every
 * LeapCreatorCache.beaconInterval milliseconds. An IOException on either request marks the beacon
 * paused and calls onBeaconFailure. pauseBeacon, resumeBeacon, stop and reset share the
 * isBeaconPaused and isFirstBeaconSent flags, which decide whether the next resume sends a fresh
 * POST or only restarts the PUT loop.
 */
package is.leap.android.creator.managers;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import is.leap.android.creator.LeapCreatorCache;
import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.listeners.RestClientInterface;
import is.leap.android.creator.networking.BaseDownloadManager;
import is.leap.android.creator.utils.AppUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconManager implements RestClientInterface {
    private static final String TAG = "jiny_" + BeaconManager.class.getCanonicalName();

    private final BeaconResponseListener beaconResponseListener;

    /**
     * All repeat beacons and resume work are posted to this handler; the isAlive checks stop new
     * posts once its thread has ended.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Created lazily by setDiscoveryRunnable and set back to null by removeBeaconHandler and
     * reset, so the next start or resume builds a fresh one.
     */
    private Runnable runnable;

    private String roomId;
    private String leapUID;
    private boolean isBeaconPaused = false;
    /**
     * Chooses the path resumeBeacon takes: true means the POST already got a 200 and only the PUT
     * loop is restarted; stop and reset clear it so the POST is sent again.
     */
    private boolean isFirstBeaconSent;
    private OkHttpClient okHttpClient;

    public BeaconManager(BeaconResponseListener listener) {
        this.beaconResponseListener = listener;
        handlerThread = AppUtils.getHandlerThread(TAG);
        handler = AppUtils.getHandler(handlerThread);
    }

    @Override
    public void setRESTClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    public void setLeapUID(String leapUID) {
        this.leapUID = leapUID;
    }

    /**
     * okHttpClient must be set first, since the first POST uses it without a null check.
     */
    public void start() {
        setDiscoveryRunnable();
        LeapCreatorLogger.d("Sending Beacon Requests");
        setBeaconPaused(false);
        sendFirstDiscoveryBeacon();
    }

    private void setDiscoveryRunnable() {
        if (runnable != null) return;

        runnable = new Runnable() {
            @Override
            public void run() {
                sendDiscoveryBeacon();
            }
        };
    }

    private void sendFirstDiscoveryBeacon() {
        LeapCreatorLogger.d("sendFirstDiscoveryBeacon()");
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, getBeaconPayload().toString());
        Request request = new Request
                .Builder()
                .url(BaseDownloadManager.getUrl() + "alfred/api/v1/device/beacon")
                .addHeader("x-auth-id", AppUtils.getAPIKey())
                .post(body)
                .build();
        try {
            Response firstBeaconResponse = okHttpClient.newCall(request).execute();
            LeapCreatorLogger.d("sendFirstDiscoveryBeacon : Response : " + firstBeaconResponse.toString());
            firstBeaconResponse.close();

            // Any other status leaves the loop unstarted and reports neither success nor failure;
            // code() can still be read after close().
            if (200 == firstBeaconResponse.code()) {
                isFirstBeaconSent = true;
                setBeaconPaused(false);
                sendNextDiscoveryBeacons();
            }
        } catch (IOException ie) {
            LeapCreatorLogger.e(TAG + ie.getMessage());
            setBeaconPaused(true);
            beaconResponseListener.onBeaconFailure();
        }
    }

    private void sendNextDiscoveryBeacons() {
        if (!handlerThread.isAlive()) return;
        setDiscoveryRunnable();
        handler.post(runnable);
    }

    public void stop() {
        isFirstBeaconSent = false;
        removeBeaconHandler();
    }

    private void sendDiscoveryBeacon() {
        if (okHttpClient == null) return;

        LeapCreatorLogger.d("sendDiscoveryBeacon()");

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, getBeaconPayload().toString());
        Request request = new Request
                .Builder()
                .url(BaseDownloadManager.getUrl() + "alfred/api/v1/device/beacon")
                .addHeader("x-auth-id", AppUtils.getAPIKey())
                .put(body)
                .build();
        try {
            Response firstBeaconResponse = okHttpClient.newCall(request).execute();
            LeapCreatorLogger.d("sendDiscoveryBeacon : Response : " + firstBeaconResponse.toString());
            try {
                // Both roomId and status are required; a JSONException only prints the trace,
                // leaves roomId as it was and skips onBeaconSuccess, and the loop still
                // reschedules below.
                String response = firstBeaconResponse.body().string();
                JSONObject res = new JSONObject(response);
                setRoomId(res.getString("roomId"));
                beaconResponseListener.onBeaconSuccess(res.getString("status"));
            } catch (JSONException je) {
                je.printStackTrace();
            }

            if (!handlerThread.isAlive()) return;
            // Repeats with the interval ConfigurationManager stored from the config, e.g. an
            // interval of "5000" gives one PUT every 5000 ms; an IOException skips this, so the
            // loop ends until it is resumed.
            handler.postDelayed(runnable, LeapCreatorCache.beaconInterval);

        } catch (IOException ie) {
            setBeaconPaused(true);
            beaconResponseListener.onBeaconFailure();
        }
    }

    /**
     * The same payload goes with the first POST and every PUT; status is always AVAILABLE, and a
     * null leapUID drops the id key because org.json's put removes a key given null.
     */
    private JSONObject getBeaconPayload() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", leapUID);
            jsonObject.put("name", Build.PRODUCT);
            jsonObject.put("type", "ANDROID");
            jsonObject.put("appApiKey", AppUtils.getAPIKey());
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            jsonObject.put("height", AppUtils.getScreenHeight());
            jsonObject.put("width", AppUtils.getScreenWidth());
            jsonObject.put("appVersionCode", LeapCreatorCache.appVersionCode);
            jsonObject.put("appVersionName", LeapCreatorCache.appVersionName);
            jsonObject.put("authToolVersionCode", 1);
            jsonObject.put("authToolVersionName", "1.3.3");
            jsonObject.put("status", "AVAILABLE");

        } catch (JSONException je) {
            je.printStackTrace();
        }

        return jsonObject;
    }

    private void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Null until a PUT reply has been parsed.
     */
    public String getRoomId() {
        return this.roomId;
    }

    /**
     * Does nothing unless paused. The work is posted to the beacon thread so the network call
     * stays off the caller's thread. If the first beacon already succeeded, this clears the flag
     * and restarts the repeating loop.
     */
    public void resumeBeacon() {
        if (!isBeaconPaused) return;

        // Cleared before posting so a second call that arrives before the task runs returns early
        // instead of queuing another beacon.
        setBeaconPaused(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                setBeaconPaused(false);
                if (isFirstBeaconSent) {
                    sendNextDiscoveryBeacons();
                    return;
                }
                sendFirstDiscoveryBeacon();
            }
        });
    }

    /**
     * Removes any queued PUT, so a pause stops the loop rather than only setting the flag.
     */
    public void pauseBeacon() {
        setBeaconPaused(true);
        removeBeaconHandler();
    }

    private void removeBeaconHandler() {
        if (handler == null) return;
        handler.removeCallbacks(runnable);
        runnable = null;
    }

    /**
     * Marks the beacon paused with isFirstBeaconSent cleared, so the next resumeBeacon passes its
     * guard and sends the POST again rather than restarting the PUT loop.
     */
    public void reset() {
        isFirstBeaconSent = false;
        setBeaconPaused(true);
        if (runnable != null) runnable = null;
    }

    /**
     * Only records the flag, which resumeBeacon reads as its guard; it starts or stops no request
     * itself.
     */
    public void setBeaconPaused(boolean beaconPaused) {
        LeapCreatorLogger.d("setBeaconPaused: " + beaconPaused);
        isBeaconPaused = beaconPaused;
    }

    public interface BeaconResponseListener {
        void onBeaconSuccess(String status);

        void onBeaconFailure();
    }
}
