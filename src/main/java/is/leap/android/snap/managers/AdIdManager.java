/*
 * Looks up the advertising ID once on a background handler thread and hands it to the listener and
 * to getGoogleAdId. start creates the thread and posts the lookup, stop removes it if it has not
 * run yet and quits the thread. Any failure is only logged, so the listener is not called and
 * getGoogleAdId stays null.
 */
package is.leap.android.snap.managers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import is.leap.android.core.Logger;
import is.leap.android.snap.utils.SystemUtils;

public class AdIdManager {
    private static final String LOG_TAG = "acme_" + AdIdManager.class.getCanonicalName();

    private final AdIdListener listener;
    private final Context context;

    private Handler handler;
    private HandlerThread handlerThread;

    private Runnable fetchRunnable;
    private String googleAdId;

    public interface AdIdListener {
        void onGoogleIdFetched(String googleAdId);
    }

    public AdIdManager(AdIdListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        // Created once so stop can remove the same instance that start posted.
        fetchRunnable = new Runnable() {
            @Override
            public void run() {
                fetchAdId();
            }
        };
    }

    // Blocking request, must be called from a background thread
    private void fetchAdId() {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // A null result sets nothing and sends no callback.
            if (null != idInfo) {
                setGoogleAdId(idInfo.getId());
                listener.onGoogleIdFetched(idInfo.getId());
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(LOG_TAG, e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(LOG_TAG, e.getMessage());
        } catch (Exception exception) {
            Logger.log(LOG_TAG + exception.getMessage());
        }
    }

    private void setGoogleAdId(String googleAdId) {
        this.googleAdId = googleAdId;
    }

    /**
     * Each call makes a new thread; call stop before starting again so the old thread is quit.
     */
    public void start() {
        handlerThread = SystemUtils.createHandlerThread(LOG_TAG);
        handler = SystemUtils.createHandler(handlerThread);
        handler.post(fetchRunnable);
    }

    public void stop() {
        if (null != handler) {
            handler.removeCallbacks(fetchRunnable);
        }
        if (null != handlerThread) {
            // quitSafely lets a lookup already due finish, then ends the thread.
            handlerThread.quitSafely();
        }
    }

    public String getGoogleAdId() {
        return googleAdId;
    }
}
