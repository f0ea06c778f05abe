/*
 * Receives the HTTP result of fetchConfigForUserId. A response goes to UserIdConfigCallable on the
 * public API queue at the request's priority. A failure is only logged with the exception message,
 * with no retry and no cache fallback, so the response handler gets no call.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.ConfigResponseHandler;
import is.leap.android.core.LogManager;
import is.leap.android.core.Logger;
import is.leap.android.core.networking.QueueExecutor;
import is.leap.android.core.networking.http.Http;

public class UserIdConfigHttpCb implements Http.HttpCb {

    public final ConfigRepositoryImpl repository;
    public final int priority;
    public final ConfigResponseHandler responseHandler;

    public UserIdConfigHttpCb(final ConfigRepositoryImpl repository, int priority, final ConfigResponseHandler responseHandler) {
        this.repository = repository;
        this.priority = priority;
        this.responseHandler = responseHandler;
    }

    public void onResponse(Http.Request req, final Http.Response res) {
        QueueExecutor.getPublicAPIQueueExecutorInstance().executeInQueue(new UserIdConfigCallable(this, "API-Response-FETCH_CONFIG_WITH_USER_ID", priority, res));
    }

    public void onFailure(Http.Request req, Http.Response res, Exception e) {
        // Runs on the thread that reports the failure, because nothing is queued here, unlike
        // onResponse.
        String configFailure = "fetchConfigForUserId(): " + e.getMessage();
        Logger.logConfigDebug(configFailure);
        LogManager.logConfig(configFailure);
    }
}
