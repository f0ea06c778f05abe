/*
 * Picks the base URL for HTTP calls: the router's URL when the router is both connected and
 * listening, otherwise a fixed default.
 */
package is.leap.android.creator.networking;

import is.leap.android.creator.LeapLogger;
import is.leap.android.creator.LeapRouter;

public abstract class PermissionEndpoint {

    /**
     * @return Base url, the router's one when the router is active
     */

    public static String getBaseUrl() {
        if(LeapRouter.routerConnected&&LeapRouter.routerListening) {
            String base = LeapRouter.routerUrl;
            LeapLogger.logMessage("Acme - Creator Permission : Router Active : BaseUrl: "+base);
            return base;
        } else {
           return "https://api.example/";
        }
    }
}
