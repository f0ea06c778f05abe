/*
 * Callbacks for context manager switches: activity resume and pause, webview detection, config
 * readiness, SDK initialisation, disable start and completion, reset, and the inherited
 * orientation callbacks.
 */
package is.leap.android.core.contextdetection;

import android.app.Activity;

public interface ContextManagerSwitchListener extends ScreenOrientationListener {
    void onReadyForFetchingConfig();

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void onDisable();

    void reset();

    void onWebViewDetected(Activity activity);

    void onDisableStarted();

    void onSDKInitialised(String deploymentId, String leapVersion, String eventUserId);
}
