package is.leap.android.creator;

import static is.leap.example.ExampleHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import is.leap.android.aui.Leap;
import is.leap.android.creator.data.LeapCreatorCache;
import is.leap.android.creator.data.LeapCreatorSharedPref;
import is.leap.example.ExampleActivity;
import is.leap.example.ExampleHost;
import is.leap.example.StandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The host's side of the creator tests: the example host in dev mode against the stand-in server,
 * with the SDK and its UI (Leap) and the creator (LeapCreator) started as a host app starts them.
 * Robolectric plays the device: the overlay permission is granted and the network is up.
 */
public abstract class CreatorHost {
    protected StandIn server;
    protected Application app;
    protected ActivityController<ExampleActivity> screen;

    @Before
    public void host() throws Exception {
        server = StandIn.get();
        app = RuntimeEnvironment.getApplication();
        ExampleHost.useDevMode(app, server.baseUrl);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * The host's Application.onCreate: SDK and creator started with these keys. The broadcasts
     * between the creator, the UI and the core go round before the first screen opens.
     */
    protected void startHost(String sdkKey, String creatorKey) {
        Leap.init(app);
        LeapCreator.init(app);
        Leap.start(sdkKey);
        LeapCreator.start(creatorKey);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        networkUp();
    }

    /** The host's first screen, created, started and resumed. */
    protected void launch() {
        screen = ExampleHost.launch();
    }

    /**
     * The host started with the example's key and its screen open, once the creator's config is in
     * and its first beacons are sent (they read the screen's resources off the main thread, which
     * Robolectric's resources do not bear while a screen is being built).
     */
    protected void startCreator() throws Exception {
        startHost("example-api-key", "example-api-key");
        if (!waitFor(() -> "Example host".equals(LeapCreatorCache.INSTANCE.getAppName()), 10000)) {
            throw new AssertionError("the creator config never arrived");
        }
        server.received("alfred/api/v1/device/beacon", null, 2);
        launch();
    }

    /** The system tells the registered network callbacks that a network is there, as it does on registration. */
    protected void networkUp() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** The views the SDK put in overlay windows. */
    protected List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    }

    /** The first overlay window view of that class (simple name), or null. */
    protected View window(String simpleName) {
        for (View v : windows()) if (v.getClass().getSimpleName().equals(simpleName)) return v;
        return null;
    }

    /** The SDK and the creator are process singletons; Robolectric gives each test a new app. */
    @After
    public void endProcess() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        ExampleHost.newProcess();
        set(LeapCreator.class, "leapCreatorInternal", null);
        set(LeapCreator.class, "hasCreatorStarted", false);
        set(LeapCreatorInternal.class, "INSTANCE", null);
        set(LeapCreatorInternal.class, "isCreatorStarted", false);
        set(LeapCreatorSharedPref.class, "instance", null);
        LeapCreatorCache.INSTANCE.setLeapUID(null);
        LeapCreatorCache.INSTANCE.setAppName(null);
        LeapCreatorCache.sessionId = null;
        LeapCreatorCache.webViewScale = 0f;
        LeapCreatorCache.isLeapCreatorEnabled = true;
        server.clear();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
