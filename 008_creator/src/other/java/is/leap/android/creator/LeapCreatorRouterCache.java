/*
 * Checks whether the router package is installed and, if it is, binds to its API service. The
 * service supplies an enabled flag and two base URLs, which are stored in public static fields.
 * init stores the listener, schedules a timeout and binds. RouterServiceConnection then reads the
 * values on the main thread, shows them in a toast, calls the listener and unbinds. If no
 * connection comes within five seconds, ServiceConnectionTimeoutRunnable calls the listener
 * instead. All of this state is static and shared, so a second init overwrites the listener,
 * timeout and bind context of the first.
 */
package is.leap.android.creator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import is.leap.router.LeapRouterCreatorInterface;

public class LeapCreatorRouterCache {

    /**
     * Both the connection path and the timeout path call this and then set it to null, so
     * whichever runs first notifies it and the other finds null.
     */
    private static LeapRouterListener leapRouterListener;

    private static final String ROUTER_PACKAGE_NAME = "is.leap.router";
    private static final String API_SERVICE = ".LeapCreatorApiService";
    /**
     * Delay in milliseconds before the timeout runnable fires: 5 * 1000 = 5000.
     */
    private static final long SERVICE_CONNECTION_TIME_OUT = 5 * 1000; //5seconds;
    /**
     * Pending timeout task; set to null when it runs or when a connection callback removes it from
     * the handler.
     */
    private static Runnable serviceConnectionTimeOut;
    /**
     * Read by the timeout runnable, so a timeout that runs after a connection was made does
     * nothing.
     */
    private static boolean isServiceConnected = false;
    /**
     * The context that called bindService, kept so handleRouterComplete unbinds through the same
     * context; it is then nulled so unbinding happens at most once.
     */
    private static Context bindContext;

    /**
     * These stay false or null until the task posted by onServiceConnected sets them; isEnabled
     * needs the service flag plus at least one non-null URL.
     */
    public static boolean isEnabled = false, isAlfredBaseURLEnabled = false, isRavenBaseURLEnabled = false;
    public static String alfredBaseUrl, ravenBaseUrl;

