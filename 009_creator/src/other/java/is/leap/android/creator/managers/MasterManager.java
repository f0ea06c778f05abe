/*
 * Ties together config fetching, beacon sending, mirroring and network monitoring for creator
 * mode, acting as the listener for each of them. The constructor wires itself into every manager
 * and starts a background handler thread. start() turns on caching, gives all three managers one
 * shared OkHttp client, starts the beacon, then runs the config fetch or the mirroring start on
 * that thread. The configFetched flag, set by the config callbacks, decides whether lifecycle and
 * network events resume or pause the beacon, or fetch the config again. The network listener is
 * added on activity resume and removed on activity pause.
 */
package is.leap.android.creator.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import is.leap.android.creator.ConnectionManager;
import is.leap.android.creator.CreatorConfig;
import is.leap.android.creator.LeapLogger;
import is.leap.android.creator.connectivity.NetworkMonitorFactory;
import is.leap.android.creator.connectivity.monitor.NetworkMonitor;
import is.leap.android.creator.listeners.ActivityCallback;
import is.leap.android.creator.model.feature.Feature;
import is.leap.android.creator.service.LeapCreatorService;
import is.leap.android.creator.utils.AppUtils;

import okhttp3.OkHttpClient;

public class MasterManager implements BeaconManager.BeaconListener, MirroringManager.MirroringListener, ActivityCallback, ConfigFetcher.ConfigListener, NetworkMonitor.NetworkStateListener {
    public static final String APP_VERSION = "App Version: ";
    private static final String LOG_TAG = MasterManager.class.getCanonicalName();

    private final BeaconManager beaconManager;
    private final MirroringManager mirroringManager;
    private final ConfigFetcher configFetcher;
    private final LeapIdProvider leapIdProvider;
    private final NetworkMonitor networkMonitor;

    /**
     * Runs on the dedicated HandlerThread, so config fetches and mirroring starts run off the
     * caller's thread.
     */
    private final Handler handler;
    private OkHttpClient restClient;
    /**
     * Set true by onConfigFetched and false by onConfigFailed; it is read on the handler thread
     * and on callback threads alike.
     */
    private boolean configFetched = false;

    public MasterManager(Context context) {
        this.configFetcher = new ConfigFetcher(this);
        this.leapIdProvider = new LeapIdProvider();
        this.beaconManager = new BeaconManager(this);
        this.mirroringManager = new MirroringManager(this);
        this.networkMonitor = NetworkMonitorFactory.create(context);

        HandlerThread handlerThread = AppUtils.createHandlerThread(LOG_TAG);
        this.handler = new Handler(handlerThread.getLooper());
    }

    private void initCache() {
        CreatorConfig.cacheEnabled = true;
    }

    /**
     * One client is shared by the three managers, and it is set before beaconManager.start in
     * start(), so the beacon already has it when it starts.
     */
    private void initRESTClient() {
        restClient = new OkHttpClient();
        configFetcher.setRESTClient(restClient);
        beaconManager.setRESTClient(restClient);
        mirroringManager.setRESTClient(restClient);
    }

    /**
     * Beacon pause and resume are tied to lifecycle and network events only after config has
     * arrived and while mirroring is active.
     */
    private boolean shouldSendBeacon() {
        return configFetched && mirroringManager.isActive();
    }

