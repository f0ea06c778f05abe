/*
 * Opens an HTTPS connection for a request, then reads the status, headers and body into an
 * Http.Response and delivers it through the request's callback, reporting progress along the way.
 */
package is.leap.android.observer.api.http;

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

public class RequestHelper {
    public static final String CONTENT_LENGTH = "Content-Length";
    private static final int CONNECT_TIMEOUT = 10_000;
    private static final int READ_TIMEOUT = 10_000;

    public static HttpURLConnection request(Http.Request req) throws IOException {
        URL url = new URL(req.uri);
        // The cast means the request URI must use https.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        String method = req.method;
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setDoInput(true);

        Map<String, String> headers = req.header;
        for (Map.Entry<String, String> hdr : headers.entrySet()) {
            conn.setRequestProperty(hdr.getKey(), hdr.getValue());
        }

        byte[] body = req.body;
        // When the body is not null, the output is enabled and the body is written and closed
        // before connect is called.
        if (body != null) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
        }

        conn.connect();
        return conn;
    }

    public static void parseResponse(HttpURLConnection conn, Http.Request req, long reqTimeInNano, long resTimeInNano) throws IOException {
        int bytesRead, totalAvailable;
        byte[] buf;
        long timeTaken;
        int totalRead = 0;
        ByteArrayOutputStream bos = null;
        InputStream inpStream = null;
        String message;
        TreeMap<String, List<String>> respHeaders;
        boolean validStatus;
        Map<String, List<String>> headerFields;

        try {
            bos = new ByteArrayOutputStream();

            int status = conn.getResponseCode();
            message = conn.getResponseMessage();
            // A case-insensitive map lets Content-Length match whatever case the server sends. The
            // null key that HttpURLConnection uses for the status line is removed first, because
            // this comparator cannot compare null.
            respHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headerFields = new HashMap<>(conn.getHeaderFields());
            headerFields.remove(null);
            respHeaders.putAll(headerFields);
            // Status codes from 200 to 399 read the normal stream, and other codes read the error
            // stream, which may be null and then leaves the body empty.
            validStatus = status >= 200 && status < 400;

            inpStream = validStatus ? conn.getInputStream() : conn.getErrorStream();

            // Example: a "Content-Length: 8192" header gives 8192 and progress calls at 0, 4096
            // and 8192, plus a final 8192. Without the header the value is -1 and no progress is
            // fired.
            totalAvailable = respHeaders.containsKey(CONTENT_LENGTH) ?
                    Integer.parseInt(respHeaders.get(CONTENT_LENGTH).get(0)) : -1;

            if (totalAvailable != -1) req.fireProgress(0, totalAvailable);

            buf = new byte[4 * 1024];
            while (inpStream != null && (bytesRead = inpStream.read(buf)) != -1) {
                bos.write(buf, 0, bytesRead);
                totalRead += bytesRead;
                if (totalAvailable != -1) req.fireProgress(totalRead, totalAvailable);
            }

            // A final full-progress call is sent even if fewer bytes arrived than the header
            // declared.
            if (totalAvailable != -1) req.fireProgress(totalAvailable, totalAvailable);

            // The time covers only the span the caller measured, not reading the body.
            timeTaken = TimeUnit.NANOSECONDS.toMillis(resTimeInNano - reqTimeInNano);

            Http.Response resp = new Http.Response(bos.toByteArray(), status, message, respHeaders, timeTaken);
            req.sendResponse(resp, null);

        } catch (Exception e) {
            // On any failure during reading, the callback gets a null response and the exception,
            // and the connection and streams are still closed in finally.
            req.sendResponse(null, e);
        } finally {
            conn.disconnect();
            if (bos != null) bos.close();
            if (inpStream != null) inpStream.close();
        }
    }
}
