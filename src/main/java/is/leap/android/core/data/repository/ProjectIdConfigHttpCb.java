/*
 * Receives the HTTP result of a fetchConfig request and moves its handling onto the public API
 * queue at the request's priority. A response goes to ProjectIdConfigCallable. A failure either
 * retries once for a NetworkChange request or, for a network error, falls back to the filtered
 * cache.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.ConfigResponseHandler;
import is.leap.android.core.LeapConfig;
import is.leap.android.core.LogManager;
import is.leap.android.core.Logger;
import is.leap.android.core.networking.QueueExecutor;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.WfxPriorityCallable;

import java.io.IOException;
import java.util.Map;

public class ProjectIdConfigHttpCb implements Http.HttpCb {

    public final ConfigRepositoryImpl repository;
    public final String requestType;
    public final int priority;
    /**
     * A random id for NetworkChange requests and empty for others. It is kept across the retry, so
     * the retry's own failure is checked against the same id.
     */
    public final String requestId;
    public final ConfigResponseHandler responseHandler;
    /**
     * Headers kept so that a retry sends the same headers as the first attempt.
     */
    public final Map headers;

    public ProjectIdConfigHttpCb(final ConfigRepositoryImpl repository,
                          String requestType,
                          int priority,
                          final String requestId,
                          final ConfigResponseHandler responseHandler,
                          Map headers) {
        this.repository = repository;
        this.requestType = requestType;
        this.priority = priority;
        this.requestId = requestId;
        this.responseHandler = responseHandler;
        this.headers = headers;
    }

    public void onResponse(Http.Request req, final Http.Response res) {
        QueueExecutor.getPublicAPIQueueExecutorInstance().executeInQueue(new ProjectIdConfigCallable(this, "API-Response-" + requestType, priority, res));
    }

    public void onFailure(Http.Request req, Http.Response res, final Exception exception) {
        // Failure handling is queued under a fixed name, whatever requestType is.
        QueueExecutor.getPublicAPIQueueExecutorInstance().executeInQueue(new WfxPriorityCallable("API-Response-FETCH_CONFIG_PROJECT_ID", priority) {
            public Object call() {
                String configFailure = requestType + ": Config Failure";
                Logger.logConfigDebug(configFailure);
                LogManager.logConfig(configFailure);

                // The id is removed before the retry is sent, so the retry's own failure finds no
                // id and goes to the cache branch. A failed "NetworkChange" request is resent once
                // as "NetworkChange-Retry", and if that fails too, no third request is made.
                if (repository.pendingNetworkRequestIds.contains(requestId)) {
                    repository.pendingNetworkRequestIds.remove(requestId);
                    Http.Request retryRequest = repository.createConfigRequest(headers, repository.createProjectIdConfigCallback(requestType + "-Retry", requestId, headers, responseHandler, priority), true);
                    repository.sendConfigRequest(retryRequest, requestType + "-Retry", priority);
                    return null;
                }
                // A network failure (no internet, a refused connection, a timeout or an SSL error)
                // falls back to the filtered cache. Other failures leave the handler uncalled.
                if (exception instanceof IOException) {
                    final LeapConfig offlineWrapper = repository.loadConfigFromCache(true);
                    if (offlineWrapper == null) {
                        return null;
                    }
                    responseHandler.applyConfig(offlineWrapper);
                }
                return null;
            }
        });
    }
}
