/*
 * Stand-in for the market prices API that the favorites widget's refresh (WidgetRefresher) reads,
 * which can't be had here. It serves GET /v1/market/prices?page=P&pageSize=N (defaultOnly is
 * taken and ignored: every quote in the file counts) from a quotes file, one quote a line:
 *
 *     instrumentCode,price,quoteCurrency,changePercent
 *
 * An empty field is left out of the answer. Anything else gets 404.
 *
 * Start: java stubs/market/MarketPricesStub.java QUOTES_FILE PORT   (listens on 127.0.0.1:PORT)
 */
package market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MarketPricesStub {

    private static final String[] FIELDS = { "instrumentCode", "price", "quoteCurrency", "changePercent" };

    private MarketPricesStub() {}

    /** Serves the quotes in the file on the loopback port (0: any free one). */
    public static HttpServer start(Path quotes, int port) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(quotes, StandardCharsets.UTF_8)) {
            if (!line.isBlank()) rows.add(line.trim().split(",", -1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, rows));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> rows) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        int page, size;
        try {
            page = Integer.parseInt(query.getOrDefault("page", "1"));
            size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        } catch (NumberFormatException e) {
            page = size = 0;
        }
        if (!"GET".equals(exchange.getRequestMethod())
            || !"/v1/market/prices".equals(exchange.getRequestURI().getPath()) || page < 1 || size < 1) {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        StringBuilder items = new StringBuilder();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
            StringBuilder item = new StringBuilder();
            String[] row = rows.get(i);
            for (int f = 0; f < FIELDS.length && f < row.length; f++) {
                if (row[f].isEmpty()) continue;
                item.append(item.length() == 0 ? "" : ",").append('"').append(FIELDS[f]).append("\":\"")
                    .append(row[f].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            items.append(items.length() == 0 ? "" : ",").append('{').append(item).append('}');
        }
        send(exchange, 200, "{\"data\":{\"total\":" + rows.size() + ",\"items\":[" + items + "]}}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("market prices stub on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
