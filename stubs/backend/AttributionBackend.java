/*
 * Stand-in for the attribution SDK's backend (an ad service, not rebuilt here): a small HTTP
 * server on 127.0.0.1 that answers each route the SDK calls. The attribution route gives each
 * device (by its advertiser id) one user id and an organic attribution dated now; the event,
 * Firebase and log routes answer with an empty JSON object. It keeps every request it received.
 * Point the SDK at it with System.setProperty("belriza.api.url", backend.url()).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AttributionBackend {

    /** One request as the backend received it. */
    public static final class Received {
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        Received(String path, Map<String, List<String>> headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }

        @Override
        public String toString() {
            return "POST " + path + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    private final Map<String, UUID> userIds = new ConcurrentHashMap<>();

    public AttributionBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request received so far, the oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (received) {
            received.add(new Received(path, exchange.getRequestHeaders(), body));
        }
        String advertiserId = exchange.getRequestHeaders().getFirst("X-ADVERTISER-ID");
        if (path.equals("/v1/attribution") && advertiserId != null) {
            reply(exchange, 200, attribution(userIds.computeIfAbsent(advertiserId, id -> UUID.randomUUID())));
        } else if (path.equals("/v1/events") || path.equals("/v1/firebase-instance-id") || path.startsWith("/v1/logs/")) {
            reply(exchange, 200, "{}");
        } else {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static String attribution(UUID userId) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"user\":{\"id\":\"" + userId + "\"},"
                + "\"attribution\":{\"id\":1,\"name\":\"organic\",\"type\":\"organic\","
                + "\"channel\":{\"id\":1,\"name\":\"organic\"},\"network\":{\"id\":1,\"name\":\"organic\"},"
                + "\"subId\":null,\"subAppId\":null,\"adSetId\":null,"
                + "\"attributedAt\":\"" + format.format(new Date()) + "\"},"
                + "\"recruiter\":null}";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
