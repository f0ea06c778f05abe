package is.leap.android.core;

import android.app.Activity;

import is.leap.android.core.data.model.ProjectProps;

/**
 * Lifecycle, project and event callbacks from the core. Orientation changes also arrive through
 * OrientationListener.
 */
public interface LeapCallbacks extends OrientationListener {
    void onProjectLoaded(ProjectProps props, String deploymentId, int contextId);

    void onActivityResume(Activity activity);

    void onActivityStopped(Activity activity);

    void onSessionEnd();

    void onActivityStarted(Activity activity);

    void onInitialized();

    void onEvent(String eventName, String eventValue, String eventData);

    void onReset();

    void onLogout();

    void onSetUserIdCalledByClient();
}
