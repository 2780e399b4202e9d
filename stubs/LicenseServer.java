/*
 * Licence-server stand-in: replaces the carrier's licence verification server (the JAD's
 * MRC-VerifyUrl) on this machine. It ALWAYS refuses: every request, whatever its path or
 * parameters, gets HTTP 200 with the header "X-MRC-LicenseCode: 901" (invalid licence) and a
 * short body. No option makes it answer 900 (valid).
 *
 * Run: java stubs/LicenseServer.java [port]     (default port 8642, bound to localhost only)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    static final String REFUSED_CODE = "901";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServer::refuse);
        server.start();
        System.out.println("licence stand-in on http://localhost:" + port + "/ refusing every request (" + REFUSED_CODE + ")");
    }

    static void refuse(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + REFUSED_CODE);
        byte[] body = "licence refused\n".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("X-MRC-LicenseCode", REFUSED_CODE);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
