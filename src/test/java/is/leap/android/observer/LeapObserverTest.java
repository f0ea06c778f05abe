/*
 * One test runs the event pipeline against a local HTTPS MockWebServer. A certificate made with
 * okhttp-tls serves the server, and the JVM-wide default socket factory for HttpsURLConnection is
 * set to trust that certificate. ObserverApi.CORE_BASE_URL is pointed at the server, LeapObserver
 * is initialised and sent 52 events, and the single POST is checked for its headers, the order of
 * its events and how the device data and init values are merged into each item.
 */
package is.leap.android.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import is.leap.android.observer.api.ObserverApi;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeapObserverTest {

    /**
     * An event holding only its name, under the type-prefixed key "string.event_name"; that name
     * comes back as each item's "message".
     */
    private static Map<String, Object> event(String name) {
        Map<String, Object> event = new HashMap<>();
        event.put("string.event_name", name);
        return event;
    }

    @Test
    public void batchesFilteredEventsAndPostsThemWithTheClientHeaders() throws Exception {
        // The certificate must name the host that the server's URL will carry, or hostname
        // verification fails.
        String host = InetAddress.getByName("localhost").getCanonicalHostName();
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        try (MockWebServer web = new MockWebServer()) {
            // The second argument, false, means no proxy tunnel.
            web.useHttps(server.sslSocketFactory(), false);
            web.enqueue(new MockResponse().setResponseCode(200));
            web.start();
            ObserverApi.CORE_BASE_URL = web.url("/").toString();

            Map<String, Object> device = new HashMap<>();
            device.put("string.device_model", "robolectric");
            // Values checked later: "leap-1" as x-leap-id, "session-1" as unq_id, "key-1" as
            // x-jiny-client-id, and the device map and 22 inside log_data.
            LeapObserver.init(RuntimeEnvironment.getApplication(), "leap-1", "session-1", device, "1.11.21", 22, "key-1");

            // Level 200 is filtered out by the default log types (600 only) unless forced.
            LeapObserver.sendEvent(event("on_page_detected"), false);
            LeapObserver.sendEvent(event("on_activity_resume"), true);
            // The first POST carries 50 items: the forced resume event, then 49 of these, so one
            // sent event is left out of it.
            for (int i = 0; i < 50; i++) LeapObserver.sendEvent(event("on_sdk_started"), false);

            // takeRequest waits up to 10 seconds for the request and returns null if none arrives
            // in time.
            RecordedRequest request = web.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull(request);
            assertEquals("POST", request.getMethod());
            assertEquals("/odin/api/v1/apps/logs", request.getPath());
            assertEquals("key-1", request.getHeader("x-jiny-client-id"));
            assertEquals("leap-1", request.getHeader("x-leap-id"));
            assertEquals("1", request.getHeader("x-client-log-version"));
            assertEquals("application/json", request.getHeader("Content-Type"));

            JSONArray body = new JSONArray(request.getBody().readUtf8());
            assertEquals(50, body.length());
            JSONObject first = body.getJSONObject(0);
            assertEquals("on_activity_resume", first.getString("message"));
            assertEquals("MOBILE", first.getString("platform"));
            assertEquals("session-1", first.getString("unq_id"));
            JSONObject data = first.getJSONObject("log_data");
            assertEquals("robolectric", data.getString("string.device_model"));
            assertEquals(22, data.getInt("int.sdk_version_code"));
            assertEquals("on_sdk_started", body.getJSONObject(1).getString("message"));
        }
    }
}
