/*
 * Announces this device to a backend and keeps it visible while the app runs, sharing the room id
 * the backend returns through getRoomId. The flags beaconPaused and beaconAcknowledged are the
 * state that the public calls share: startBeacons and resumeBeacons read them, and pauseBeacons,
 * stopBeacons and disableBeacons set them. Removing the queued runnable happens either on the
 * caller's thread (stopBeacons) or posted to the beacon thread (pauseBeacons). resumeBeacons then
 * restarts with the registering request when acknowledgement was lost and with the repeating
 * request otherwise.
 */
package is.leap.android.snap.managers;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import is.leap.android.snap.LeapSnapSDKInternal;
import is.leap.android.snap.Logger;
import is.leap.android.snap.SdkConfig;
import is.leap.android.snap.utils.SystemUtils;

/**
 * Sends device beacons on its own handler thread. A single POST registers the device, then a PUT
 * repeats every SdkConfig.beaconIntervalMillis ms until the loop is cancelled, paused or the thread
 * quits.
 */
public class BeaconManager {

    private static final String LOG_TAG = "acme_" + BeaconManager.class.getCanonicalName();

    private final BeaconListener listener;
    private final OkHttpClient httpClient;
    /**
     * Created once in the constructor; scheduleBeacon and sendBeacon check handlerThread.isAlive()
     * before posting, because a quit looper would not run the runnable.
     */
    private Handler handler;
    private HandlerThread handlerThread;

    private String roomId;
    private Runnable beaconRunnable;
    private String googleAdId;
    /**
     * Read only by resumeBeacons, which does nothing unless this is true; sendBeacon itself does
     * not consult it.
     */
    private boolean beaconPaused = false;
    /**
     * Set true only when the registering POST gets HTTP 200, and cleared by stopBeacons and
     * disableBeacons, so a later resume sends the POST again instead of the PUT loop.
     */
    private boolean beaconAcknowledged;

    public interface BeaconListener {
        void onBeaconSuccess(String status);

        void onBeaconFailure();
    }

    public BeaconManager(BeaconListener listener, OkHttpClient httpClient) {
        this.listener = listener;
        this.httpClient = httpClient;
        handlerThread = SystemUtils.createHandlerThread(LOG_TAG);
        handler = SystemUtils.createHandler(handlerThread);
        initBeaconRunnable();
    }

    /**
     * Recreates the runnable lazily because cancelBeacon and stopBeacons null it; the guard keeps
     * one instance, so removeCallbacks always targets the runnable that is actually queued.
     */
    private void initBeaconRunnable() {
        if (null != beaconRunnable) {
            return;
        }
        beaconRunnable = new Runnable() {
            @Override
            public void run() {
                sendBeacon();
            }
        };
    }

    /**
     * Blocking call that runs on whichever thread invokes it: the startBeacons caller, or the
     * beacon thread when resumeBeacons falls back to it.
     */
    private void sendFirstBeacon() {
        Logger.log("sendFirstDiscoveryBeacon()");
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody payload = RequestBody.create(JSON, buildBeaconPayload().toString());

        String url = "https://api.example/api/v1/device/beacon";
        Request request = new Request.Builder()
                .url(url)
                .addHeader("x-auth-id", LeapSnapSDKInternal.apiKey)
                .post(payload)
                .build();
        try {
            Response response = httpClient.newCall(request).execute();
            Logger.log("sendFirstDiscoveryBeacon : Response : " + response.toString());
            response.close();
            // The status code stays readable after close, which only releases the body. A non-200
            // answer neither starts the loop nor calls onBeaconFailure, so the flags stay as they
            // were.
            if (HttpURLConnection.HTTP_OK == response.code()) {
                beaconAcknowledged = true;
                setBeaconPaused(false);
                scheduleBeacon();
            }
        } catch (IOException e) {
            Logger.logMessage(LOG_TAG + e.getMessage());
            setBeaconPaused(true);
            listener.onBeaconFailure();
        }
    }

    /**
     * Posts with no delay, so the first PUT follows the POST at once; later PUTs are spaced by
     * sendBeacon's own postDelayed.
     */
    private void scheduleBeacon() {
        if (!handlerThread.isAlive()) {
            return;
        }
        initBeaconRunnable();
        handler.post(beaconRunnable);
    }

