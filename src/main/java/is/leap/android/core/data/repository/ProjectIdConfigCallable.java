/*
 * Handles a fetchConfig reply on the public API queue. It sends a completion event, clears the
 * request id and then acts on the HTTP status. 200 goes through handleUserIdConfigResponse. 304
 * applies the unfiltered cache once, and 500 applies the filtered cache. 401 or 404 ask the
 * handler to reload, and any other status does nothing.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.LeapConfig;
import is.leap.android.core.LogManager;
import is.leap.android.core.Logger;
import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.WfxPriorityCallable;

import java.net.HttpURLConnection;

public class ProjectIdConfigCallable extends WfxPriorityCallable {

    public final ProjectIdConfigHttpCb parent;
    public final Http.Response response;

    public ProjectIdConfigCallable(ProjectIdConfigHttpCb parent, String name, int priority, Http.Response response) {
        super(name, priority);
        this.parent = parent;
        this.response = response;
    }

    public Object call() {

        LeapObserverGateway.sendEvent(new ProjectIdConfigCompletedEvent(this));
        final String configUrlMessage = parent.requestType + ": Config URL HTTP Status: " + response.status;
        Logger.logConfigDebug(configUrlMessage);
        LogManager.logConfig(configUrlMessage);
        // The id is removed on any response, before the status is checked, so
        // pendingNetworkRequestIds keeps no ids of answered requests. For a request that is not
        // NetworkChange the empty id is removed, which matches nothing.
        parent.repository.pendingNetworkRequestIds.remove(parent.requestId);

        switch (response.status) {
            case HttpURLConnection.HTTP_OK:
                parent.repository.handleUserIdConfigResponse(response, parent.responseHandler);
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                LeapConfig oldConfig = parent.repository.loadConfigFromCache(false);
                if (oldConfig == null) {
                    return null;
                }
                parent.responseHandler.applyConfigOnce(oldConfig);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                LeapConfig offlineWrapper = parent.repository.loadConfigFromCache(true);
                if (offlineWrapper == null) {
                    return null;
                }
                parent.responseHandler.applyConfig(offlineWrapper);
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_NOT_FOUND:
                parent.responseHandler.reloadConfig();
                break;
        }
        return null;
    }
}
