/*
 * Detects whether the companion router package is installed and, when it is, binds to its API
 * service to read URL overrides, header extras and a WebView debugging switch into public static
 * fields. init either reports readiness at once when there is no router, or posts a 5-second
 * timeout and then binds. The connection callback and the timeout runnable share the static
 * listener, timeout and connection fields. Whichever of them finishes first calls onRouterReady,
 * nulls the listener so the other cannot call it again, then unbinds.
 */
package is.leap.android.core.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.webkit.WebView;
import android.widget.Toast;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapCoreLogger;
import is.leap.router.LeapRouterInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * All state is static, so one router lookup is shared process-wide, and a second init overwrites
 * the listener, timeout and connection stored by the first.
 */
public class LeapRouterCache {
    private static final String ROUTER_PACKAGE_NAME = "is.leap.router";
    private static final String API_SERVICE = ".ApiService";
    /**
     * Timeout in milliseconds, 5 * 1000 = 5000, passed to postDelayed.
     */
    private static final long SERVICE_CONNECTION_TIME_OUT = 5 * 1000;

    private static LeapRouterListener leapRouterListener;
    /**
     * Set true by onServiceConnected; once it is true the timeout runnable does nothing.
     */
    private static boolean isServiceConnected = false;
    private static Runnable serviceConnectionTimeOut;
    private static ServiceConnection routerServiceConnection;

    /**
     * True only when the router reports itself enabled and returns at least one non-null URL. For
     * example, enabled with baseUrl set and configUrl null gives true, while enabled with both
     * null gives false.
     */
    public static boolean isEnabled = false;
    public static boolean isBaseUrlEnabled = false;
    public static boolean isConfigUrlEnabled = false;
    public static String baseUrl;
    public static String configUrl;
    /**
     * Cleared on each successful read, then replaced by the router's header map only when that map
     * is non-null and non-empty.
     */
    public static Map<String, String> extras = new HashMap<>();

