/*
 * Performs one HTTPS exchange in two steps that must be called in order. openConnection sets the
 * method, 10-second timeouts and headers, writes any body and connects. readResponse reads the
 * status, headers and body, reports progress, and delivers either an Http.Response or an exception
 * to the request. After delivering a response, reportAnalytics forwards the request and response
 * details to SdkBootstrap.sendRequest. logMessage always writes to the HTTP debug log, and also to
 * LogManager under the current session id when the request asks for it.
 */
package is.leap.android.core.networking.http;

import is.leap.android.core.LogManager;
import is.leap.android.core.Logger;
import is.leap.android.core.SdkBootstrap;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class HttpHelper {

    public static HttpURLConnection openConnection(Http.Request request)
            throws IOException {
        URL url = new URL(request.uri);
        // The cast requires an https URL. For any other scheme the connection is not an
        // HttpsURLConnection and the cast throws ClassCastException.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod(request.method);
        // The connect and read timeouts are 10 000 ms each.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setDoInput(true);

        Map<String, String> headers = request.header;

        logMessage(request.typeOfRequest + ": API Request started : Method : " + request.method
                        + " : " + "URL : " + url,
                request.addLogsInDb);

        // request.header must be non-null. An empty map skips both the header log line and the
        // property loop.
        if (!headers.isEmpty()) {
            logMessage("Headers : " + headers, request.addLogsInDb);
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }

        byte[] body;
        try {
            if ((body = request.body) != null) {
                Logger.logHttpDebug("Request Body : " + AppUtils.bytesToUtf8String(body));
                // Headers are set before this point because getOutputStream commits the request
                // headers. Enabling output first is required for the stream to be returned.
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            conn.connect();
        } catch (IOException e) {
            // Disconnecting before rethrowing means the caller receives a connection only when the
            // write and connect succeeded.
            conn.disconnect();
            throw e;
        }
        return conn;
    }

    public static void logMessage(String message, boolean forceLogsInDap) {
        if (forceLogsInDap) {
            LogManager.logDapMessage(LeapCoreCache.sessionId, message);
        }
        Logger.logHttpDebug(message);
    }

    public static void readResponse(HttpURLConnection conn, Http.Request request,
                                    long requestTime, long responseTime)
            throws IOException {
        ByteArrayOutputStream buffer = null;
        InputStream in = null;
        boolean delivered = false;
        try {
            buffer = new ByteArrayOutputStream();
            int code = conn.getResponseCode();
            logMessage(request.typeOfRequest + ": Response Status Code : " + code + " for URL: " + conn.getURL(), request.addLogsInDb);

            String message = conn.getResponseMessage();
            // Keys are compared case-insensitively so that a lookup of "Content-Length" also
            // matches "content-length". HttpURLConnection stores the status line under a null key,
            // which is removed first because this comparator throws on null.
            TreeMap<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Map<String, List<String>> headerFields = new HashMap<>(conn.getHeaderFields());
            headerFields.remove(null);
            headers.putAll(headerFields);

            // 2xx and 3xx bodies come from the input stream, all others from the error stream
            in = code >= HttpURLConnection.HTTP_OK &&
                    code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();

            // When the header is absent, -1 turns off progress callbacks. For example, with
            // Content-Length 10000 the callbacks fire (0,10000), then (4096,10000), (8192,10000)
            // and (10000,10000) per chunk, then a final (10000,10000).
            final int contentLength = headers.containsKey("Content-Length") ? Integer
                    .parseInt(headers.get("Content-Length").get(0)) : -1;

            if (contentLength != -1) {
                request.fireProgress(0, contentLength);
            }
            byte[] chunk = new byte[4096];
            int read;
            int progress = 0;
            // getErrorStream can return null when there is no body. The null check then leaves the
            // buffer empty, so the response body is a zero-length array.
            while (in != null && (read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
                progress += read;

                if (contentLength != -1) {
                    request.fireProgress(progress, contentLength);
                }
            }

            if (contentLength != -1) {
                request.fireProgress(contentLength, contentLength);
            }

            // The duration covers only the span the caller measured. In both callers, that span is
            // openConnection, not the body read.
            long durationMillis = TimeUnit.NANOSECONDS.toMillis(
                    responseTime - requestTime);

            Http.Response response = new Http.Response(buffer.toByteArray(), code, message, headers, durationMillis);

            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                Logger.logHttpDebug("Response Body : " + response.asString());
            }
            // The flag is set before the callback, so an exception thrown after this point does
            // not send a second, error response.
            delivered = true;
            request.sendResponse(response, null);
            reportAnalytics(request, requestTime, responseTime, code, response);
        } catch (Exception e) {
            if (!delivered) {
                request.sendResponse(null, e);
            }
            Logger.logHttpDebug("Response Body : " + e.getMessage());
        } finally {
            // Runs on every path. An IOException thrown while closing propagates to the caller.
            conn.disconnect();
            if (buffer != null) {
                buffer.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Sends the request, an empty map, both timestamps and the response to SdkBootstrap. Every
     * exception is caught inside, so the declared IOException never reaches the caller.
     */
    public static void reportAnalytics(Http.Request request, long requestTime, long responseTime, int code, Http.Response response) throws IOException {
        try {
            SdkBootstrap.sendRequest(request.method, request.header,
                    request.uri,
                    AppUtils.bytesToUtf8String(request.body),
                    new HashMap<>(), requestTime, responseTime,
                    response.respHeaders, code, response.asString(),
                    response.message);
        } catch (Exception e) {
            // Reporting failures are ignored
        }
    }
}
