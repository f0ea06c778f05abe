// A stand-in for the SDK's backend, which can't be had. It answers the SDK's calls from a data
// folder (no canned answers) and keeps every request it gets, so tests and the example can check
// what the SDK sent. Only the JDK: com.sun.net.httpserver, no framework.
//
//   java stubs/StandInServer.java <port> <data-folder> [http]
//
// It listens on 127.0.0.1 (port 0 picks a free one; the first line printed names the base URL).
// HTTPS by default, because the SDK's HTTP clients cast every connection to HttpsURLConnection.
// Its key pair is <data>/tls/standin.p12 (password "standin"), made with the JDK's keytool on the
// first start, with standin.crt (PEM) beside it. A client JVM trusts it through
// -Djavax.net.ssl.trustStore=<data>/tls/standin.p12 -Djavax.net.ssl.trustStorePassword=standin.
//
// Data folder:
//   apps/<api-key>/                 one folder per valid API key; any other key gets 401
//     config.json                   config-fetch fields besides data (params, feature, metaConfig, loggerConfig)
//     projects/*.json               the project configs, sent in "data" (base64 of gzip when asked); a
//                                   fetch for some projects also sends the projects they connect
//     creator/config.json           answer to GET alfred/api/v1/apps/creator
//     creator/qr/<qrSecret>.json    QR metadata for POST alfred/api/v1/device/qr
//     creator/previews/<id>.json    preview for GET alfred/api/v1/device/preview (x-preview-id)
//   files/<path>                    self-hosted files and content, served by GET /<path>
// In a self-hosted config file or a preview, "data" lists project configs inline or as paths of
// files under the data folder; a config file's entries are sent compressed, as the SDK reads them.
// "{{base}}" in any served JSON becomes this server's own base URL.
// GET /__received[?path=<prefix>] returns the kept requests as JSON; DELETE /__received clears them.

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.*;

