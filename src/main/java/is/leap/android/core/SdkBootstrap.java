/*
 * Offers static entry points for SDK start-up with an Application, and for passing one HTTP
 * exchange as separate values: the request's method, headers, uri, body and time, then the
 * response's time, headers, code, body and message.
 */
package is.leap.android.core;

import android.app.Application;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Declared final, so it cannot be subclassed.
 */
public final class SdkBootstrap {

    public static void init(Application application) {
    }

    /**
     * Declares IOException, so callers must catch or rethrow it.
     */
    public static void sendRequest(String method,
                                   Map<String, String> headers,
                                   String uri,
                                   String body,
                                   Map<String, String> extras,
                                   long requestTime,
                                   long responseTime,
                                   Map<String, List<String>> responseHeaders,
                                   int responseCode,
                                   String responseBody,
                                   String responseMessage) throws IOException {
    }
}
