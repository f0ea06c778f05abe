/*
 * Listens for configuration changes and reports each one as an analytics event with the previous
 * and new orientation names, then notifies the OrientationListener. The previous orientation is
 * not stored. It is inferred from the screen size cached in LeapCoreCache, so it reflects whatever
 * that cache held when the change arrived.
 */
package is.leap.android.core;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.AppUtils;

import java.util.Date;
import java.util.HashMap;

public class OrientationHandler implements ComponentCallbacks {
    public final OrientationListener orientationListener;

    public OrientationHandler(OrientationListener listener) {
        this.orientationListener = listener;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Any exception, from the event send or from the listener, is reported as a handled crash;
        // if sendEvent throws, the listener is not called.
        try {
            LeapObserverGateway.sendEvent(new HashMap<String, Object>() {{
                put("string.category", "device_orientation");
                put("string.event_name", "on_device_orientation_changed");
                put("string.previous_orientation", getCurrentOrientationName());
                put("string.current_orientation", orientationName(newConfig.orientation));
                put("string.created_at", AppUtils.getTimestampInMilliseconds(new Date()));
                put("long.timestamp", System.currentTimeMillis());
            }});
            orientationListener.onOrientationChange(newConfig.orientation);
        }catch(Exception e){
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e,"Error in ScreenOrientationHandler:onConfigurationChanged");
        }
    }

    public String getCurrentOrientationName(){
        int orientationConfiguration;
        // A square screen, where height equals width, counts as landscape.
        if (LeapCoreCache.screenHeight > LeapCoreCache.screenWidth) {
            orientationConfiguration = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientationConfiguration = Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientationName(orientationConfiguration);
    }

    public final String orientationName( int orientationConfigurationValue){
        if (Configuration.ORIENTATION_LANDSCAPE == orientationConfigurationValue) {
            return "landscape";
        } else if (Configuration.ORIENTATION_PORTRAIT == orientationConfigurationValue) {
            return "portrait";
        }
        // Any other value, such as an undefined orientation, gets this placeholder.
        return "No value";
    }


    @Override public void onLowMemory() {}
}
