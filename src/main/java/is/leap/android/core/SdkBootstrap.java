package is.leap.android.core;

import android.app.Application;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class SdkBootstrap {

    public static void init(Application application) {
    }

    /**
     * Declares IOException, so callers must catch or rethrow it.
     */
    public static void sendRequest(String url,
                                   Map<String, String> userProperties,
                                   String httpMethod,
                                   String httpBody,
                                   Map<String, String> headers,
                                   long connectTimeoutMillis,
                                   long readTimeoutMillis,
                                   Map<String, List<String>> secondaryHeaders,
                                   int successCode,
                                   String stageId,
                                   String requestType) throws IOException {
    }
}