public class StandInServer {
    static final String PASS = "standin";
    static Path data;
    static String base;
    static final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();
    static final Map<String, Map<String, Object>> profiles = new ConcurrentHashMap<>(); // "<key> <id>" -> last PUT

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/StandInServer.java <port> <data-folder> [http]");
            System.exit(2);
        }
        data = Paths.get(args[1]).toAbsolutePath().normalize();
        boolean https = !(args.length > 2 && args[2].equals("http"));
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        if (https) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        base = (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server on " + base + " data " + data
                + (https ? " trust store " + data.resolve("tls/standin.p12") : ""));
    }

    /** Loads the key pair, making it with keytool when the data folder has none yet. */
    static SSLContext sslContext() throws Exception {
        Path store = data.resolve("tls/standin.p12");
        if (!Files.exists(store)) {
            Files.createDirectories(store.getParent());
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + log);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { ks.load(in, PASS.toCharArray()); }
        Files.writeString(store.resolveSibling("standin.crt"), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(ks.getCertificate("standin").getEncoded())
                + "\n-----END CERTIFICATE-----\n");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** An answer other than 200, thrown from a handler. */
    static class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    /** One request: what the SDK sent, and what this server answers. */
    static class Call {
        final HttpExchange ex;
        final String method, path;
        final byte[] body;
        final Map<String, Object> record = new LinkedHashMap<>();
        final Map<String, List<String>> respHeaders = new LinkedHashMap<>();
        String contentType = "application/json";
        int status = 200;
        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            body = ex.getRequestBody().readAllBytes();
        }
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        Object json() {
            try { return Json.parse(new String(body, StandardCharsets.UTF_8)); } catch (RuntimeException e) { return null; }
        }
        void need(String wanted) { if (!method.equals(wanted)) throw new Refusal(405, wanted + " only"); }
        /** The folder of the API key in the named header; 401 for a key the data folder doesn't hold. */
        Path app(String keyHeader) {
            String key = header(keyHeader);
            Path dir = key == null || key.isEmpty() || key.contains("/") || key.startsWith(".") ? null : data.resolve("apps").resolve(key);
            if (dir == null || !Files.isDirectory(dir)) throw new Refusal(401, "unknown API key");
            return dir;
        }
    }

    static void handle(HttpExchange ex) {
        try {
            Call c = new Call(ex);
            if (c.path.equals("__received")) { answerReceived(c); return; }
            byte[] out;
            try {
                out = route(c);
            } catch (Refusal r) {
                c.status = r.status;
                out = bytes(Map.of("message", r.getMessage()));
            }
            keep(c);
            // putAll keeps the names as written (put would send "X-config-compressed"); the SDK
            // picks its "x-jiny" response headers with a case-sensitive prefix.
            ex.getResponseHeaders().putAll(c.respHeaders);
            if (out != null) ex.getResponseHeaders().set("Content-Type", c.contentType);
            ex.sendResponseHeaders(c.status, out == null || out.length == 0 ? -1 : out.length);
            if (out != null && out.length > 0) ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static byte[] route(Call c) throws IOException {
        switch (c.path) {
            case "odin/api/v1/config/fetch": return configFetch(c);
            case "odin/api/v1/analytics":
            case "odin/api/v2/analytics":
            case "odin/api/v1/exception":
            case "odin/api/v1/apps/logs": return accept(c, "x-jiny-client-id", "POST");
            case "odin/api/v1/profile": return profile(c);
            case "alfred/api/v1/apps/creator": c.need("GET"); return keyFile(c.app("x-auth-id"), "creator/config.json");
            case "alfred/api/v1/device/beacon": return beacon(c);
            case "alfred/api/v1/device/screen-grab": return upload(c, "data", "id");
            case "alfred/api/v1/device/logs": return upload(c, "log-file", "fileId");
            case "alfred/api/v1/device/setup-reports": return accept(c, "x-auth-id", "POST");
            case "alfred/api/v1/device/qr": return qr(c);
            case "alfred/api/v1/device/preview": return preview(c);
            default: return staticFile(c);
        }
    }

    // ---- the SDK core's API (odin) -------------------------------------------------------------

    static byte[] configFetch(Call c) throws IOException {
        c.need("PUT");
        Path app = c.app("x-jiny-client-id");
        String ids = c.header("x-jiny-deployment-ids");
        List<Object> wanted = ids == null ? null : Json.list(Json.parse(ids));
        List<Object> projects = new ArrayList<>();
        Map<String, Object> lastUpdated = new TreeMap<>();
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(app.resolve("projects")))
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(app.resolve("projects"), "*.json")) { ds.forEach(files::add); }
        Collections.sort(files);
        Map<Path, Object> parsed = new LinkedHashMap<>();
        for (Path f : files) parsed.put(f, Json.parse(templated(f)));
        // A wanted project brings the projects it connects (the flows of its flow menu).
        if (wanted != null) {
            wanted = new ArrayList<>(wanted);
            for (Object project : parsed.values()) {
                if (!named(wanted, project)) continue;
                for (Object ref : Json.list(Json.map(project).get("connectedProjects"))) wanted.add(Json.map(ref).get("projectId"));
            }
        }
        for (Path f : files) {
            Object project = parsed.get(f);
            Map<String, Object> params = Json.map(Json.map(project).get("projectParameters"));
            if (wanted != null && !named(wanted, project)) continue;
            projects.add(project);
            lastUpdated.put(String.valueOf(params.getOrDefault("configId", f.getFileName().toString())),
                    Files.getLastModifiedTime(f).toInstant().toString());
        }
        String stamp = Json.write(lastUpdated);
        c.respHeaders.put("x-jiny-last-updated-at", List.of(stamp));
        if (!projects.isEmpty() && stamp.equals(c.header("x-jiny-last-updated-at"))) { c.status = 304; return null; }
        boolean compress = "true".equalsIgnoreCase(c.header("x-config-compressed"));
        c.respHeaders.put("x-config-compressed", List.of(String.valueOf(compress)));
        Path wrapper = app.resolve("config.json");
        Map<String, Object> resp = Files.exists(wrapper) ? Json.map(Json.parse(templated(wrapper))) : new LinkedHashMap<>();
        resp.put("configStatus", projects.isEmpty() ? 404 : 200);
        resp.put("data", dataString(projects, compress));
        Map<String, Object> asked = Json.map(Json.map(c.json()).get("wfxProfile"));
        if (asked.get("id") != null) {
            Map<String, Object> stored = profiles.get(app.getFileName() + " " + asked.get("id")), answer = new LinkedHashMap<>();
            if (stored == null) answer.put("status", 404);
            else if (String.valueOf(stored.get("updatedAt")).equals(String.valueOf(asked.get("updatedAt")))) answer.put("status", 304);
            else { answer.put("status", 200); answer.put("properties", stored.get("properties")); answer.put("updatedAt", stored.get("updatedAt")); }
            resp.put("wfxProfile", answer);
        }
        return bytes(resp);
    }

    /** Whether the ids name the project, by its deployment id or its project id. */
    static boolean named(List<Object> ids, Object project) {
        Map<String, Object> params = Json.map(Json.map(project).get("projectParameters"));
        return ids.contains(params.get("deploymentId")) || ids.contains(params.get("projectId"));
    }

    /** LeapConfig's "data": a JSON array, as a string, of project configs (base64 of gzip when compressed). */
    static String dataString(List<Object> projects, boolean compress) throws IOException {
        List<Object> entries = new ArrayList<>();
        for (Object p : projects) {
            byte[] json = bytes(p);
            if (!compress) { entries.add(new String(json, StandardCharsets.UTF_8)); continue; }
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(gzipped)) { gz.write(json); }
            entries.add(Base64.getEncoder().encodeToString(gzipped.toByteArray()));
        }
        return Json.write(entries);
    }

    /** Project configs given inline or as paths of files under the data folder. */
    static List<Object> projects(List<Object> entries) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Object e : entries) out.add(e instanceof String ? Json.parse(templated(inside(data, (String) e))) : e);
        return out;
    }

    /** A JSON body from a known key, counted back: {"received": n}. */
    static byte[] accept(Call c, String keyHeader, String method) {
        c.need(method);
        c.app(keyHeader);
        Object body = c.json();
        if (body == null) throw new Refusal(400, "body is not JSON");
        return ("{\"received\":" + (body instanceof List ? ((List<?>) body).size() : 1) + "}").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] profile(Call c) {
        byte[] out = accept(c, "x-jiny-client-id", "PUT");
        Map<String, Object> body = Json.map(c.json());
        if (body.get("id") == null) throw new Refusal(400, "profile without id");
        profiles.put(c.header("x-jiny-client-id") + " " + body.get("id"), body);
        return out;
    }

    // ---- the creator's API (alfred) ------------------------------------------------------------

    static byte[] beacon(Call c) {
        accept(c, "x-auth-id", "POST");
        Map<String, Object> device = Json.map(c.json());
        if (device.get("id") == null || device.get("status") == null) throw new Refusal(400, "beacon needs id and status");
        return bytes(Map.of("status", device.get("status")));
    }

    /** A multipart upload that must carry the named part; answers a new id under idKey. */
    static byte[] upload(Call c, String part, String idKey) {
        c.need("POST");
        c.app("x-auth-id");
        List<Map<String, Object>> parts = multipart(c);
        c.record.put("parts", parts);
        Map<String, Object> file = parts.stream().filter(p -> part.equals(p.get("name"))).findFirst().orElse(null);
        if (file == null || (int) file.get("size") == 0) throw new Refusal(400, "no " + part + " part");
        if (part.equals("data") && "".equals(Json.map(file.get("json")).getOrDefault("image", "")))
            throw new Refusal(400, "the capture has no image");
        return bytes(Map.of(idKey, UUID.randomUUID().toString()));
    }

    static byte[] qr(Call c) throws IOException {
        c.need("POST");
        Path app = c.app("x-auth-id");
        Object secret = Json.map(c.json()).get("qrSecret");
        try {
            return keyFile(app.resolve("creator/qr"), secret + ".json");
        } catch (Refusal r) {
            throw new Refusal(400, "wrong secret code");
        }
    }

    static byte[] preview(Call c) throws IOException {
        c.need("GET");
        Path app = c.app("x-auth-id");
        String version = c.header("x-app-version-name"), id = c.header("x-preview-id");
        if (version == null || version.isEmpty()) throw new Refusal(400, "no app version");
        Map<String, Object> json = Json.map(Json.parse(new String(keyFile(app.resolve("creator/previews"), id + ".json"), StandardCharsets.UTF_8)));
        if (json.get("data") instanceof List) json.put("data", projects(Json.list(json.get("data"))));
        return bytes(json);
    }

    // ---- files -----------------------------------------------------------------------------------

    static Path inside(Path root, String rel) {
        Path f = root.resolve(String.valueOf(rel)).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) throw new Refusal(404, "no file " + rel);
        return f;
    }

    static byte[] keyFile(Path dir, String rel) throws IOException {
        return templated(inside(dir, rel)).getBytes(StandardCharsets.UTF_8);
    }

    /** Self-hosted files: a config file's "data" goes out compressed, as the SDK decompresses it. */
    static byte[] staticFile(Call c) throws IOException {
        c.need("GET");
        Path f = inside(data.resolve("files"), c.path);
        if (!f.toString().endsWith(".json")) {
            String type = Files.probeContentType(f);
            c.contentType = type == null ? "application/octet-stream" : type;
            return Files.readAllBytes(f);
        }
        Object json = Json.parse(templated(f));
        if (Json.map(json).get("data") instanceof List)
            Json.map(json).put("data", dataString(projects(Json.list(Json.map(json).get("data"))), true));
        return bytes(json);
    }

    static byte[] bytes(Object json) { return Json.write(json).getBytes(StandardCharsets.UTF_8); }

    static String templated(Path f) throws IOException { return Files.readString(f, StandardCharsets.UTF_8).replace("{{base}}", base); }

    // ---- what was received -----------------------------------------------------------------------

    static void keep(Call c) {
        Map<String, Object> r = c.record, headers = new TreeMap<>();
        c.ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.size() == 1 ? v.get(0) : v));
        r.put("time", Instant.now().toString());
        r.put("method", c.method);
        r.put("path", c.path);
        r.put("query", c.ex.getRequestURI().getRawQuery());
        r.put("headers", headers);
        if (!r.containsKey("parts")) r.put("body", c.json() != null ? c.json() : new String(c.body, StandardCharsets.UTF_8));
        r.put("status", c.status);
        received.add(r);
        String summary = r.containsKey("parts") ? Json.list(r.get("parts")).size() + " parts"
                : r.get("body") instanceof List ? Json.list(r.get("body")).size() + " items" : c.body.length + " bytes";
        System.out.println(c.method + " /" + c.path + " -> " + c.status + " (" + summary + ")");
    }

    static void answerReceived(Call c) throws IOException {
        if (c.method.equals("DELETE")) received.clear();
        String q = c.ex.getRequestURI().getQuery(), prefix = "";
        if (q != null) for (String kv : q.split("&")) if (kv.startsWith("path=")) prefix = kv.substring(5).replaceFirst("^/+", "");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : received) if (((String) r.get("path")).startsWith(prefix)) out.add(r);
        byte[] answer = bytes(out);
        c.ex.getResponseHeaders().set("Content-Type", "application/json");
        c.ex.sendResponseHeaders(200, answer.length);
        c.ex.getResponseBody().write(answer);
        c.ex.close();
    }

    /** Splits a multipart/form-data body into parts: name, filename, type, size and the content as json, text or base64. */
    static List<Map<String, Object>> multipart(Call c) {
        List<Map<String, Object>> parts = new ArrayList<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(c.header("Content-Type")));
        if (!b.find()) return parts;
        String all = new String(c.body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String chunk : all.split(Pattern.quote("--" + b.group(1)))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = chunk.substring(0, split), content = chunk.substring(split + 4).replaceFirst("\r\n$", "");
            Map<String, Object> part = new LinkedHashMap<>();
            for (String field : new String[]{"name", "filename"}) {
                Matcher m = Pattern.compile("[; ]" + field + "=\"([^\"]*)\"").matcher(head);
                if (m.find()) part.put(field, m.group(1));
            }
            Matcher m = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
            part.put("type", m.find() ? m.group(1).trim() : "text/plain");
            byte[] raw = content.getBytes(StandardCharsets.ISO_8859_1);
            part.put("size", raw.length);
            String text = new String(raw, StandardCharsets.UTF_8);
            try { part.put("json", Json.parse(text)); } catch (RuntimeException e) {
                if (((String) part.get("type")).startsWith("text")) part.put("text", text);
                else part.put("base64", Base64.getEncoder().encodeToString(raw));
            }
            parts.add(part);
        }
        return parts;
    }

    /** Just enough JSON: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }
        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            if (p.ws() != text.length()) throw new IllegalArgumentException("text after JSON at " + p.i);
            return v;
        }
        @SuppressWarnings("unchecked")
        static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
        @SuppressWarnings("unchecked")
        static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
        int ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }
        char next() {
            if (ws() >= s.length()) throw new IllegalArgumentException("JSON ends early");
            return s.charAt(i++);
        }
        Object value() {
            char ch = next();
            if (ch == '{' || ch == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                char close = ch == '{' ? '}' : ']';
                if (ws() < s.length() && s.charAt(i) == close) { i++; return ch == '{' ? m : l; }
                do {
                    if (ch == '[') { l.add(value()); continue; }
                    if (next() != '"') throw new IllegalArgumentException("expected a name at " + (i - 1));
                    String k = string();
                    if (next() != ':') throw new IllegalArgumentException("expected : at " + (i - 1));
                    m.put(k, value());
                } while (next() == ',');
                if (s.charAt(i - 1) != close) throw new IllegalArgumentException("expected " + close + " at " + (i - 1));
                return ch == '{' ? m : l;
            }
            if (ch == '"') return string();
            i--;
            for (String word : new String[]{"true", "false", "null"})
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw new IllegalArgumentException("unexpected " + ch + " at " + i);
            i = m.end();
            return m.group(1) == null && m.group(2) == null && m.group().length() < 19 ? (Object) Long.valueOf(m.group()) : (Object) Double.valueOf(m.group());
        }
        String string() { // after the opening quote
            StringBuilder b = new StringBuilder();
            for (char ch; (ch = s.charAt(i++)) != '"'; ) {
                if (ch != '\\') { b.append(ch); continue; }
                char e = s.charAt(i++);
                int at = "ntrbf".indexOf(e);
                if (at >= 0) b.append("\n\t\r\b\f".charAt(at));
                else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(e);
            }
            return b.toString();
        }
        static String write(Object o) {
            if (o == null || o instanceof Boolean || o instanceof Number) return String.valueOf(o);
            if (o instanceof Map) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                ((Map<?, ?>) o).forEach((k, v) -> j.add(write(String.valueOf(k)) + ":" + write(v)));
                return j.toString();
            }
            if (o instanceof Collection) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                for (Object e : (Collection<?>) o) j.add(write(e));
                return j.toString();
            }
            StringBuilder b = new StringBuilder("\"");
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') b.append('\\').append(ch);
                else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                else b.append(ch);
            }
            return b.append('"').toString();
        }
    }
}
