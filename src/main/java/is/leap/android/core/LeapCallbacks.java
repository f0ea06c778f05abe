/*
 * Callbacks through which the core reports project fetch requests, activity resume and pause, SDK
 * lifecycle events, and user changes; orientation events come from OrientationListener.
 */
package is.leap.android.core;

import android.app.Activity;

import is.leap.android.core.data.model.ProjectProps;

public interface LeapCallbacks extends OrientationListener {
    void fetchProject(ProjectProps props, String requestOrigin, int priority);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void onLeapStop();

    void restartActivityDetection(Activity activity);

    void onLeapSdkDisabled();

    void onSdkInitialised(String apiKey, String userId, String sessionId);

    void onInitiated();

    void onLogout();

    void onSetUserIdCalledByClient();
}
