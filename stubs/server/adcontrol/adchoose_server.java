// Stand-in for the app's ad-control server (http://adcontrol.example/adcontrol/adchoose.php), which
// can't be had here: a loopback HTTP server on the JDK alone that answers a POST to
// /adcontrol/adchoose.php with {"result":"<value>"}, the value being the one it was started with.
// It is not part of the app. Run it with: java stubs/server/adcontrol/adchoose_server.java <value> [port]
// and point the app at it through the JVM's proxy setting:
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
package adcontrol;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class adchoose_server {
    public static HttpServer start(String result, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/adcontrol/adchoose.php", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            byte[] body = ("{\"result\":\"" + result + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("adchoose_server answers " + args[0] + " on 127.0.0.1:" + server.getAddress().getPort());
    }
}
