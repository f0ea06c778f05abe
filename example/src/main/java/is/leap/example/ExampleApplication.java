package is.leap.example;

import android.app.Application;

import is.leap.android.aui.Leap;
import is.leap.android.core.LeapCore;

/** The host app: it starts the SDK when it starts. */
public class ExampleApplication extends Application {
    public static final String API_KEY = "example-api-key";

    @Override
    public void onCreate() {
        super.onCreate();
        startLeap(this);
    }

    /** What the host does at its start: init the SDK with its UI, then start it with its API key. */
    public static void startLeap(Application application) {
        Leap.init(application);
        LeapCore.start(API_KEY, 0);
    }
}