    private void sendBeacon() {
        Logger.log("sendDiscoveryBeacon()");
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody payload = RequestBody.create(JSON, buildBeaconPayload().toString());

        String url = "https://api.example/api/v1/device/beacon";
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("x-auth-id", LeapSnapSDKInternal.apiKey)
                .put(payload)
                .build();
        try {
            Response response = httpClient.newCall(request).execute();
            Logger.log("sendDiscoveryBeacon : Response : " + response.toString());
            try {
                // A missing roomId throws before setRoomId, so the old room id stays; a missing
                // status throws after the new room id is stored but before the listener hears of
                // it. Either way the JSONException is caught and the loop still reschedules.
                final String responseString = response.body().string();
                final JSONObject res = new JSONObject(responseString);
                setRoomId(res.getString("roomId"));
                listener.onBeaconSuccess(res.getString("status"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Rescheduling does not depend on the HTTP status; only an IOException ends the loop,
            // by skipping this repost.
            if (handlerThread.isAlive()) {
                handler.postDelayed(beaconRunnable, SdkConfig.beaconIntervalMillis);
            }
        } catch (IOException e) {
            setBeaconPaused(true);
            listener.onBeaconFailure();
        }
    }

    /**
     * googleAdId is null until setGoogleAdId runs, and org.json drops a key put with a null value,
     * so early beacons carry no id field.
     */
    private JSONObject buildBeaconPayload() {
        JSONObject beaconJson = new JSONObject();
        try {
            beaconJson.put("id", googleAdId);
            beaconJson.put("name", Build.PRODUCT);
            beaconJson.put("type", "ANDROID");
            beaconJson.put("appApiKey", LeapSnapSDKInternal.apiKey);
            beaconJson.put("model", Build.MODEL);
            beaconJson.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            beaconJson.put("height", SystemUtils.getCurrentScreenHeight());
            beaconJson.put("width", SystemUtils.getCurrentScreenWidth());
            PackageInfo packageInfo = SystemUtils.getPackageInfo(LeapSnapSDKInternal.getInstance().getContext());
            // Without package info the two app version fields are simply left out.
            if (null != packageInfo) {
                beaconJson.put("appVersionCode", SystemUtils.getVersionCode(packageInfo));
                beaconJson.put("appVersionName", packageInfo.versionName);
            }
            beaconJson.put("authToolVersionCode", 1);
            beaconJson.put("authToolVersionName", "1.0.0-alpha1");
            beaconJson.put("status", "AVAILABLE");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return beaconJson;
    }

    private void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Runs on the beacon thread via pauseBeacons, so it is ordered after any sendBeacon already
     * executing there and also removes the repost that call just queued.
     */
    private void cancelBeacon() {
        if (null == handler) {
            return;
        }
        handler.removeCallbacks(beaconRunnable);
        beaconRunnable = null;
    }

    public void setGoogleAdId(String googleAdId) {
        this.googleAdId = googleAdId;
    }

    public void startBeacons() {
        Logger.log("Sending Beacon Requests");
        setBeaconPaused(false);
        sendFirstBeacon();
    }

    /**
     * Runs on the caller's thread and also clears acknowledgement, so the next resume starts over
     * with the POST.
     */
    public void stopBeacons() {
        beaconAcknowledged = false;
        if (null != handler) {
            handler.removeCallbacks(beaconRunnable);
            beaconRunnable = null;
        }
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Clearing the flag here, before posting, makes a second resume that comes before the posted
     * task runs return early instead of queuing another restart.
     */
    public void resumeBeacons() {
        if (!beaconPaused) {
            return;
        }
        setBeaconPaused(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                setBeaconPaused(false);
                if (beaconAcknowledged) {
                    scheduleBeacon();
                } else {
                    sendFirstBeacon();
                }
            }
        });
    }

    /**
     * The flag changes at once, but removal is posted to the beacon thread so it lands after an
     * in-flight PUT has queued its delayed repost.
     */
    public void pauseBeacons() {
        setBeaconPaused(true);
        if (null == handler) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelBeacon();
            }
        });
    }

    /**
     * Only flags change; because acknowledgement is cleared, a following resumeBeacons restarts
     * from the registering POST.
     */
    public void disableBeacons() {
        beaconAcknowledged = false;
        setBeaconPaused(true);
    }

    public void setBeaconPaused(boolean beaconPaused) {
        Logger.log("setBeaconPaused: " + beaconPaused);
        this.beaconPaused = beaconPaused;
    }
}
