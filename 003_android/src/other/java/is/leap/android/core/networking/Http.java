/*
 * Builds HTTPS requests, runs them through a ThreadExecutor and reports each result to callbacks.
 * A Request is set up with chained calls for URL, query, headers and body; execute wraps it in a
 * RequestTask and hands that to the executor. The task opens the connection, writes any body,
 * reads the whole response into memory while reporting progress, and wraps it in a Response. The
 * Response, or an IOException, goes back through Request.sendResponse to the HttpCb on the thread
 * running the task. The task reads the Request's fields while it runs, so they should all be set
 * before execute.
 */
package is.leap.android.core.networking;

import android.content.res.Resources;

import is.leap.android.core.d;
import is.leap.android.core.g.a;
import is.leap.android.core.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Http {

    public static final String UTF_8 = "UTF-8";

    /**
     * SOURCE retention means the annotation only marks method parameters for tools; it is gone at
     * runtime and any string still compiles.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Method {
        String GET = "GET";
        String POST = "POST";
        String DELETE = "DELETE";
        String PUT = "PUT";
    }

    static class RequestTask implements Runnable {

        private final Request req;
        /**
         * In milliseconds, so ten seconds; it bounds only connection setup, not reading the
         * response.
         */
        private final int CONNECT_TIMEOUT = 10000;

        public RequestTask(Request req) {
            this.req = req;
        }

        private HttpURLConnection request() throws IOException {
            URL url = new URL(req.uri + req.getQueryString());
            // The cast requires the URL to use https.
            HttpsURLConnection httpCon = (HttpsURLConnection) url.openConnection();
            httpCon.setRequestMethod(req.method);
            httpCon.setConnectTimeout(CONNECT_TIMEOUT);

            httpCon.setDoInput(true);

            if (req.loggingEnabled) {
                d.c("Http : URL : " + url.toString());
                d.c("Http : Method : " + req.method);
                d.c("Http : Headers : " + req.header.toString());

                if (req.body != null) {
                    d.c("Http : Request Body : " + AppUtils.a(req.body));
                }
            }

            // Headers must be set before getOutputStream below, because once the request is under
            // way HttpURLConnection rejects further request properties.
            for (Map.Entry<String, String> e : req.header.entrySet())
                httpCon.setRequestProperty(e.getKey(), e.getValue());

            if (req.body != null) {
                // getOutputStream needs doOutput set, and the body is written and closed before
                // connect.
                httpCon.setDoOutput(true);
                OutputStream os = httpCon.getOutputStream();
                os.write(req.body);
                os.close();
            }

            // When a body was written the connection is already open and this call does nothing
            // more; for body-less requests it opens the connection here.
            httpCon.connect();

            return httpCon;
        }

        /**
         * Both times are System.nanoTime readings, meaningful only as a difference.
         */
        private void parseResponse(HttpURLConnection httpCon, long reqSentTime, long reqResponseTime) throws IOException {
            InputStream is = null;
            ByteArrayOutputStream out = null;

            try {
                out = new ByteArrayOutputStream();
                int statusCode = httpCon.getResponseCode();
                if (req.loggingEnabled)
                    d.c("Http : Response Status Code : " + statusCode + " for URL: " + httpCon.getURL());

                String statusMessage = httpCon.getResponseMessage();

                // A case-insensitive map lets the "Content-Length" lookup below match however the
                // server spelled the header.
                Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                Map<String, List<String>> initialResponseHeaders = new HashMap<>(httpCon.getHeaderFields());
                // getHeaderFields keys the status line under null, and the case-insensitive
                // comparator cannot compare null, so it is dropped before the copy.
                initialResponseHeaders.remove(null);
                responseHeaders.putAll(initialResponseHeaders);

                // Statuses from 200 to 399 read the normal stream; others read the error stream,
                // which may be null, hence the null check in the loop.
                boolean isSuccess = statusCode >= 200 && statusCode < 400;

                is = isSuccess ? httpCon.getInputStream() : httpCon.getErrorStream();

                // Only the first Content-Length value is used; without the header, totalBytes
                // stays -1 and no progress is reported at all.
                int totalBytes = responseHeaders.containsKey("Content-Length") ?
                        Integer.parseInt(responseHeaders.get("Content-Length").get(0)) : -1;

                if (totalBytes != -1) req.fireProgress(0, totalBytes);

                int read;
                byte[] b = new byte[4096];
                int done = 0;

                // Progress fires after each chunk of up to 4096 bytes; with Content-Length 10000
                // the calls go 0, 4096, 8192, 10000, then 10000 again below, giving percentages 0,
                // 40, 81, 100, 100.
                while (is != null && (read = is.read(b)) != -1) {
                    out.write(b, 0, read);
                    done += read;
                    if (totalBytes != -1) req.fireProgress(done, totalBytes);
                }

                if (totalBytes != -1) req.fireProgress(totalBytes, totalBytes);

                // The whole body is held in memory before any callback sees it.
                Response response = new Response(out.toByteArray(), statusCode, statusMessage, responseHeaders);

                if (req.loggingEnabled) {
                    if (!isSuccess) //Only the bodies of unsuccessful responses are logged.
                        d.c("Http : Response Body : " + response.asString());
                }

                // An error status is still delivered here through onResponse, not onFailure; the
                // callback runs before the call below, so an unchecked exception from it skips
                // that call while finally still runs.
                req.sendResponse(response, null);

                a.a(req.method, req.header, req.uri, AppUtils.a(req.body), req.query,
                        reqSentTime, reqResponseTime, response.respHeaders, statusCode, response.asString(), response.message);

            } finally {
                // Runs on success and on any exception, so the connection is always released.
                httpCon.disconnect();
                if (out != null) out.close();
                if (is != null) is.close();
            }
        }

        @Override
        public void run() {
            try {
                long startTime = System.nanoTime();
                HttpURLConnection httpCon = request();
                // Taken once connect returns, before the status line is read in parseResponse.
                long endTime = System.nanoTime();
                parseResponse(httpCon, startTime, endTime);
            } catch (IOException e) {
                // Only an IOException from either phase becomes a failure, and it always arrives
                // with a null Response.
                req.sendResponse(null, e);
                e.printStackTrace();
            }
        }
    }

    public interface ProgressCb {
        /**
         * percentage is bytesDone * 100 / bytesTotal, truncated toward zero.
         */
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

        public Response(byte[] data, int statusCode, String statusMessage, Map<String, List<String>> responseHeaders) {
            this.data = data;
            this.status = statusCode;
            this.message = statusMessage;
            respHeaders = responseHeaders;
        }

        public String asString() {
            return AppUtils.a(data);
        }

        /**
         * An empty body gives an empty JSONObject instead of a JSONException.
         */
        public JSONObject asJSONObject() throws JSONException {
            String s = asString();
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        }
    }

    public static class Request {

        private final String method;
        /**
         * Both maps are HashMaps, so query and header order is not kept and a repeated key
         * replaces the earlier value.
         */
        private final Map<String, String> query = new HashMap<>();
        private final Map<String, String> header = new HashMap<>();

        private String uri;
        private byte[] body;
        private ProgressCb progressCb;
        private HttpCb httpCb;

        public Resources resources;
        private boolean loggingEnabled;

        public Request(@Method String method) {
            this.method = method;
        }

        private String getQueryString() {
            if (query.isEmpty())
                return "";

            StringBuilder sb = new StringBuilder("?");
            for (Map.Entry<String, String> e : query.entrySet()) {
                // The builder starts as "?" with length 1, so "&" goes before every pair except
                // the first.
                if (sb.length() > 1) sb.append("&");
                try {
                    sb.append(URLEncoder.encode(e.getKey(), UTF_8));
                    sb.append("=");
                    sb.append(URLEncoder.encode(e.getValue(), UTF_8));
                } catch (Exception ignored) { }
            }

            return sb.toString();
        }

        private void fireProgress(int done, int total) {
            if (progressCb == null) return;
            progressCb.progress(this, done, total, (int) (((float) done / total) * 100f));
        }

        public Request enableLog(boolean enabled) {
            loggingEnabled = enabled;
            return this;
        }

        public Request url(String url) {
            uri = url;
            return this;
        }

        public Request query(Map<String, String> params) {
            query.putAll(params);
            return this;
        }

        public Request body(JSONObject object) {
            // body(String) sets text/plain, which the next line then replaces, so this order is
            // needed.
            body(object.toString());
            header("Content-Type", "application/json");
            return this;
        }

        public Request body(List<JSONObject> objects) {
            // List.toString joins the elements' JSON text as "[a, b]", which is a valid JSON
            // array.
            body(objects.toString());
            header("Content-Type", "application/json");
            return this;
        }

        public Request body(String body) {
            // Clearing the body leaves any Content-Type set earlier.
            if (body == null) {
                this.body = null;
                return this;
            }

            header("Content-Type", "text/plain");
            try {
                // UTF-8 is always supported, so the catch is not reached in practice.
                this.body = body.getBytes(UTF_8);
            } catch (UnsupportedEncodingException ignored) {}
            return this;
        }

        /**
         * No Content-Type is set for raw bytes; the caller adds one with header.
         */
        public Request body(byte[] body) {
            if (body == null) {
                this.body = null;
                return this;
            }

            this.body = body;
            return this;
        }

        public Request header(Map<String, String> headers) {
            header.putAll(headers);
            return this;
        }

        public Request header(String key, String value) {
            header.put(key, value);
            return this;
        }

        /**
         * Returns void, so it ends a chain; it must be called before execute for progress to be
         * seen.
         */
        public void onProgress(ProgressCb progressCb) {
            this.progressCb = progressCb;
        }

        /**
         * Without an HttpCb, results are dropped and only exceptions are printed.
         */
        public void execute(ThreadExecutor executor, HttpCb httpCb) {
            this.httpCb = httpCb;
            execute(executor);
        }

        public void execute(ThreadExecutor executor) {
            executor.execute(new RequestTask(this));
        }

        /**
         * Returns the live map, so changes to it alter the request's headers.
         */
        public Map<String, String> getHeader() {
            return header;
        }

        /**
         * A non-null exception always takes the failure path, whatever response is passed with it.
         */
        void sendResponse(Response response, Exception e) {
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
