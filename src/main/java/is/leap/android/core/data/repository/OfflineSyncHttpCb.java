/*
 * Acts on the reply to an offline sync config fetch. An observer event built from this callback
 * and the response goes out first. A queued task then logs the status and acts by status code: it
 * passes a 200 body to OfflineConfigHandler with the stored project list and resources folder,
 * replays the unfiltered cache on 304, or clears the offline sync projects. The fields are set
 * once at construction and are read when that task runs, not when the response arrives.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapConfig;
import is.leap.android.core.LogManager;
import is.leap.android.core.Logger;
import is.leap.android.core.OfflineConfigHandler;
import is.leap.android.core.analytics.LeapObserverGateway;
import is.leap.android.core.networking.QueueExecutor;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.WfxPriorityCallable;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Handles the offline sync config response. The completed event is sent on the calling thread, and
 * the status is handled later on the public API queue at the request's priority.
 */
public class OfflineSyncHttpCb implements Http.HttpCb {

    /**
     * Used only on a 304, to read the cached config.
     */
    public final ConfigRepositoryImpl repository;
    public final int priority;
    public final OfflineConfigHandler offlineConfigHandler;
    /**
     * Raw list passed unchanged to handleOfflineConfigOk; only the 200 branch reads it.
     */
    public final List offlineSyncList;
    /**
     * Read only by the 200 branch, alongside offlineSyncList.
     */
    public final String resourcesFolder;

    public OfflineSyncHttpCb(final ConfigRepositoryImpl repository,
                      int priority,
                      final OfflineConfigHandler offlineConfigHandler,
                      final List offlineSyncList,
                      final String resourcesFolder) {
        this.repository = repository;
        this.priority = priority;
        this.offlineConfigHandler = offlineConfigHandler;
        this.offlineSyncList = offlineSyncList;
        this.resourcesFolder = resourcesFolder;
    }

    public void onResponse(Http.Request req, final Http.Response res) {
        try {
            // Sent before queueing, so if building or sending the event throws, the outer catch
            // reports it and no task is queued for the status.
            LeapObserverGateway.sendEvent(new OfflineSyncCompletedEvent(this, res));

            // res is final so the anonymous task can capture it; the task runs later on the queue,
            // outside this try block.
            QueueExecutor.getPublicAPIQueueExecutorInstance()
                    .executeInQueue(new WfxPriorityCallable("API-Response-FETCH_CONFIG_OFFLINE_SYNC", priority) {
                        public Object call() {
                            try {
                                String configStatusMessage = "Offline Config URL HTTP Status: " + res.status;
                                Logger.logConfigDebug(configStatusMessage);
                                LogManager.logConfig(configStatusMessage);

                                // 401 and 404 clear the offline sync projects. 500 and any
                                // unlisted status leave the state unchanged.
                                switch (res.status) {
                                    case HttpURLConnection.HTTP_OK:
                                        // The handler gets the raw response, so parsing the body
                                        // is left to it.
                                        offlineConfigHandler.handleOfflineConfigOk(res, offlineSyncList, resourcesFolder);
                                        break;
                                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                                        // The cache is read without the validity filter, and a
                                        // null result is still passed to the handler.
                                        LeapConfig offlineConfig = repository.loadConfigFromCache(false);
                                        offlineConfigHandler.handleOfflineConfig(offlineConfig);
                                        break;
                                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                                    case HttpURLConnection.HTTP_NOT_FOUND:
                                        LeapCoreInternal.clearOfflineSyncProjects();
                                        break;
                                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                        Logger.logConfigDebug("Doing Nothing");
                                        LogManager.logConfig("Doing Nothing");
                                        break;
                                }
                            } catch (Exception e) {
                                // Needed because call runs on the queue after onResponse has
                                // returned, so the outer catch cannot see these exceptions.
                                LeapCoreInternal.sendGracefullyHandledCrashDetails(e,"Error in ConfigRepositoryImpl:getFetchConfigOfflineSyncHttpCb:onResponse:executeInQueue");
                            }
                            // null is returned on every path, including after a caught exception.
                            return null;
                        }

                    });
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e,"Error in ConfigRepositoryImpl:getFetchConfigOfflineSyncHttpCb:onResponse");
        }
    }

    /**
     * Failures are ignored: no event is sent and the handler gets no call.
     */
    public void onFailure(Http.Request req, Http.Response res, Exception e) {
    }
}
