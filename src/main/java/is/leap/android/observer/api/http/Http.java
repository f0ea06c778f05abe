/*
 * Request is a builder that holds the HTTP method, a target URI, a UTF-8 JSON body and a header
 * map, and carries one callback. Response has final fields for the raw bytes, status, status
 * message, response headers and time taken. When a request finishes, sendResponse hands the
 * Response to the callback: onFailure if an exception came with it, otherwise onResponse.
 */
package is.leap.android.observer.api.http;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The observer's request and response types: a request is built by ObserverApi, run by
 * RunnableRequestTask through RequestHelper, and its callback gets the parsed response.
 */
public class Http {

    public interface HttpCb {
        void onResponse(Request req, Response res);
        void onFailure(Request req, Response res, Exception e);
    }

    public static class Response {
        public final byte[] data;
        public final int status;
        public final String message;
        public final Map<String, List<String>> respHeaders;
        public final long timeTaken;

        public Response(byte[] data, int status, String message, Map<String, List<String>> respHeaders, long timeTaken) {
            this.data = data;
            this.status = status;
            this.message = message;
            this.respHeaders = respHeaders;
            this.timeTaken = timeTaken;
        }
    }

    public static class Request {
        final String method;
        /**
         * Each request gets its own header map, so headers set on one request never leak into
         * another.
         */
        final Map<String, String> header = new HashMap<>();
        String uri;
        byte[] body;
        private HttpCb httpCb;

        public Request(String method) {
            this.method = method;
        }

        public Request url(String url) {
            uri = url;
            return this;
        }

        /**
         * List.toString on JSONObject elements gives JSON array text, e.g. [{"a":1}], which is
         * then encoded as UTF-8.
         */
        public Request body(List<JSONObject> list) {
            body = list.toString().getBytes(StandardCharsets.UTF_8);
            header.put("Content-Type", "application/json");
            return this;
        }

        /**
         * putAll replaces values under existing keys, so a map given after body() can override its
         * Content-Type.
         */
        public Request header(Map<String, String> map) {
            header.putAll(map);
            return this;
        }

        public void setHttpCb(HttpCb httpCb) {
            this.httpCb = httpCb;
        }

        /**
         * No observer caller listens for download progress, so the reports end here.
         */
        void fireProgress(int done, int total) {
        }

        /**
         * With no callback set, the result is dropped. A non-null exception always selects
         * onFailure, even when a response is also passed.
         */
        void sendResponse(Response res, Exception e) {
            if (httpCb == null) return;
            if (e != null) httpCb.onFailure(this, res, e);
            else httpCb.onResponse(this, res);
        }
    }
}