    /**
     * If config has not been fetched yet, the posted task only fetches it and roomID is ignored;
     * after that, a null or empty roomID shows the Scan QR notification and any other value starts
     * mirroring in that room.
     */
    public void start(final String roomID) {
        initCache();
        initRESTClient();

        // The id is resolved on the calling thread and captured for the posted task.
        final String leapUid = leapIdProvider.getLeapUid();
        LeapLogger.log("Acme Id " + leapUid);

        beaconManager.start(leapUid);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the task runs, not when it is posted, so a fetch finishing
                // in between changes the branch.
                if (!configFetched) {
                    configFetcher.fetchConfig(leapUid);
                } else {
                    if (roomID == null || roomID.isEmpty()) {
                        showScanQRNotification();
                    } else {
                        mirroringManager.start(roomID);
                    }
                }
            }
        });
    }

    @Override
    public void onBeaconSuccess(String json) {
        final Activity currentActivity = ConnectionManager.getCurrentActivity();
        // With no current activity the beacon keeps running.
        if (currentActivity == null) {
            return;
        }

        // start() sets cacheEnabled before the beacon begins, so after start the first successful
        // beacon stops further beacons.
        if (CreatorConfig.cacheEnabled) {
            beaconManager.stop();
        }
    }

    @Override
    public void onBeaconFailure() {
        LeapLogger.logError(LOG_TAG + "Failed");
        if (beaconManager != null) {
            beaconManager.stop();
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        if (shouldSendBeacon()) {
            beaconManager.resume();
        }

        if (mirroringManager != null) {
            mirroringManager.onActivityResume(activity);
        }

        // Paired with the unregister in onActivityPause, so network changes are handled only
        // between a resume and the next pause.
        networkMonitor.registerListener(this);
    }

    @Override
    public void onActivityPause() {
        if (shouldSendBeacon()) {
            beaconManager.pause();
        }
        mirroringManager.onActivityPause();

        networkMonitor.unregisterListener(this);
    }

    @Override
    public void onSessionClosed() {
        // The Toast needs the main thread, so it is posted there, while the beacon refresh below
        // runs at once on the calling thread.
        Handler handler = ConnectionManager.getMainHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Context context = ConnectionManager.getCurrentActivity();
                if (context == null) {
                    return;
                }
                Toast.makeText(context, CreatorConfig.sessionClosedText, Toast.LENGTH_LONG).show();
                showScanQRNotification();
            }
        });

        beaconManager.refresh();
    }

    @Override
    public void onConfigFetched() {
        // The flag is set before the refresh so that later shouldSendBeacon checks already see the
        // config as fetched.
        configFetched = true;
        beaconManager.refresh();

        showScanQRNotification();
    }

    public void showScanQRNotification() {
        final String info = APP_VERSION + CreatorConfig.versionName;
        LeapCreatorService.startNotificationService("Acme creator mode: ON",
                info,
                "Scan QR");
    }

    @Override
    public void onConfigFailed() {
        configFetched = false;
        LeapLogger.logError("Config pull failed for gId :: ");
    }

    /**
     * Offline, the beacon is paused through pause(true). Online with a stored id, the config is
     * fetched again on the handler thread if it is still missing; otherwise the beacon resumes.
     */
    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        // The mirroring service is not running. Do not carry forward with processing
        if (!mirroringManager.isActive()) {
            return;
        }

        final Context context = ConnectionManager.getCurrentActivity();
        if (context == null) {
            return;
        }

        if (!isConnected) {
            beaconManager.pause(true);
            LeapLogger.log("Acme Mirroring: No internet!, pausing beacon");
            return;
        }

        // The stored id is read here instead of calling getLeapUid; when it is null, nothing is
        // resumed or fetched.
        final String leapUid = leapIdProvider.getStoredLeapUid();
        if (leapUid == null) {
            return;
        }

        if (!configFetched) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    configFetcher.fetchConfig(leapUid);
                }
            });
        } else {
            beaconManager.resume();
        }
    }

    /**
     * A session that is active and paired keeps its mirroring and only has its beacon paused and
     * stopped; any other state has its mirroring session cleared and torn down.
     */
    public void reset() {
        LeapCreatorService.stopNotificationService();

        if (this.mirroringManager.isActive() && this.mirroringManager.isPaired()) {
            this.beaconManager.pause();
            this.beaconManager.stop();
        } else {
            this.mirroringManager.clearSession();
            this.mirroringManager.release();
            this.mirroringManager.reset();
            this.mirroringManager.cleanup();
        }
    }

    /**
     * Creation is forwarded as a resume to mirroring only; the network listener is not registered
     * here.
     */
    public void onActivityCreated(Activity activity) {
        if (this.mirroringManager != null) {
            this.mirroringManager.onActivityResume(activity);
        }
    }

    /**
     * The beacon is stopped only for an active, paired session, but mirroring is released,
     * stopped, cleaned up and reset in every case.
     */
    public void disconnect() {
        if (this.mirroringManager.isActive() && this.mirroringManager.isPaired()) {
            this.beaconManager.pause();
            this.beaconManager.stop();
        }

        this.mirroringManager.release();
        this.mirroringManager.stop();
        this.mirroringManager.cleanup();
        this.mirroringManager.reset();
    }

    public interface FeatureListener {
        void onResult(Feature feature);
    }
}