    /**
     * Without the router package, a non-null listener is notified at once and nothing is bound.
     * Otherwise the timeout is scheduled before bindService, so a bind that never connects still
     * ends in onRouterReady.
     */
    public static void init(final Context context, Handler mainThreadHandler, LeapRouterListener leapRouterListener) {
        if (!isJinyRouterInstalled(context)) {
            if(leapRouterListener != null) {
                leapRouterListener.onRouterReady();
            }
            return;
        }
        String message = "Leap Router Detected ";
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
        serviceConnectionTimeOut = new ServiceConnectionTimeoutRunnable(context);
        mainThreadHandler.postDelayed(serviceConnectionTimeOut, SERVICE_CONNECTION_TIME_OUT);
        LeapCreatorRouterCache.leapRouterListener = leapRouterListener;
        // The action is the package name plus the service suffix; setPackage makes the intent
        // explicit, which bindService requires from API 21.
        Intent intent = new Intent(ROUTER_PACKAGE_NAME + API_SERVICE);
        intent.setPackage(ROUTER_PACKAGE_NAME);
        bindContext = context;
        context.bindService(intent, new RouterServiceConnection(mainThreadHandler), Context.BIND_AUTO_CREATE);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, and that exception maps
     * to false.
     */
    private static boolean isJinyRouterInstalled(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            manager.getPackageInfo(ROUTER_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Receives the bind result; every remote read and toast runs as a task posted to the
     * main-thread handler given at construction.
     */
    public static class RouterServiceConnection implements ServiceConnection {

        private final Handler mainThreadHandler;

        public RouterServiceConnection(Handler mainThreadHandler) {
            this.mainThreadHandler = mainThreadHandler;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Marking the connection and removing the timeout first stops the timeout from
            // toasting or notifying the listener as well.
            isServiceConnected = true;
            removeServiceConnectionTimeOutRunnable();
            LeapCreatorLogger.d("Leap Router Service Connected");
            final LeapRouterCreatorInterface jinyRouterInterface = LeapRouterCreatorInterface.Stub.asInterface(iBinder);
            // AIDL's asInterface returns null for a null binder, and in that case nothing more is
            // done on this connection.
            if (jinyRouterInterface == null)
                return;
            // This may be null. Toast then throws inside the posted task, and the catch still releases
            // the listener and unbinds.
            final Context context = LeapCreatorInternal.getCurrentActivity();
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The remote calls can throw; any exception goes to the catch, which still
                    // completes so the listener is notified and the service unbound.
                    try {
                        boolean isEnabledLocal = jinyRouterInterface.isEnabled();
                        alfredBaseUrl = jinyRouterInterface.getCreatorBaseURL();
                        ravenBaseUrl = jinyRouterInterface.getStreamingBaseURL();

                        isAlfredBaseURLEnabled = alfredBaseUrl != null;
                        isRavenBaseURLEnabled = ravenBaseUrl != null;
                        // Example: service flag true, creator URL set, streaming URL null gives
                        // isAlfredBaseURLEnabled true, isRavenBaseURLEnabled false and isEnabled
                        // true; with both URLs null, isEnabled is false whatever the flag.
                        isEnabled = isEnabledLocal && (isAlfredBaseURLEnabled || isRavenBaseURLEnabled);
                        String message = "\nSDK Version: 1.3.3";
                        // The disabled path still completes, so the caller carries on without
                        // router URLs.
                        if (!isEnabled) {
                            message = "Leap Creator : Router is disabled" + message;
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            handleRouterComplete(context);
                            return;
                        }
                        // Each non-null URL adds its own line to the toast text.
                        if (isAlfredBaseURLEnabled)
                            message += "\n : Creator URL " + alfredBaseUrl;
                        if (isRavenBaseURLEnabled)
                            message += "\n : Streaming URL " + ravenBaseUrl;
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        handleRouterComplete(context);
                    } catch (Exception e) {
                        // The inner try keeps a failure during completion, such as in unbinding,
                        // from leaving the posted task.
                        try {
                            handleRouterComplete(context);
                        } catch (Exception e1) {
                        }
                    }
                }
            });
        }

        /**
         * Notifies once and unbinds once: both fields are nulled after use, so repeated calls do
         * nothing.
         */
        private void handleRouterComplete(Context context) {
            if (leapRouterListener != null) {
                leapRouterListener.onRouterReady();
                leapRouterListener = null;
            }
            if (bindContext != null) {
                bindContext.unbindService(this);
                bindContext = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LeapCreatorLogger.d("Leap Router Service DisConnected");
            removeServiceConnectionTimeOutRunnable();
        }

        /**
         * Removing the callback and nulling the field lets both onServiceConnected and
         * onServiceDisconnected call this without harm.
         */
        private void removeServiceConnectionTimeOutRunnable() {
            if (serviceConnectionTimeOut != null) {
                mainThreadHandler.removeCallbacks(serviceConnectionTimeOut);
                serviceConnectionTimeOut = null;
            }
        }
    }

    /**
     * Posted by init with the five-second delay; ends the wait when no connection has come.
     */
    private static class ServiceConnectionTimeoutRunnable implements Runnable {

        private final Context context;

        ServiceConnectionTimeoutRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // A connection made after this was posted but before it could be removed turns this
            // run into a no-op.
            if (isServiceConnected) {
                return;
            }
            Toast.makeText(context, "Connection to Leap Router timed out. Make sure Leap Router is open.", Toast.LENGTH_LONG).show();
            // The binding is not released here, so a connection that arrives later still runs
            // onServiceConnected, but by then the listener is null.
            if (leapRouterListener != null) {
                leapRouterListener.onRouterReady();
                leapRouterListener = null;
            }
            serviceConnectionTimeOut = null;
        }
    }

    public interface LeapRouterListener {
        void onRouterReady();
    }

}
