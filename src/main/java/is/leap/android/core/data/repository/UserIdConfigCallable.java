/*
 * Handles a user-id config response once it reaches the queue. The completed event is sent and the
 * status logged, and a 200 response is read twice through the parent, first as a profile and then
 * as a config. Any exception from these steps is caught and reported, and call returns null either
 * way.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LogManager;
import is.leap.android.core.Logger;
import is.leap.android.core.WfxProfile;
import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.WfxPriorityCallable;

import java.net.HttpURLConnection;

/**
 * Runs on the public API queue. Only 200 is acted on, and other statuses just send the event and
 * log.
 */
public class UserIdConfigCallable extends WfxPriorityCallable {

    /**
     * Supplies the responseHandler and repository used on the 200 path.
     */
    public final UserIdConfigHttpCb parent;
    public final Http.Response response;

    public UserIdConfigCallable(UserIdConfigHttpCb parent, String name, int priority, Http.Response response) {
        super(name, priority);
        this.parent = parent;
        this.response = response;
    }

    public Object call() {
        try {
            LeapObserverGateway.sendEvent(new UserIdConfigCompletedEvent(this));
            String configUrlMessage = "Config URL HTTP Status fetchConfigForUserId(): " + response.status;
            Logger.logConfigDebug(configUrlMessage);
            LogManager.logConfig(configUrlMessage);
            if (response.status == HttpURLConnection.HTTP_OK) {
                // The profile is extracted before either repository call, so a throw here skips
                // both.
                WfxProfile userProfile = parent.responseHandler.getProfile(response);
                // handleUserIdConfigResponse applies the profile a second time unless its
                // configStatus is -1 or 0.
                parent.repository.handleUserProfileResponse(userProfile);
                parent.repository.handleUserIdConfigResponse(response, parent.responseHandler);
            }
        } catch (Exception e) {
            // Reported with a fixed label; nothing is retried.
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e,"Error in ConfigRepositoryImpl:getUserIdConfigHttpCb:onResponse:executeInQueue");
        }
        return null;
    }
}
