/*
 * Router entry point whose connect invokes the listener's onReady synchronously on the calling
 * thread, ignoring the context and handler. connect leaves the static fields untouched.
 */
package is.leap.android.creator;

import android.content.Context;
import android.os.Handler;

public class LeapRouter {

    public interface RouterListener {
        void onReady();
    }

    public static String routerUrl;
    public static String routerToken;

    public static boolean routerListening = false;
    public static boolean routerConnected = false;
    public static boolean routerReady = false;

    public static void connect(Context context, Handler mainHandler, RouterListener leapRouterListener) {
        leapRouterListener.onReady();
    }
}
