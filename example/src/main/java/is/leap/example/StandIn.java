package is.leap.example;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the stand-in server (stubs/StandInServer.java) on a free localhost port with the example's
 * data folder, makes this JVM trust its certificate, and reads back what the SDK sent it.
 */
public final class StandIn {
    private static StandIn running;

    public final String baseUrl;
    private final Process process;

    private StandIn(String baseUrl, Process process) {
        this.baseUrl = baseUrl;
        this.process = process;
    }

    /**
     * One server per JVM: started on first use, stopped when the JVM ends. Its certificate is trusted
     * again on every call, since another test may have set the JVM's default socket factory meanwhile.
     */
    public static synchronized StandIn get() throws Exception {
        Path root = Paths.get(System.getProperty("user.dir"));
        Path data = root.resolve("example/data");
        if (running != null) {
            trust(data.resolve("tls/standin.p12"));
            return running;
        }
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                root.resolve("stubs/StandInServer.java").toString(), "0", data.toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.contains(" on ")) throw new IllegalStateException("stand-in server: " + first);
        String base = first.split(" ")[3];
        Thread echo = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) System.out.println("[stand-in] " + line);
            } catch (Exception ignored) { }
        });
        echo.setDaemon(true);
        echo.start();
        trust(data.resolve("tls/standin.p12"));
        running = new StandIn(base, p);
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        return running;
    }

    private static void trust(Path store) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, "standin".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // OkHttp (the creator's client) builds its trust from the JVM's default trust store.
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The requests the server kept whose path starts with the prefix. */
    public JSONArray received(String pathPrefix) throws Exception {
        return new JSONArray(call("GET", "__received?path=" + URLEncoder.encode(pathPrefix, "UTF-8")));
    }

    /**
     * The requests the server kept whose path starts with the prefix and that were sent under that
     * leap id (all of them, when it is null), once there are n of them or 15 seconds have passed.
     */
    public JSONArray received(String pathPrefix, String leapId, int n) throws InterruptedException {
        JSONArray[] kept = {new JSONArray()};
        ExampleHost.waitFor(() -> {
            try {
                kept[0] = new JSONArray();
                JSONArray all = received(pathPrefix);
                for (int i = 0; i < all.length(); i++) {
                    JSONObject request = all.getJSONObject(i);
                    if (leapId == null || leapId.equals(request.getJSONObject("headers").optString("x-leap-id"))) kept[0].put(request);
                }
                return kept[0].length() >= n;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 15000);
        return kept[0];
    }

    public void clear() throws Exception {
        call("DELETE", "__received");
    }

    private String call(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }
}
