/*
 * Announces this device to a beacon endpoint over HTTP and keeps announcing it from a dedicated
 * handler thread. start sends a blocking POST first. A 200 reply marks the device discovered and
 * posts a runnable that sends PUT beacons, each of which reschedules itself after
 * AppConfig.beaconIntervalMillis. Every PUT response updates roomId and passes its status to the
 * listener, and an IOException on either request pauses the manager and reports failure. The
 * paused and discovered flags decide whether resume restarts from the POST or from the PUT loop,
 * while pause, stop and reset drop the shared runnable so ensureRunnable builds a fresh one on the
 * next post.
 */
package is.leap.android.creator.managers;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;

import is.leap.android.creator.AppConfig;
import is.leap.android.creator.LeapLogger;
import is.leap.android.creator.utils.AppUtils;
import is.leap.android.creator.networking.PermissionEndpoint;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends discovery beacons announcing this device as available for mirroring.
 * Runs a repeating beacon on a background thread and notifies a listener of server responses.
 */
public class BeaconManager {

    private static final String TAG = "jiny_" + BeaconManager.class.getCanonicalName();

    private final BeaconListener listener;
    private final OkHttpClient httpClient;
    /**
     * Owns the looper that every queued beacon runs on; postBeacon and the reschedule in
     * sendBeacon check that it is alive before posting.
     */
    private final HandlerThread beaconThread;
    public interface BeaconListener {
        void onBeaconSuccess(String viewerStatus);
        void onBeaconFailure();
    }

    private boolean paused = false;
    /**
     * Set only after the first POST returns 200, and tells resume whether the PUT loop can begin
     * directly.
     */
    private boolean discovered;
    private Handler beaconHandler;
    private String leapUID;
    private String roomId;
    /**
     * The same instance is both posted and rescheduled, so removeCallbacks on it cancels the
     * pending beacon; cancelScheduled and reset set it to null.
     */
    private Runnable beaconRunnable;

    public BeaconManager(BeaconListener listener, OkHttpClient httpClient) {
        this.listener = listener;
        this.httpClient = httpClient;
        this.beaconThread = AppUtils.createHandlerThread(TAG);
        beaconHandler = AppUtils.createHandler(beaconThread);
    }

    /**
     * Sets the leap id used in beacons.
     */
    public void setLeapUID(String leapUID) {
        this.leapUID = leapUID;
    }

    /**
     * Creates the runnable only when none exists, so a loop cancelled earlier restarts with a new
     * instance.
     */
    private void ensureRunnable() {

        if (beaconRunnable != null) return;
        beaconRunnable = new Runnable() {
            @Override
            public void run() {
                sendBeacon();
            }
        };
    }

    /**
     * Begins the repeating beacon loop.
     */
    public void start() {

        ensureRunnable();

        LeapLogger.logMessage("Sending Beacon Requests");
        setPaused(false);
        // The POST runs synchronously on the caller's thread, so start blocks until the request
        // finishes.
        sendFirstBeacon();
    }

    private void sendFirstBeacon() {

        LeapLogger.logMessage("sendFirstDiscoveryBeacon()");
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, buildPayload().toString());

        Request request = new Request.Builder()
                .url(PermissionEndpoint.getBaseUrl() + "alfred/api/v1/device/beacon")
                .addHeader("x-auth-id", AppUtils.getApiKey())
                .post(body)
                .build();

