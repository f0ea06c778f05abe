/*
 * Holds one Http.Request and sends it in one of three ways. send runs it as an HttpRequestTask on
 * the cached pool. executeOnPool submits a caller-built task to the priority pool. sendInQueue
 * wraps the request in an HttpRequestCallable on a chosen QueueExecutor. Each method does nothing
 * while no request is set.
 */
package is.leap.android.core.networking.http;

import is.leap.android.core.PriorityRunnable;
import is.leap.android.core.networking.QueueExecutor;
import is.leap.android.core.networking.ThreadExecutor;

public class RequestDispatcher {

    public final ThreadExecutor threadExecutor;
    public Http.Request request;

    public RequestDispatcher() {
        this.threadExecutor = ThreadExecutor.getInstance();
    }

    public RequestDispatcher setRequest(Http.Request request) {
        this.request = request;
        return this;
    }

    public void send() {
        if (request == null) {
            return;
        }

        threadExecutor.execute(new HttpRequestTask(request));
    }

    /**
     * Only checks that a request is set. The given task runs whatever request it holds, which need
     * not be this dispatcher's.
     */
    public void executeOnPool(PriorityRunnable task) {
        if (request == null) {
            return;
        }
        threadExecutor.executeOnPool(task);
    }

    public void sendInQueue(QueueExecutor queueExecutor, String typeOfRequest, int priority) {
        if (request == null) {
            return;
        }
        // For example, "config" gives the queue name "API-config", and the type also prefixes
        // HttpHelper's log lines for this request.
        request.typeOfRequest = typeOfRequest;
        String name = "API-" + typeOfRequest;
        queueExecutor.executeInQueue(new HttpRequestCallable(request, name, priority));
    }
}
