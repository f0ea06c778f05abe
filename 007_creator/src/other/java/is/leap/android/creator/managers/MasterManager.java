/*
 * Coordinates the creator flow: it fetches configuration, runs discovery beacons, asks the user
 * for mirroring permission and hands over to a streaming session, reacting to callbacks from each
 * manager and to activity and network changes. start reads or creates the leap id, then fetches
 * the config on a private handler thread; a successful fetch starts beaconing and shows a
 * foreground notification. A PERMISSION_NEEDED beacon status stops beaconing and requests
 * permission. Three seconds after a status is reported, it either starts a session in the beacon's
 * room or restarts beaconing. Beaconing follows the activity's pause and resume only once the
 * config has loaded and no stream is active.
 */
package is.leap.android.creator.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import is.leap.android.creator.AppConfig;
import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.LeapLogger;
import is.leap.android.creator.network.NetworkMonitorFactory;
import is.leap.android.creator.network.core.NetworkMonitor;
import is.leap.android.creator.utils.AppUtils;
import is.leap.android.creator.utils.PreviewLauncher;
import is.leap.android.creator.listeners.ActivityCallback;
import is.leap.android.creator.model.hierarchy.Hierarchy;
import is.leap.android.creator.service.LeapCreatorService;

import okhttp3.OkHttpClient;

public class MasterManager implements BeaconManager.BeaconListener, PermissionManager.PermissionListener, SessionManager.SessionListener, ActivityCallback, ConfigManager.ConfigListener, NetworkMonitor.NetworkStateListener {

    private static final String TAG = "jiny_" + MasterManager.class.getCanonicalName();
    public interface ResultListener {
        void onResult(Hierarchy hierarchy);
    }

    private final BeaconManager beaconManager;
    private PermissionManager permissionManager;
    private final SessionManager streamManager;
    private final ConfigManager configManager;
    private final NetworkMonitor networkMonitor;
    private final OkHttpClient httpClient;
    private final LeapIdProvider leapIdProvider;

    /**
     * Set by the config callbacks; shouldSendBeacon and the network handler check it so that
     * beaconing does not begin before AppConfig is filled in.
     */
    private boolean configFetched = false;
    /**
     * Tracks the foreground state, so a permission timeout or rejection restarts beaconing only
     * while an activity is visible.
     */
    private boolean activityResumed = false;

    /**
     * Runs the blocking config fetch off the caller's thread, and with it the config callbacks and
     * the first POST beacon; it also carries the delayed handling of permission statuses.
     */
    private final Handler handler;

    public MasterManager(Context context) {
        httpClient = new OkHttpClient();
        configManager = new ConfigManager(this, httpClient);
        leapIdProvider = new LeapIdProvider();
        beaconManager = new BeaconManager(this, httpClient);
        streamManager = new SessionManager(this, httpClient);
        networkMonitor = NetworkMonitorFactory.createMonitor(context);
        HandlerThread thread = AppUtils.createHandlerThread(TAG);
        handler = new Handler(thread.getLooper());
    }

    private void initCache() {
        AppConfig.sdkEnabled = true;
    }

    private boolean shouldSendBeacon() {
        return configFetched && streamManager.isNotStreaming();
    }

