// A plain stand-in for the HTTP proxy in front of the dispatcher, which can't be had here.
// Plain Java, no dependencies: java stubs/ProxyStub.java, on port 9080.
// It takes the absolute-URI GETs that a client sends to a proxy: one without Proxy-Authorization
// is answered 407 with a Basic challenge; the others go on to their target and its answer is
// relayed (502 when the target can't be reached).

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;

public class ProxyStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(9080), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestHeaders().getFirst("Proxy-Authorization") == null) {
                exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"AreaLimited\"");
                exchange.sendResponseHeaders(407, -1);
                exchange.close();
                return;
            }
            int status;
            byte[] body;
            try {
                HttpURLConnection target = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
                status = target.getResponseCode();
                InputStream in = status < 400 ? target.getInputStream() : target.getErrorStream();
                body = in == null ? new byte[0] : in.readAllBytes();
                if (target.getContentType() != null) {
                    exchange.getResponseHeaders().set("Content-Type", target.getContentType());
                }
            } catch (IOException | IllegalArgumentException e) {
                status = 502;
                body = new byte[0];
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("proxy stub on port 9080");
    }
}