        try {
            Response res = httpClient.newCall(request).execute();

            LeapLogger.logMessage("sendFirstDiscoveryBeacon : Response : " + res.toString());
            // The body is closed at once because only the status code of the first beacon is used.
            res.body().close();
            // Any code other than 200 leaves discovered unchanged and schedules nothing, so no PUT
            // beacons follow.
            if (200 == res.code()) {
                discovered = true;
                setPaused(false);
                postBeacon();
            }
        } catch (IOException e) {
            LeapLogger.log(TAG + e.getMessage());
            setPaused(true);
            listener.onBeaconFailure();
        }
    }

    private void postBeacon() {
        if (!beaconThread.isAlive()) return;

        ensureRunnable();

        // The first PUT runs as soon as the handler thread reaches it; each later one is delayed
        // by sendBeacon itself.
        beaconHandler.post(beaconRunnable);
    }

    private void sendBeacon() {

        // Repeat beacons are PUTs. roomId is stored before the status callback, so the listener
        // sees the new room. A body missing either key is logged, but the loop still reschedules
        // after AppConfig.beaconIntervalMillis. An IOException ends the loop because nothing reschedules
        // it.
        LeapLogger.logMessage("sendDiscoveryBeacon()");

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, buildPayload().toString());
        Request request = new Request.Builder()
                .url(PermissionEndpoint.getBaseUrl() + "alfred/api/v1/device/beacon")
                .addHeader("x-auth-id", AppUtils.getApiKey())
                .put(body)
                .build();

        try {
            Response res = httpClient.newCall(request).execute();

            LeapLogger.logMessage("sendDiscoveryBeacon : Response : " + res.toString());
            try {
                JSONObject resObject = new JSONObject(res.body().string());
                setRoomId(resObject.getString("roomId"));
                listener.onBeaconSuccess(resObject.getString("status"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (beaconThread.isAlive()) {
                // The delay counts from the end of the previous response, so with an interval of
                // 5000 a PUT that returns at time t is sent again at about t+5000.
                beaconHandler.postDelayed(beaconRunnable, AppConfig.beaconIntervalMillis);
            }


        } catch (IOException e) {
            setPaused(true);
            listener.onBeaconFailure();
        }
    }

    /**
     * Both requests use this payload, so the POST and the PUT carry the same device fields,
     * including the current leapUID; a null leapUID leaves the id key out, because JSONObject.put
     * removes a key whose value is null.
     */
    private JSONObject buildPayload() {

        JSONObject beaconJson = new JSONObject();
        try {
            beaconJson.put("id", leapUID);
            beaconJson.put("name", Build.PRODUCT);
            beaconJson.put("type", "ANDROID");
            beaconJson.put("appApiKey", AppUtils.getApiKey());
            beaconJson.put("model", Build.MODEL);
            beaconJson.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            beaconJson.put("height", AppUtils.getScreenHeight());
            beaconJson.put("width", AppUtils.getScreenWidth());
            beaconJson.put("appVersionCode", AppConfig.appName);
            beaconJson.put("appVersionName", AppConfig.appVersion);
            beaconJson.put("authToolVersionCode", 1);
            beaconJson.put("authToolVersionName", "1.0.0-beta1");
            beaconJson.put("status", "AVAILABLE");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return beaconJson;
    }

    /**
     * Returns the room id received with the last beacon response.
     */
    public String getRoomId() {
        return roomId;
    }

    private void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Resumes beaconing after being paused.
     */
    public void resume() {

        // Does nothing unless the manager is paused, so calling it while beaconing is active posts
        // nothing extra.
        if (!paused) {
            return;
        }

        setPaused(false);
        // The choice between POST and PUT is made on the beacon thread, so the blocking request
        // runs off the caller's thread.
        beaconHandler.post(new Runnable() {
            @Override
            public void run() {

                setPaused(false);
                if (discovered) {
                    postBeacon();
                } else {
                    sendFirstBeacon();
                }
            }
        });
    }

    /**
     * Pauses beaconing.
     */
    public void pause() {
        setPaused(true);
        // discovered is kept, so a later resume goes straight back to PUT beacons.
        cancelScheduled();
    }

    /**
     * Fully stops the beacon loop.
     */
    public void stop() {
        // Clearing discovered means the next resume or start goes through the POST again.
        discovered = false;
        cancelScheduled();
    }

    private void cancelScheduled() {

        if (beaconHandler == null) {
            return;
        }

        beaconHandler.removeCallbacks(beaconRunnable);
        beaconRunnable = null;
    }

    /**
     * Resets the beacon state for a fresh start.
     */
    public void reset() {
        // Unlike stop, nothing is removed from the handler queue; the reference is dropped and
        // paused is set so that a following resume passes its guard.
        discovered = false;
        setPaused(true);

        if (beaconRunnable != null) {
            beaconRunnable = null;
        }
    }

    /**
     * Sets whether beaconing should be paused.
     */
    public void setPaused(boolean beaconPaused) {
        // paused is only a flag: it gates resume, but on its own it does not stop queued beacons.
        LeapLogger.logMessage("setBeaconPaused: " + beaconPaused);
        paused = beaconPaused;
    }
}
