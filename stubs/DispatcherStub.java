// A small working stand-in for the dispatcher server (AreaLimitedManager), which can't be had here.
// Plain Java, no dependencies: java stubs/DispatcherStub.java [data file], on port 8080.
//   GET /AreaLimitedManager/S/beacon/0000              {"baseUrl": ..., "triggerUrl": ...}
//   GET /AreaLimitedManager/S/beacon/0001?beacons=HEX  [{"url": ..., "limitRssi": ...}, ...], [] for a beacon it doesn't know
// The answers come from the data file (stubs/dispatcher.properties unless given), read again for
// each request; a data file that can't be read is answered with 500.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class DispatcherStub {

    public static void main(String[] args) throws IOException {
        final Path data = Paths.get(args.length > 0 ? args[0] : "stubs/dispatcher.properties");
        HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);
        server.createContext("/AreaLimitedManager/S/beacon/", exchange -> {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                answer(exchange, 500, "");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/0000")) {
                answer(exchange, 200, "{\"baseUrl\": " + quote(properties.getProperty("baseUrl", ""))
                        + ", \"triggerUrl\": " + quote(properties.getProperty("triggerUrl", "")) + "}");
            } else if (path.endsWith("/0001")) {
                answer(exchange, 200, pages(properties.getProperty("beacon." + beacons(exchange), "")));
            } else {
                answer(exchange, 404, "");
            }
        });
        server.start();
        System.out.println("dispatcher stub on port 8080, data " + data.toAbsolutePath());
    }

    /** The beacons= value of the query. */
    private static String beacons(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("beacons=")) {
                return part.substring("beacons=".length());
            }
        }
        return "";
    }

    /** "url limitRssi, url limitRssi" as a JSON array of {"url", "limitRssi"}; a JSON array is answered as written. */
    private static String pages(String entries) {
        if (entries.trim().startsWith("[")) {
            return entries;
        }
        StringBuilder json = new StringBuilder("[");
        for (String entry : entries.split(",")) {
            String[] fields = entry.trim().split("\\s+");
            if (fields.length == 2) {
                json.append(json.length() > 1 ? ", " : "").append("{\"url\": ").append(quote(fields[0]))
                        .append(", \"limitRssi\": ").append(Integer.parseInt(fields[1])).append("}");
            }
        }
        return json.append("]").toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
