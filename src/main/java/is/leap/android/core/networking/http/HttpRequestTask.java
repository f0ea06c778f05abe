/*
 * The Runnable form of the same exchange, for ThreadExecutor's pools. run opens and times the
 * connection, reads and delivers the response, and hands any IOException to the request's callback
 * instead of throwing. The first constructor uses PriorityRunnable's no-argument constructor, and
 * the second passes a priority.
 */
package is.leap.android.core.networking.http;

import is.leap.android.core.PriorityRunnable;
import is.leap.android.core.networking.Priority;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpRequestTask extends PriorityRunnable {

    public Http.Request request;

    public HttpRequestTask(Http.Request request) {
        this.request = request;
    }

    public HttpRequestTask(Http.Request request, Priority priority) {
        super(priority);
        this.request = request;
    }

    public void setRequest(Http.Request request) {
        this.request = request;
    }

    @Override
    public void run() {
        try {
            // The two nanoTime readings bracket only openConnection, which writes the body and
            // connects. readResponse turns their difference into the response duration.
            long requestTime = System.nanoTime();
            HttpURLConnection conn = HttpHelper.openConnection(this.request);
            long responseTime = System.nanoTime();
            HttpHelper.readResponse(conn, this.request, requestTime, responseTime);
        } catch (IOException e) {
            request.sendResponse(null, e);
            e.printStackTrace();
        }
    }
}