    /**
     * Without the router the listener is called synchronously and nothing is stored; otherwise it
     * is called later, from the connection or timeout path.
     */
    public static void init(final Context context, AppExecutors appExecutors,
        LeapRouterListener leapRouterListener) {
        if (!isJinyRouterInstalled(context)) {
            leapRouterListener.onRouterReady();
            return;
        }

        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Leap Router Detected ", Toast.LENGTH_SHORT)
                    .show();
            }
        });

        // The timeout is posted before binding, so a bind that never connects still ends in
        // onRouterReady after 5000 ms.
        serviceConnectionTimeOut = new ServiceConnectionTimeoutRunnable(context);
        appExecutors.mainThread().postDelayed(serviceConnectionTimeOut, SERVICE_CONNECTION_TIME_OUT);

        // Stored before bindService so it is in place when either callback runs.
        LeapRouterCache.leapRouterListener = leapRouterListener;

        // The action is the package name plus ".ApiService"; setPackage limits the intent to the
        // router package, and BIND_AUTO_CREATE starts the service if it is not running.
        Intent intent = new Intent(ROUTER_PACKAGE_NAME + API_SERVICE);
        intent.setPackage(ROUTER_PACKAGE_NAME);
        routerServiceConnection = new RouterServiceConnection(appExecutors);
        context.bindService(intent, routerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is the only
     * way this returns false.
     */
    private static boolean isJinyRouterInstalled(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(ROUTER_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static class RouterServiceConnection implements ServiceConnection {

        private final AppExecutors appExecutors;

        public RouterServiceConnection(AppExecutors appExecutors) {
            this.appExecutors = appExecutors;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Marking the service connected and cancelling the timeout first keeps the timeout
            // from reporting failure after a successful connection.
            isServiceConnected = true;
            removeServiceConnectionTimeOutRunnable();
            LeapCoreLogger.debugCore("Leap Router Service Connected");

            final LeapRouterInterface jinyRouterInterface = LeapRouterInterface.Stub.asInterface(
                iBinder);
            // With no interface this returns without calling the listener or unbinding, and the
            // timeout is already cancelled.
            if (jinyRouterInterface == null) {
                return;
            }

            final Context context = LeapCoreInternal.getApp();
            // The remote calls run inside a runnable posted through appExecutors.mainThread(), so
            // the static fields are written there and not in this callback.
            appExecutors.mainThread().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean isEnabled = jinyRouterInterface.isEnabled();
                        baseUrl = jinyRouterInterface.getBaseUrl();
                        configUrl = jinyRouterInterface.getConfigUrl();

                        // A null URL from the router means that URL is not overridden.
                        isBaseUrlEnabled = baseUrl != null;
                        isConfigUrlEnabled = configUrl != null;

                        LeapRouterCache.isEnabled = isEnabled && (isBaseUrlEnabled
                            || isConfigUrlEnabled);

                        String sdkVersionName = "\nSDK Version: unspecified";
                        // When the router is disabled, extras and WebView debugging are left
                        // untouched and setup finishes here.
                        if (!LeapRouterCache.isEnabled) {
                            Toast.makeText(context, "Leap AUI : Router is disabled"
                                    + sdkVersionName,
                                Toast.LENGTH_SHORT).show();
                            handleRouterComplete(context);
                            return;
                        }

                        // baseUrl takes precedence over configUrl when both are set, so the toast
                        // shows only one of them.
                        if (isBaseUrlEnabled) {
                            Toast.makeText(context, "Leap Router is enabled: "
                                    + baseUrl + sdkVersionName,
                                Toast.LENGTH_SHORT).show();
                        } else if (isConfigUrlEnabled) {
                            Toast.makeText(context, "Leap Router is enabled: "
                                    + configUrl + sdkVersionName,
                                Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Leap Router is enabled: No change in URL"
                                    + sdkVersionName,
                                Toast.LENGTH_SHORT).show();
                        }

                        // Clearing first keeps extras from a previous read from surviving when the
                        // router now sends none.
                        extras.clear();
                        Map<String, String> headerExtras = jinyRouterInterface.getHeaderExtras();
                        if (headerExtras != null && !headerExtras.isEmpty()) {
                            extras = headerExtras;
                        }

                        boolean isWebViewDebuggingEnabled = jinyRouterInterface.isWebViewDebuggingEnabled();
                        if (isWebViewDebuggingEnabled) {
                            makeWebViewDebuggable();
                        }

                        handleRouterComplete(context);
                    } catch (Exception ignored) {
                        try {
                            handleRouterComplete(context);
                        } catch (Exception ex) {
                            /* Just handling exception thrown by context to avoid from crashing */
                        }
                    }
                }
            });
        }

        /**
         * Posts again through appExecutors.mainThread() rather than calling WebView directly.
         */
        private void makeWebViewDebuggable() {
            //Make debuggable for KITKAT and above only
            appExecutors.mainThread().post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                }
            });
        }

        /**
         * Nulling the listener after calling it keeps the timeout, or a later call, from firing
         * onRouterReady twice. Unbinding uses this object, which is the one passed to bindService.
         */
        private void handleRouterComplete(Context context) {
            if (leapRouterListener != null) {
                leapRouterListener.onRouterReady();
                leapRouterListener = null;
            }

            if (context != null) {
                context.unbindService(this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LeapCoreLogger.debugCore("Leap Router Service DisConnected");
            removeServiceConnectionTimeOutRunnable();
        }

        /**
         * The null check and the reset to null make repeated calls harmless.
         */
        private void removeServiceConnectionTimeOutRunnable() {
            if (LeapRouterCache.serviceConnectionTimeOut != null) {
                appExecutors.mainThread().removeCallbacks(
                    LeapRouterCache.serviceConnectionTimeOut);
                LeapRouterCache.serviceConnectionTimeOut = null;
            }
        }
    }

    /**
     * Runs 5000 ms after init through postDelayed unless it is removed first. If the service has
     * not connected, it shows a toast, notifies and clears the listener, unbinds, and clears the
     * shared connection and timeout fields.
     */
    private static class ServiceConnectionTimeoutRunnable implements Runnable {
        private Context context;

        ServiceConnectionTimeoutRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (isServiceConnected) {
                return;
            }

            Toast.makeText(context,
                "Connection to Leap Router timed out. Make sure Leap Router is open.",
                Toast.LENGTH_LONG).show();
            if (leapRouterListener != null) {
                leapRouterListener.onRouterReady();
                leapRouterListener = null;
            }
            if (routerServiceConnection != null) {
                context.unbindService(routerServiceConnection);
                routerServiceConnection = null;
            }
            serviceConnectionTimeOut = null;
        }
    }

    /**
     * Called once router setup ends, whether the router was missing, disabled, read, failed with
     * an exception or timed out.
     */
    public interface LeapRouterListener {
        void onRouterReady();
    }
}
