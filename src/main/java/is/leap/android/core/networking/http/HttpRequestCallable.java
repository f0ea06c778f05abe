/*
 * Adapts an Http.Request to a QueueExecutor task. call opens and times the connection, then reads
 * and delivers the response. An IOException is handed to the request as an error and call still
 * returns null, so the queue's Future completes normally.
 */
package is.leap.android.core.networking.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpRequestCallable extends WfxPriorityCallable {

    public final Http.Request request;

    public HttpRequestCallable(Http.Request request, String name, int priority) {
        super(name, priority);
        this.request = request;
    }

    @Override
    public Object call() throws Exception {
        try {
            long requestTime = System.nanoTime();
            HttpURLConnection conn = HttpHelper.openConnection(this.request);
            long responseTime = System.nanoTime();
            HttpHelper.readResponse(conn, this.request, requestTime, responseTime);
        } catch (IOException e) {
            request.sendResponse(null, e);
            e.printStackTrace();
        }
        return null;
    }
}
