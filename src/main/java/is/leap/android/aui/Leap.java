package is.leap.android.aui;

import android.app.Application;

import is.leap.android.core.LeapCore;
import is.leap.android.core.networking.QueueExecutor;

/**
 * The host app's entry to the SDK with its UI: the core plus the module that shows assists. The
 * creator looks this class up by name to tell whether the UI module is present.
 */
public class Leap {

    /** Initialises the core, then joins the UI to it. */
    public static void init(Application application) {
        LeapCore.init(application);
        AuiCore.init(application);
    }

    /** Starts the SDK for the app's API key; what it detects is shown by the UI. */
    public static void start(String apiKey) {
        LeapCore.start(apiKey, QueueExecutor.getPriority());
    }
}
