/*
 * Deduplicates HTTP downloads by URI and relays their outcome to the caller's callback. download
 * swaps each request's callback for this manager. It keeps the caller's callback in callbacks and
 * the running task in activeRequests, both keyed by URI. onResponse and onFailure look up the
 * callback by the request's URI, notify it and clear both entries, so a later download of that URI
 * starts a new task.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.Logger;
import is.leap.android.core.networking.Priority;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.HttpRequestTask;
import is.leap.android.core.networking.http.RequestDispatcher;

import java.util.HashMap;
import java.util.Map;

public class PriorityFileDownloadManager implements Http.HttpCb {
    public final Map<String, HttpRequestTask> activeRequests;
    public final Map<String, Http.HttpCb> callbacks;

    public PriorityFileDownloadManager() {
        this.activeRequests = new HashMap<>();
        this.callbacks = new HashMap<>();
    }

    public void download(Http.Request httpReq, Priority priority) {
        Http.HttpCb httpCb = httpReq.httpCb;
        // Route the result through this manager so the stored callback for the URI is notified,
        // also when this request replaces the one of a task already queued for the URI.
        httpReq.setHttpCb(this);
        // A later download of the same URI overwrites the stored callback, so only the most recent
        // caller is notified.
        callbacks.put(httpReq.uri, httpCb);

        if(activeRequests.containsKey(httpReq.uri)) {
            HttpRequestTask existingTask = activeRequests.get(httpReq.uri);
            if(existingTask != null) {
                Logger.logHttpDebug("DOWNLOAD Already in queue: "+httpReq.uri);
                // Priority is only raised, never lowered: a request whose ordinal is not greater
                // than the queued task's leaves the task's priority unchanged.
                if(priority.ordinal() > existingTask.getPriority().ordinal()) {
                    Logger.logHttpDebug("DOWNLOAD Changing priority from "+existingTask.getPriority() +" to "+priority);
                    existingTask.setPriority(priority);
                }
                existingTask.setRequest(httpReq);
                return;
            }
        }

        RequestDispatcher sendDispatcher = new RequestDispatcher();
        HttpRequestTask requestTask = new HttpRequestTask(httpReq, priority);
        activeRequests.put(httpReq.uri, requestTask);
        Logger.logHttpDebug("DOWNLOAD: Adding to queue with priority "+priority+" : "+httpReq.uri);
        sendDispatcher.setRequest(httpReq).executeOnPool(requestTask);
    }

    @Override
    public void onResponse(Http.Request req, Http.Response res) {
        // Null requests are ignored. The callback entry is removed before the callback runs, and
        // the task entry is removed after it returns.
        if(req == null) return;
        String uri = req.uri;
        Http.HttpCb cb;
        if((cb = callbacks.get(uri)) != null) { callbacks.remove(uri); cb.onResponse(req, res); }
        activeRequests.remove(uri);
    }

    @Override
    public void onFailure(Http.Request req, Http.Response res, Exception e) {
        if(req == null) return;
        String uri = req.uri;
        Http.HttpCb cb;
        if((cb = callbacks.get(uri)) != null) { callbacks.remove(uri); cb.onFailure(req, res, e); }
        activeRequests.remove(uri);
    }
}
