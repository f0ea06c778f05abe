/*
 * Coordinates the creator flow: start() builds one OkHttpClient shared by the configuration,
 * beacon and protocol managers, loads the Leap ID, then fetches the config on a background handler
 * thread. A successful config sets isConfigFetched, starts the beacon and shows the Scan QR
 * notification; until then start() never reaches protocolManager.start. Activity resume and pause
 * and network changes touch the beacon only while the protocol manager reports it is not
 * streaming, while a closed session restarts it unconditionally. reset and disconnect tear down
 * the beacon or the protocol side depending on whether streaming or capturing is active.
 */
package is.leap.android.creator.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import is.leap.android.creator.LeapCreatorCache;
import is.leap.android.creator.LeapCreatorInternal;
import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.connectivity.NetworkConnectivityProvider;
import is.leap.android.creator.connectivity.base.NetworkConnectivity;
import is.leap.android.creator.listeners.ActivityCallback;
import is.leap.android.creator.model.hierarchy.Hierarchy;
import is.leap.android.creator.service.LeapCreatorService;
import is.leap.android.creator.utils.AppUtils;

import okhttp3.OkHttpClient;

public class MasterManager implements BeaconManager.BeaconResponseListener, ProtocolManager.ProtocolListener, ActivityCallback, ConfigurationManager.ConfigurationListener, NetworkConnectivity.ConnectivityStateListener {
    private static final String TAG = "jiny_" + MasterManager.class.getCanonicalName();

    private OkHttpClient okHttpClient;
    private final BeaconManager beaconManager;
    private final NetworkConnectivity networkConnectivity;
    /**
     * Config fetches and start work run on this handler's thread, keeping the synchronous network
     * calls off the caller.
     */
    private final Handler handler;
    private final LeapUIDManager leapUIDManager;
    private final ProtocolManager protocolManager;
    private final ConfigurationManager configurationManager;
    private boolean isConfigFetched = false;
    public static final String APP_VERSION = "App Version: ";

    public interface FinishListener {
        void onFinish(Hierarchy hierarchy);
    }

    public MasterManager(Context context) {
        configurationManager = new ConfigurationManager(this);
        leapUIDManager = new LeapUIDManager();
        beaconManager = new BeaconManager(this);
        protocolManager = new ProtocolManager(this);
        networkConnectivity = NetworkConnectivityProvider.getNetworkConnectivity(context);
        HandlerThread handlerThread = AppUtils.getHandlerThread(TAG);
        handler = new Handler(handlerThread.getLooper());
    }

    private void initCache() {
        LeapCreatorCache.isLeapCreatorEnabled = true;
    }

