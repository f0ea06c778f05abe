/*
 * Takes the result of fetching a single project's config and queues its handling at the request's
 * priority. A response becomes a ProjectConfigCallable holding this callback. A failure becomes an
 * inline task that may fall back to the cache and then notifies ProjectConfigHandler.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.LeapConfig;
import is.leap.android.core.LogManager;
import is.leap.android.core.Logger;
import is.leap.android.core.ProjectConfigHandler;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.networking.QueueExecutor;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.WfxPriorityCallable;

import java.io.IOException;

/**
 * Callback for single-project config fetches. All handling runs on the public API queue.
 */
public class ProjectConfigHttpCb implements Http.HttpCb {

    public final ConfigRepositoryImpl repository;
    public final int priority;
    /**
     * Its string form appears in the failure log line, and it is the only argument given to
     * handleProjectUpdate.
     */
    public final ProjectProps projectProps;
    public final ProjectConfigHandler configHandler;

    public ProjectConfigHttpCb(final ConfigRepositoryImpl repository, int priority, final ProjectProps projectProps, final ProjectConfigHandler configHandler) {
        this.repository = repository;
        this.priority = priority;
        this.projectProps = projectProps;
        this.configHandler = configHandler;
    }

    public void onResponse(Http.Request req, final Http.Response res) {
        QueueExecutor.getPublicAPIQueueExecutorInstance()
                .executeInQueue(new ProjectConfigCallable(this, "API-Response-FETCH_CONFIG_PROJECT_ID", priority, res));
    }

    public void onFailure(Http.Request req, Http.Response res, final Exception exception) {
        // Uses the same task name and priority as the response path.
        QueueExecutor.getPublicAPIQueueExecutorInstance().executeInQueue(new WfxPriorityCallable("API-Response-FETCH_CONFIG_PROJECT_ID", priority) {
            public Object call() {
                // Only a network failure (no internet, a refused connection, a timeout or an SSL
                // error) is handled, and the project is updated only if the filtered cache loads.
                // Other failures are dropped.
                if (exception instanceof IOException) {
                    String configUrlMessage = projectProps + " Config URL HTTP Status: Network failure";
                    Logger.logConfigDebug(configUrlMessage);
                    LogManager.logConfig(configUrlMessage);

                    final LeapConfig offlineWrapper = repository.loadConfigFromCache(true);
                    if (offlineWrapper == null) {
                        return null;
                    }
                    // The loaded config is not passed on; it only decides whether this call
                    // happens.
                    configHandler.handleProjectUpdate(projectProps);
                }
                return null;
            }
        });
    }
}
