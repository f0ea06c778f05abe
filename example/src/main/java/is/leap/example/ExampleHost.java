package is.leap.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import is.leap.android.LeapSharedPref;
import is.leap.android.aui.AuiCore;
import is.leap.android.aui.ui.web.LeapJavascriptInterface;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays, under Robolectric, what surrounds the SDK on a device: the creator's developer mode that
 * points the SDK at the stand-in server, the host app's version, its screen, time passing, a page's
 * script, and a wrapper that records what the core hands the UI module.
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
     * and projects it held, its session and base URL, and drops its singletons (the UI's too), request
     * queues and the observer's init, so that Leap.init builds a new core and UI for this app.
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
            java.lang.reflect.Field ui = AuiCore.class.getDeclaredField("instance");
            ui.setAccessible(true);
            ui.set(null, null);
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
     * The bridge (its JS interface) that the UI's newest page reaches as window.JinyAndroid, in any
     * window of the app, or null. Robolectric's web view runs no script: the example and the tests
     * call it where the page's script would (its size report, its buttons).
     */
    public static LeapJavascriptInterface page(Application app) {
        List<View> webs = new ArrayList<>();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) collectPages(root, webs);
        return webs.isEmpty() ? null : (LeapJavascriptInterface) shadowOf((WebView) webs.get(webs.size() - 1)).getJavascriptInterface("JinyAndroid");
    }

    /**
     * The UI's newest page other than the previous one (null if none comes), after its size report:
     * plays the page's script, which reports the rendered size, upon which the UI shows the assist.
     */
    public static LeapJavascriptInterface showPage(Application app, LeapJavascriptInterface previous) throws InterruptedException {
        if (!waitFor(() -> page(app) != null && page(app) != previous, 8000)) return null;
        LeapJavascriptInterface page = page(app);
        page.forceSize(200, 60);
        // The UI shows the assist as a second of frames passes, and tells the core it was seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return page;
    }

    private static void collectPages(View view, List<View> into) {
        if (view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface("JinyAndroid") != null) into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectPages(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /**
     * Sits between the core and the UI module that Leap.init joined (AuiCore): joins the core in
     * the UI's place, records every ContextListener call and hands it on to the UI.
     */
    public static final class Ui {
        public final List<Object[]> calls = new ArrayList<>();
        public final UIContextContract.UIListener core;

        public Ui() {
            UIContextContract.ContextListener ui = AuiCore.getInstance();
            core = LeapCoreInternal.Injector.getUIListener((UIContextContract.ContextListener) Proxy.newProxyInstance(
                    Ui.class.getClassLoader(), new Class<?>[]{UIContextContract.ContextListener.class}, (p, m, args) -> {
                        Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                        call[0] = m.getName();
                        if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                        synchronized (calls) { calls.add(call); }
                        return m.invoke(ui, args);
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
    }
}
