/*
 * Stand-in for the premium billing API, not the real service: a small JDK HTTP server that answers
 * the two calls Premium makes. Status is always unpaid; no key, date or setting makes it answer
 * paid. Start it alone with
 *   java -cp <android-all jar, for org.json> stubs/server/billing/BillingStub.java <port>
 */
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class BillingStub {

    /** Starts the server on the loopback port given (0 picks a free one); returns it running. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", x -> {
            try {
                handle(x, base);
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                x.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange x, String base) throws Exception {
        String path = x.getRequestURI().getPath();
        String method = x.getRequestMethod();
        if ("GET".equals(method) && "/pay".equals(path)) {
            reply(x, 200, "text/plain; charset=utf-8", "Payment is not available here.");
            return;
        }
        boolean status = "/v1/premium/status".equals(path);
        if (!"POST".equals(method) || !(status || "/v1/premium/create".equals(path))) {
            json(x, 404, new JSONObject().put("detail", "Not found: " + method + " " + path));
            return;
        }
        String id;
        try {
            id = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .optString("install_id", "");
        } catch (Exception e) {
            json(x, 400, new JSONObject().put("error", "Body is not JSON"));
            return;
        }
        if (id.isEmpty()) {
            json(x, 400, new JSONObject().put("error", "install_id is required"));
        } else if (status) {
            json(x, 200, new JSONObject().put("active", false));
        } else {
            json(x, 200, new JSONObject().put("url",
                    base + "/pay?install_id=" + URLEncoder.encode(id, StandardCharsets.UTF_8)));
        }
    }

    private static void json(HttpExchange x, int code, JSONObject body) throws IOException {
        reply(x, code, "application/json", body.toString());
    }

    private static void reply(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Billing stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
