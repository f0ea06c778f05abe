/*
 * Request, response and callback types for HTTP calls. A Request is built by chaining its setters,
 * each returning the same object, and its body setters also set the Content-Type header. When a
 * call ends, sendResponse passes the Response or the exception to the HttpCb, and fireProgress
 * reports byte counts to an optional ProgressCb. Response keeps the raw bytes and decodes them as
 * UTF-8 text or JSON only when asked.
 */
package is.leap.android.core.networking.http;

import is.leap.android.core.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request, response and callback types. Sending is done by HttpHelper through HttpRequestTask,
 * HttpRequestCallable and RequestDispatcher.
 */
public class Http {

    public static final String UTF_8 = "UTF-8";

    /**
     * Source retention drops this annotation at compile time, so it only documents which strings
     * the constructor expects.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Method {
        String GET = "GET";
        String POST = "POST";
        String DELETE = "DELETE";
        String PUT = "PUT";
    }

    public interface ProgressCb {
        void progress(Request req, int bytesDone, int bytesTotal, int percentage);
    }

    public interface HttpCb {
        void onResponse(Request req, Response resp);
        void onFailure(Request req, Response resp, Exception e);
    }

    public static class Response {
        public final byte[] data;
        public final int status;
        public final String message;
        public final Map<String, List<String>> respHeaders;
        /**
         * In milliseconds.
         */
        public final long timeTaken;

        public Response(byte[] data, int statusCode, String statusMessage, Map<String, List<String>> responseHeaders, long timeTaken) {
            this.data = data;
            this.status = statusCode;
            this.message = statusMessage;
            respHeaders = responseHeaders;
            this.timeTaken = timeTaken;
        }

        public String asString() {
            return AppUtils.bytesToUtf8String(data);
        }

        public JSONObject asJSONObject() throws JSONException {
            String s = asString();
            // An empty body gives an empty object instead of the JSONException that parsing an
            // empty string would throw.
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        }
    }

    public static class Request {

        public final String method;
        public final Map<String, String> header = new HashMap<>();

        public String uri;
        public byte[] body;
        public String typeOfRequest;
        public boolean addLogsInDb;
        public HttpCb httpCb;
        private ProgressCb progressCb;

        public Request(@Method String method) {
            this.method = method;
        }

        public void fireProgress(int done, int total) {
            if (progressCb == null) return;
            // The percentage uses float division, so 512 of 2048 bytes gives 0.25 × 100 = 25.
            progressCb.progress(this, done, total, (int) (((float) done / total) * 100f));
        }

        public Request addLogsInDb(boolean addLogsInDb) {
            this.addLogsInDb = addLogsInDb;
            return this;
        }

        public Request url(String url) {
            uri = url;
            return this;
        }

        /**
         * The JSON content type is set after body(String), because that call first sets text/plain
         * and the later put replaces it.
         */
        public Request body(JSONObject object) {
            body(object.toString());
            header("Content-Type", "application/json");
            return this;
        }

        /**
         * The list's toString gives a JSON array text, such as [{"a":1},{"b":2}].
         */
        public Request body(List<JSONObject> objects) {
            body(objects.toString());
            header("Content-Type", "application/json");
            return this;
        }

        public Request body(String body) {
            // A null body clears the bytes but leaves any Content-Type header that was already
            // set.
            if (body == null) {
                this.body = null;
                return this;
            }

            header("Content-Type", "text/plain");
            try {
                this.body = body.getBytes(UTF_8);
            } catch (UnsupportedEncodingException ignored) {}
            return this;
        }

        /**
         * Raw bytes set no Content-Type, so the caller must add one if the server needs it.
         */
        public Request body(byte[] body) {
            this.body = body;
            return this;
        }

        public Request header(Map<String, String> headers) {
            header.putAll(headers);
            return this;
        }

        /**
         * The header map holds one value per key, so a repeated key replaces the earlier value.
         */
        public Request header(String key, String value) {
            header.put(key, value);
            return this;
        }

        public Request setHttpCb(HttpCb httpCb) {
            this.httpCb = httpCb;
            return this;
        }

        public void setProgressCb(ProgressCb progressCb) {
            this.progressCb = progressCb;
        }

        public Map<String, String> getHeader() {
            return header;
        }

        /**
         * Only one callback runs. A non-null exception means failure even when a response is
         * present, and without an HttpCb the exception is only printed.
         */
        public void sendResponse(Response response, Exception e) {
            if (httpCb != null) {
                if (e != null)
                    httpCb.onFailure(this, response, e);
                else
                    httpCb.onResponse(this, response);
            } else {
                if(e != null) e.printStackTrace();
            }
        }

    }

}
