/*
 * Handles a project config reply on the public API queue. It sends a completion event, logs the
 * status and then acts on the HTTP status. 200 goes to handleProjectConfigResponse. 304 resumes
 * the project if the unfiltered cache loads. 500 updates it if the filtered cache loads. 401 or
 * 404 remove it, and any other status does nothing.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.LeapConfig;
import is.leap.android.core.LogManager;
import is.leap.android.core.Logger;
import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.WfxPriorityCallable;

import java.net.HttpURLConnection;

public class ProjectConfigCallable extends WfxPriorityCallable {

    public final ProjectConfigHttpCb parent;
    public final Http.Response response;

    public ProjectConfigCallable(ProjectConfigHttpCb parent, String name, int priority, Http.Response response) {
        super(name, priority);
        this.parent = parent;
        this.response = response;
    }

    public Object call() {
        LeapObserverGateway.sendEvent(new ProjectConfigCompletedEvent(this));
        String configUrlMessage = parent.projectProps + " Config URL HTTP Status: " + response.status;
        Logger.logConfigDebug(configUrlMessage);
        LogManager.logConfig(configUrlMessage);
        switch (response.status) {
            case HttpURLConnection.HTTP_OK:
                // handleProjectConfigResponse reads the status again through getConfigStatus and
                // branches on that value.
                parent.repository.handleProjectConfigResponse(response, parent.projectProps, parent.configHandler);
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                LeapConfig oldConfig = parent.repository.loadConfigFromCache(false);
                if (oldConfig == null) {
                    return null;
                }
                parent.configHandler.handleProjectResume(parent.projectProps);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                // A server error falls back to the cache filtered by isWrapperValid. The project
                // is updated only if something in the cache qualified.
                LeapConfig offlineWrapper = parent.repository.loadConfigFromCache(true);
                if (offlineWrapper == null) {
                    return null;
                }
                parent.configHandler.handleProjectUpdate(parent.projectProps);
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_NOT_FOUND:
                parent.configHandler.removeProject(parent.projectProps);
                break;
        }
        return null;
    }
}