    public void start() {
        initCache();
        String leapId = leapIdProvider.getOrCreateLeapUID();
        LeapLogger.logMessage("Leap Id "+leapId);
        beaconManager.setLeapUID(leapId);

        // fetchConfig blocks on the network, so it runs on the handler thread instead of the
        // caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                configManager.fetchConfig(leapId);
            }
        });
    }

    @Override
    public void onBeaconSuccess(String status) {

        Activity current = CreatorSdk.getCurrentActivity();
        // A status that arrives with no activity shown, or while the SDK is disabled, is dropped.
        if (current == null) return;
        if (!AppConfig.sdkEnabled) return;

        switch (status) {
            case "PERMISSION_NEEDED": {
                // stop clears discovered, so after the user's decision beaconing has to start
                // again with a fresh POST.
                beaconManager.stop();
                // The PermissionManager is created on the first request and reused after that,
                // pointed at the current activity.
                if (permissionManager == null) {
                    permissionManager = new PermissionManager(this, current, httpClient);
                } else {
                    permissionManager.setActivity(current);
                }
                permissionManager.requestPermission();
                break;
            }
        }
    }

    @Override
    public void onBeaconFailure() {
        LeapLogger.log(TAG + "Failed");
        if (beaconManager != null) {
            beaconManager.stop();
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        activityResumed = true;

        if (shouldSendBeacon()) {
            beaconManager.resume();
        }
        if (streamManager != null) {
            streamManager.onActivityResume(activity);
        }
        networkMonitor.addListener(this);
    }

    @Override
    public void onActivityPause() {
        activityResumed = false;

        if (permissionManager != null) {
            // A dialog that is still showing when the activity pauses counts as a rejection.
            if (permissionManager.isDialogShowing()) {
                onPermissionRejected();
            }
            permissionManager.release();
        }
        // Uses the same condition as onActivityResume, so pause and resume stay paired.
        if (shouldSendBeacon()) {
            beaconManager.pause();
        }
        streamManager.onActivityPause();

        networkMonitor.removeListener(this);
    }

    @Override
    public void onPermissionGranted() {
        LeapLogger.logMessage("Permission Granted");
        PreviewLauncher.launch();
        if (permissionManager != null) {
            permissionManager.updatePermissionStatus(leapIdProvider.getLeapUID(), "GRANTED");
        }
    }

    @Override
    public void onPermissionRejected() {
        LeapLogger.log(TAG + "Permission Rejected");
        if (permissionManager != null) {
            permissionManager.updatePermissionStatus(leapIdProvider.getLeapUID(), "REJECTED");
        }
    }

    @Override
    public void onPermissionTimeout() {
        LeapLogger.log(TAG + "Permission timedout");
        Handler mainHandler = CreatorSdk.getMainHandler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = CreatorSdk.getCurrentActivity();
                if (activity == null) return;
                Toast.makeText(activity, "Permission request timed out. Please try again!", Toast.LENGTH_SHORT).show();

            }
        });
        // The toast is posted in either case, but beaconing restarts only while an activity is in
        // the foreground.
        if (!activityResumed) return;

        if (shouldSendBeacon()) {
            // reset clears discovered and sets paused, so the following resume passes its guard
            // and begins with a new POST.
            beaconManager.reset();
            beaconManager.resume();
        }
    }

    @Override
    public void onPermissionStatusUpdated(final String status) {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The pending permission timeout is cancelled before the status is acted on.
                permissionManager.cancelTimeout();

                switch (status) {
                    case "GRANTED":
                        // The session joins the room id taken from the most recent beacon
                        // response.
                        streamManager.startSession(beaconManager.getRoomId());
                        break;

                    case "REJECTED":
                        if (!activityResumed) return;
                        beaconManager.start();
                        break;
                }
            }
        }, 3000);
    }

    @Override
    public void onSessionClosed() {
        Handler mainHandler = CreatorSdk.getMainHandler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = CreatorSdk.getCurrentActivity();
                if (activity == null) return;

                Toast.makeText(activity, AppConfig.sessionTimeoutMessage, Toast.LENGTH_LONG).show();

            }
        });
        // Beaconing restarts with a POST once a session ends, so the device is announced again.
        beaconManager.start();
    }

    @Override
    public void onConfigFetched() {
        configFetched = true;
        beaconManager.start();
        String subtext = "App Version: "+ AppConfig.appVersion;
        LeapCreatorService.startForegroundNotification("Leap creator mode: ON", subtext, "Scan QR");
    }

    @Override
    public void onConfigFailed() {
        configFetched = false;
        LeapLogger.log("Config pull failed for gId :: ");
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {

        // Network changes are ignored while a stream is running.
        if (!streamManager.isNotStreaming()) return;
        Activity activity = CreatorSdk.getCurrentActivity();
        if (activity == null) return;

        if (!connected) {
            // Only the flag is set; queued beacons are not cancelled here.
            beaconManager.setPaused(true);
             Toast.makeText(activity, "Jiny Mirroring: No internet!", Toast.LENGTH_SHORT).show();
            return;
        }

        final String leapUid = leapIdProvider.getLeapUID();
        if (leapUid == null) return;
        // Without a config, reconnecting retries the fetch, and a successful fetch starts
        // beaconing itself.
        if (!configFetched) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    configManager.fetchConfig(leapUid);
                }
            });
            return;
        }

        if (permissionManager == null) {
            beaconManager.resume();
            return;
        }

        if (permissionManager.isRequested()) return;
        // When an earlier status update failed and the permission manager is not idle, the pending
        // status is sent again instead of beaconing; when it is idle, the beacon state is reset so
        // that the following resume starts again with a POST.
        if (permissionManager.hasUpdateFailed()) {
            if (!permissionManager.isIdle()) {
                final String updateStatus = permissionManager.getUpdateStatus();
                if (updateStatus == null) return;

                Toast.makeText(activity, "Jiny Mirroring: Connected to Internet! Updating permission "+updateStatus,Toast.LENGTH_SHORT).show();
                permissionManager.updatePermissionStatus(leapUid, updateStatus);
                return;
            } else {
                beaconManager.reset();
            }
        }

        beaconManager.resume();
    }

    public void reset() {
        LeapCreatorService.stopForegroundNotification();
        // While no stream is running, beaconing is stopped; during a stream, the session is
        // stopped and its room cleared instead.
        if (streamManager.isNotStreaming()) {
            beaconManager.pause();
            beaconManager.stop();
        } else {
            streamManager.stopAll();
            streamManager.clearRoom();
        }
    }

    /**
     * A newly created activity goes through the same session-manager handling as a resumed one.
     */
    public void onActivityCreated(Activity activity) {
        if (streamManager != null) {
            streamManager.onActivityResume(activity);
        }
    }
}
