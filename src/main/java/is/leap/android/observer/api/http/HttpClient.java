/*
 * Holds one request and, on execute, posts it to the shared background handler thread.
 */
package is.leap.android.observer.api.http;

public class HttpClient {
    private Http.Request req;

    public HttpClient newCall(Http.Request req) {
        this.req = req;
        return this;
    }

    public void execute() {
        if (req == null) return;
        ThreadExecutor.execute(new RunnableRequestTask(req));
    }
}
