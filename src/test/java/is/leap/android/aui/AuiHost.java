package is.leap.android.aui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import is.leap.android.aui.ui.web.LeapJavascriptInterface;
import is.leap.android.core.CoreApiHost;
import is.leap.example.ExampleActivity;
import is.leap.example.ExampleHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The host's side of the UI tests: the example host in dev mode against the stand-in server
 * (CoreApiHost), started with the UI module (Leap), and the views the UI put on the screen.
 */
public abstract class AuiHost extends CoreApiHost {
    protected ActivityController<ExampleActivity> screen;

    /**
     * Frames run only as time passes (step): some assists animate forever, which the looper's idle
     * in the screen's launch would never finish.
     */
    @Before
    public void framesWithTime() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    /**
     * The host's start with the UI (Leap.init, then start with that key) and its screen, opened once
     * the configs are in (the core reads the screen off the main thread, which Robolectric's
     * windows do not bear while a screen is being built).
     */
    protected void startWithUi(String apiKey) throws Exception {
        Leap.init(app);
        Leap.start(apiKey);
        step(() -> is.leap.android.core.LeapCoreInternal.getSharedPref().getLeapConfiguration() != null, 8000);
        step(() -> false, 500);
        screen = ExampleHost.launch();
    }

    /**
     * As startWithUi, with the SDK started for one project of the stand-in's example-aui-key (each
     * of its projects holds one assist or discovery for the example screen).
     */
    protected void startWithProject(String projectId) throws Exception {
        Leap.init(app);
        is.leap.android.core.LeapCore.start("example-aui-key", null, new is.leap.android.core.data.model.ProjectProps(projectId), "START", 0);
        step(() -> is.leap.android.core.LeapCoreInternal.getSharedPref().getLeapConfiguration() != null, 8000);
        step(() -> false, 500);
        screen = ExampleHost.launch();
    }

    /**
     * Lets time pass in bounded steps (some assists animate forever, so the looper is never idle)
     * until the condition holds.
     */
    protected static boolean step(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is read off the real clock: Robolectric's stands still between steps.
        long end = java.time.Instant.now().toEpochMilli() + millis;
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (java.time.Instant.now().toEpochMilli() < end) {
            // Up to 50 ms of the main looper's tasks, one at a time, at most 500 of them.
            long target = android.os.SystemClock.uptimeMillis() + 50;
            Duration next;
            for (int i = 0; i < 500 && !(next = main.getNextScheduledTaskTime()).isZero() && next.toMillis() <= target; i++) {
                main.runOneTask();
            }
            long now = android.os.SystemClock.uptimeMillis();
            if (now < target) org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(target - now));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Every window's root view: the screen's and the overlays' and dialogs'. */
    protected List<View> roots() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> roots = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        if (screen != null && !roots.contains(screen.get().getWindow().getDecorView())) roots.add(0, screen.get().getWindow().getDecorView());
        return roots;
    }

    /** The first shown view in any window that passes the test, or null. */
    protected View shown(Predicate<View> test) {
        for (View root : roots()) {
            View found = find(root, test);
            if (found != null) return found;
        }
        return null;
    }

    protected View shown(Class<?> type) {
        return shown(type::isInstance);
    }

    protected static View find(View view, Predicate<View> test) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The bridge the page reaches as window.JinyAndroid, in the newest web view that has one. */
    protected LeapJavascriptInterface page() {
        return ExampleHost.page(app);
    }

    /** The next page (none of the previous ones) the UI loads, once it reports its size as its script would. */
    protected LeapJavascriptInterface showPage(LeapJavascriptInterface... previous) throws InterruptedException {
        assertTrue(step(() -> page() != null && !Arrays.asList(previous).contains(page()), 8000));
        LeapJavascriptInterface page = page();
        page.forceSize(200, 60);
        return page;
    }

    /** Whether the core has kept an analytics event with that text (it keeps them until the server has them). */
    protected static boolean event(String text) throws InterruptedException {
        return step(() -> saved().contains(text), 5000);
    }
}
