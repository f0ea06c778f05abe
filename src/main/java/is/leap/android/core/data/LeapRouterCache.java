/*
 * Process-wide router state kept in static fields. The flags start false and the strings null, and
 * nothing in this class writes them, so callers own every update.
 */
package is.leap.android.core.data;

import android.content.Context;

import is.leap.android.core.AppExecutors;

public class LeapRouterCache {

    public static boolean isEnabled = false;

    public static String routerUrl;

    public static String routerKey;

    public static boolean routerReady = false;

    public static boolean routerWarm = false;

    public static boolean routerLoaded = false;

    public static String routerToken;

    // Completes immediately without any routing work.
    public static void warmUp(Context context, AppExecutors executors, Completion completion) {
        // Runs the completion synchronously on the caller's thread; a null completion throws
        // NullPointerException.
        completion.onComplete();
    }

    public interface Completion {
        void onComplete();
    }
}
