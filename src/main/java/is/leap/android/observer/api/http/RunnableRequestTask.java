/*
 * Runs one HTTP request on whatever thread executes it, timing only the connection and body-upload
 * step before handing the connection to response parsing.
 */
package is.leap.android.observer.api.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public class RunnableRequestTask implements Runnable {

    private Http.Request req;

    public RunnableRequestTask(Http.Request req) {
        this.req = req;
    }

    public void setReq(Http.Request req) {
        this.req = req;
    }

    @Override
    public void run() {
        try {
            long reqTimeInNano = System.nanoTime();
            HttpURLConnection conn = RequestHelper.request(req);
            long resTimeInNano = System.nanoTime();
            RequestHelper.parseResponse(conn, req, reqTimeInNano, resTimeInNano);
        } catch (IOException e) {
            // Failures while connecting or writing the body reach the request callback with a null
            // response.
            req.sendResponse(null, e);
        }
    }
}
