// Stand-in for the app's config server, which is not available here: serves the two calls that
// com.kp.elloenglish.data.ConfigClient makes, with the JDK's HTTP server.
// Run: java stubs/config-server/configserver/ConfigServer.java [port, 1235] [web player enabled, false]
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

public final class ConfigServer {

    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;

    /**
     * webPlayerEnabled is what GET /api/v1/config answers as is_sound_cloud_web_player_enabled.
     * Port 0 takes a free port.
     */
    public ConfigServer(int port, boolean webPlayerEnabled) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/config", exchange -> reply(exchange,
                "{\"is_sound_cloud_web_player_enabled\": " + webPlayerEnabled + "}"));
        server.createContext("/api/v1/sound_cloud/token", exchange -> reply(exchange,
                "{\"access_token\": \"" + newToken() + "\", \"expired_time\": "
                        + (System.currentTimeMillis() + TOKEN_LIFETIME_MS) + "}"));
    }

    public ConfigServer start() {
        server.start();
        return this;
    }

    /** The address ConfigClient takes through the ello.config.server property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1235;
        boolean webPlayerEnabled = args.length > 1 && Boolean.parseBoolean(args[1]);
        ConfigServer server = new ConfigServer(port, webPlayerEnabled).start();
        System.out.println("Config server on " + server.url());
    }
}
