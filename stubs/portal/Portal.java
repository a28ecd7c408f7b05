/*
 * Stand-in for the garden portal (garden-portal.example and app.example), a server this project
 * can't have: a small HTTPS server on 127.0.0.1:443 that the tests and the start run in-process.
 * The JVM reaches it by settings alone: a hosts file maps both names here, and the trust store
 * (javax.net.ssl.trustStore) holds the self-signed certificate that it also serves with.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Portal implements AutoCloseable {
    /** The signed-in member's session cookie, as the portal's login would set it in the WebView. */
    public final String cookie = "session=" + UUID.randomUUID();
    /** The members' guide, served to the signed-in session only. */
    public final byte[] guide = "%PDF-1.4\n% Сад на весь год\n1 0 obj << /Type /Catalog >> endobj\n%%EOF\n"
            .getBytes(StandardCharsets.UTF_8);
    /** Devices by id: {enabled, binding, token}. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Notices by notificationId: true while unread, so the app may display it. */
    public final Map<String, Boolean> unread = new ConcurrentHashMap<>();
    /** Each event the app reported, as "notificationId:outcome". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** Avatar images by path. */
    public final Map<String, byte[]> media = new ConcurrentHashMap<>();
    /** The update feed's body, null while there is none. */
    public volatile String feed;
    public volatile byte[] apk;
    /** While set, every API call fails with 500. */
    public volatile boolean failing;
    private final HttpsServer server;

    public Portal() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception error) {
                reply(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** Publishes a release of the app whose APK is these bytes. */
    public void publish(String version, long code, long required, int minSdk, byte[] apk) throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) {
            sha.append(String.format("%02x", value & 0xff));
        }
        this.apk = apk;
        feed = new JSONObject().put("package", "ru.evrania.sad").put("version", version).put("code", code)
                .put("required", required).put("minSdk", minSdk).put("bytes", apk.length)
                .put("sha256", sha).put("apk", "ru.evrania.sad-" + code + ".apk").toString();
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        boolean member = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).contains(cookie);
        if (failing) {
            reply(exchange, 500, "text/plain", new byte[0]);
        } else if (path.equals("/api/members/garden-guide")) {
            reply(exchange, member ? 200 : 401, "application/pdf", member ? guide : new byte[0]);
        } else if (path.equals("/api/push/device")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            if (method.equals("GET")) {
                String query = String.valueOf(exchange.getRequestURI().getQuery());
                JSONObject device = devices.get(query.substring(query.indexOf("id=") + 3));
                json(exchange, 200, new JSONObject().put("userId", member ? "member-1" : JSONObject.NULL)
                        .put("available", true).put("allowed", true)
                        .put("device", device == null ? JSONObject.NULL : device));
            } else if (!member) {
                json(exchange, 401, new JSONObject());
            } else if (method.equals("DELETE")) {
                devices.remove(request.getString("id"));
                json(exchange, 200, new JSONObject());
            } else {
                // "enable" issues a new binding; "refresh" keeps the device's binding with the new token.
                JSONObject known = devices.get(request.getString("id"));
                String binding = known != null && "refresh".equals(request.getString("intent"))
                        ? known.getString("binding") : UUID.randomUUID().toString();
                JSONObject device = new JSONObject().put("enabled", true).put("binding", binding)
                        .put("token", request.getString("token")).put("intent", request.getString("intent"));
                devices.put(request.getString("id"), device);
                json(exchange, 200, new JSONObject().put("device", device));
            }
        } else if (path.equals("/api/push/event")) {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String binding = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
            JSONObject device = devices.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Push-Device")));
            if (devices.values().stream().noneMatch(known -> binding.equals(known.optString("binding")))) {
                json(exchange, 401, new JSONObject());
            } else if (device == null || !binding.equals(device.optString("binding"))) {
                json(exchange, 403, new JSONObject());
            } else {
                String notice = request.getString("notificationId");
                events.add(notice + ":" + request.getString("outcome"));
                json(exchange, 200, new JSONObject().put("display", unread.getOrDefault(notice, false)));
            }
        } else if (path.startsWith("/media/") && media.containsKey(path)) {
            reply(exchange, 200, "image/webp", media.get(path));
        } else if (path.equals("/app/ru.evrania.sad.json") && feed != null) {
            reply(exchange, 200, "application/json", feed.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/app/") && path.endsWith(".apk") && apk != null) {
            reply(exchange, 200, "application/vnd.android.package-archive", apk);
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void json(HttpExchange exchange, int code, JSONObject body) throws IOException {
        reply(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
