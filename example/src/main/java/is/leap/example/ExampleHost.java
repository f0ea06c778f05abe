package is.leap.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.networking.QueueExecutor;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays, under Robolectric, what surrounds the SDK on a device: the creator's developer mode that
 * points the SDK at the stand-in server, the host app's version, its screen, time passing, and a
 * stand-in for the UI module that records what the core hands it.
 */
public final class ExampleHost {
    private ExampleHost() { }

    /**
     * Writes the dev-mode prefs as the creator's developer mode does (LeapCreatorSharedPref), so the
     * SDK reads the stand-in's base URL at init. Also gives the app the version its manifest would
     * carry (the merged manifest here is the SDK's own, which has none).
     */
    public static void useDevMode(Application app, String baseUrl) {
        app.getSharedPreferences("leap_dev_mode_shared_pref", 0).edit()
                .putBoolean("dev_mode_enabled", true)
                .putString("dev_mode_base_url", baseUrl)
                .commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
    }

    /**
     * A new app process: the SDK is a process singleton, while Robolectric runs every test in the
     * same class loader with a new app. Stops the previous run's core threads, clears the configs
     * and projects it held, its session and base URL, and drops its singletons, request queues and
     * the observer's init, so that LeapCore.init builds a new core for this app.
     */
    public static void newProcess() {
        LeapCoreInternal core = LeapCoreInternal.instance;
        if (core != null) {
            core.appExecutors.bgThread().getLooper().quit();
            core.appExecutors.crashThread().getLooper().quit();
        }
        LeapCoreCache.resetAll();
        LeapCore.instance = null;
        LeapCoreInternal.instance = null;
        LeapCoreInternal.sharedPref = null;
        LeapSharedPref.instance = null;
        LeapCoreCache.instance = null;
        QueueExecutor.publicApiInstance = null;
        QueueExecutor.analyticsApiInstance = null;
        QueueExecutor.saveProfileInstance = null;
        LeapCoreCache.sessionId = null;
        LeapCoreCache.isSelfHosted = false;
        LeapCoreCache.selfHostingBaseUrl = null;
        LeapCoreCache.baseUrl = null;
        LeapCoreCache.verifiedProjectIds.clear();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            // The observer (014) keeps its first init for the process; the next process inits it anew.
            java.lang.reflect.Field observer = is.leap.android.observer.LeapObserver.class.getDeclaredField("leapObserverInternal");
            observer.setAccessible(true);
            observer.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's screen, created, started and resumed. */
    public static ActivityController<ExampleActivity> launch() {
        return Robolectric.buildActivity(ExampleActivity.class).setup();
    }

    /**
     * Lets up to the given time pass: runs the main looper and moves the clock on (the core's
     * detection loop posts delayed on its own thread) until the condition holds.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Robolectric's clock stands still between idles, so the deadline is read off the real clock.
        long end = java.time.Instant.now().toEpochMilli() + millis;
        while (java.time.Instant.now().toEpochMilli() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * Stands for the UI module: joins the core through its injection point and records every
     * ContextListener call. It says it is in discovery until a flow is started through it. Given
     * the UI module's own listener, it records and hands every call on to it instead.
     */
    public static final class Ui {
        public final List<Object[]> calls = new ArrayList<>();
        public volatile boolean inDiscovery = true;
        public final UIContextContract.UIListener core;

        public Ui() {
            this(null);
        }

        public Ui(UIContextContract.ContextListener ui) {
            core = LeapCoreInternal.Injector.getUIListener((UIContextContract.ContextListener) Proxy.newProxyInstance(
                    Ui.class.getClassLoader(), new Class<?>[]{UIContextContract.ContextListener.class}, (p, m, args) -> {
                        Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                        call[0] = m.getName();
                        if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                        synchronized (calls) { calls.add(call); }
                        if (ui != null) return m.invoke(ui, args);
                        return m.getReturnType() == boolean.class ? inDiscovery : null;
                    }));
        }

        /** The first recorded call of that name whose arguments start with the given ones, or null. */
        public Object[] find(String name, Object... firstArgs) {
            synchronized (calls) {
                outer:
                for (Object[] call : calls) {
                    if (!call[0].equals(name)) continue;
                    for (int i = 0; i < firstArgs.length; i++) {
                        if (call.length <= i + 1 || !firstArgs[i].equals(call[i + 1])) continue outer;
                    }
                    return call;
                }
            }
            return null;
        }

        public Object[] await(long millis, String name, Object... firstArgs) throws InterruptedException {
            waitFor(() -> find(name, firstArgs) != null, millis);
            return find(name, firstArgs);
        }

        /** The user picks the flow the discovery offers: the UI leaves discovery and starts it. */
        public void startFlow(int flowId) {
            inDiscovery = false;
            core.onFlowStarted(flowId);
        }
    }
}
