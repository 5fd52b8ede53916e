package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's backend API (a server outside this project), on the JDK's HTTP server at
 * the API base URL: POST device/updatepushid keeps the device sent, by its UDID; GET
 * message/delivered?id= marks that message delivered. It prints each request it gets.
 */
public class ApiServer {
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    public final Set<String> delivered = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public ApiServer(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath() + "device/updatepushid", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("api: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            try {
                JSONObject device = new JSONObject(body);
                devices.put(device.getString("UDID"), device);
                reply(exchange, 200);
            } catch (Exception e) {
                reply(exchange, 400);
            }
        });
        server.createContext(uri.getPath() + "message/delivered", exchange -> {
            System.out.println("api: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.startsWith("id=")) {
                delivered.add(query.substring(3));
                reply(exchange, 200);
            } else {
                reply(exchange, 400);
            }
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }
}