    public void start(final String roomID) {
        initCache();
        initRESTClient();
        final String leapUID = leapUIDManager.fetchLeapUID();
        LeapCreatorLogger.d("Leap Id " + leapUID);
        beaconManager.setLeapUID(leapUID);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // While config is missing, this run only fetches it and ignores roomID; a later
                // start() call is needed to reach the room.
                if (!isConfigFetched) {
                    configurationManager.fetchConfig(leapUID);
                    return;
                }
                if (roomID == null || roomID.isEmpty()) {
                    // A null or empty roomID shows the Scan QR notification instead of starting
                    // the protocol.
                    showScanQRNotification();
                    return;
                }
                protocolManager.start(roomID);
            }
        });
    }

    private void initRESTClient() {
        okHttpClient = new OkHttpClient();
        configurationManager.setRESTClient(okHttpClient);
        beaconManager.setRESTClient(okHttpClient);
        protocolManager.setRESTClient(okHttpClient);
    }

    @Override
    public void onBeaconSuccess(String status) {
        Activity currentActivity = LeapCreatorInternal.getCurrentActivity();
        if (currentActivity != null && LeapCreatorCache.isLeapCreatorEnabled) {
            // A success with an activity in front and creator mode enabled stops the beacon,
            // clearing isFirstBeaconSent so a later resume sends the first POST again.
            beaconManager.stop();
        }
    }

    @Override
    public void onBeaconFailure() {
        LeapCreatorLogger.e(TAG + "Failed");
        if (beaconManager != null) {
            // stop() clears isFirstBeaconSent and the queued beacon; BeaconManager has already
            // marked itself paused, so a later resumeBeacon passes its guard.
            beaconManager.stop();
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        if (shouldSendBeacon()) {
            beaconManager.resumeBeacon();
        }
        if (protocolManager != null) {
            protocolManager.onActivityResume(activity);
        }
        // Network listening lasts only from an activity's resume to its pause.
        networkConnectivity.addListener(this);
    }

    private boolean shouldSendBeacon() {
        return isConfigFetched && protocolManager.isNotStreaming();
    }

    @Override
    public void onActivityPause() {
        if (shouldSendBeacon()) {
            beaconManager.pauseBeacon();
        }
        protocolManager.onActivityPause();

        networkConnectivity.removeListener(this);
    }

    @Override
    public void onSessionClosed() {
        // The toast and notification go to the main thread; the beacon restart below runs on the
        // calling thread without waiting for them.
        Handler handler = LeapCreatorInternal.getMainThread();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = LeapCreatorInternal.getCurrentActivity();

                if (context == null) {
                    return;
                }

                Toast.makeText(context, LeapCreatorCache.sessionTimeOutMessage, Toast.LENGTH_LONG).show();
                showScanQRNotification();
            }
        });
        beaconManager.start();
    }

    @Override
    public void onConfigFetched() {
        isConfigFetched = true;
        // start() and onNetworkStateChanged run fetchConfig on this class's handler thread, so the
        // first beacon POST runs there too.
        beaconManager.start();
        showScanQRNotification();
    }

    public void showScanQRNotification() {
        String version = APP_VERSION + LeapCreatorCache.appVersionName;
        LeapCreatorService.showNotification("Leap creator mode: ON", version, "Scan QR");
    }

    @Override
    public void onConfigFailed() {
        isConfigFetched = false;
        LeapCreatorLogger.e("Config pull failed for gId :: ");
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        // Network changes are ignored while streaming, and also when no activity is current.
        if (protocolManager.isNotStreaming() == false) return;

        final Context context = LeapCreatorInternal.getCurrentActivity();
        if (context == null) {
            return;
        }

        if (!isConnected) {
            // Only sets the flag and leaves any queued PUT in place; it lets resumeBeacon pass its
            // guard once the network returns.
            beaconManager.setBeaconPaused(true);
            LeapCreatorLogger.d("Leap Mirroring: No internet!, pausing beacon");
            return;
        }

        final String leapUID = leapUIDManager.getLeapUID();
        // A null ID means start() has not yet called fetchLeapUID, so nothing is retried.
        if (leapUID == null) return;

        if (!isConfigFetched) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    configurationManager.fetchConfig(leapUID);
                }
            });
            return;
        }

        beaconManager.resumeBeacon();
    }

    public void reset() {
        LeapCreatorService.hideNotification();

        // When idle, only the beacon is paused and stopped; otherwise only the protocol side is
        // stopped and reset, and the beacon is left as it is.
        if (protocolManager.isNotStreaming() && protocolManager.isNotCapturing()) {
            beaconManager.pauseBeacon();
            beaconManager.stop();
        } else {
            protocolManager.stopOperations();
            protocolManager.reset();
            protocolManager.resetSocketService();
            protocolManager.resetRoomId();
        }
    }

    public void onActivityCreated(Activity activity) {
        if (protocolManager != null) {
            protocolManager.onActivityResume(activity);
        }
    }

    public void disconnect() {
        // The beacon is stopped only when idle, while the protocol is reset and disconnected in
        // every case.
        if (protocolManager.isNotStreaming() && protocolManager.isNotCapturing()) {
            beaconManager.pauseBeacon();
            beaconManager.stop();
        }
        protocolManager.reset();
        protocolManager.disconnect();
        protocolManager.resetRoomId();
        protocolManager.resetSocketService();
    }
}
