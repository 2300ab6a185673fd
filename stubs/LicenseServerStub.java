// Stand-in for the licence server, which is outside code: it refuses every request.
// Listens on 127.0.0.1 only and answers each POST with HTTP 404 and {"status":"NOT_FOUND",...};
// it issues no licence and no token. Start: java stubs/LicenseServerStub.java [port] (default 8099)

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"NOT_FOUND\",\"message\":\"Licence stand-in: no licence is known here\"}"
                    .getBytes(StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 404 NOT_FOUND");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in refusing every request on http://127.0.0.1:" + port);
    }
}
