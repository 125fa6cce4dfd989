/*
 * Stand-in for the licence servers: the on-premise licence server (GET <url>/v1/healthz, POST <url>/v1/licenseOp),
 * the activation and evaluation server (POST <licensing.server.url>/activate, ...) and the licence client's server
 * (licenseServerUrl). It refuses every request with 403 and a short JSON body, as a server that doesn't know this
 * machine would, and prints one line per request ("METHOD path") on standard output.
 *
 * Usage: java stubs/LicenseServerStub.java PORT   (PORT 0 picks a free port; the first line printed is "port N")
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class LicenseServerStub {

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            System.out.flush();

            final byte[] body = "{\"error\":\"access refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
        System.out.flush();
    }
}
