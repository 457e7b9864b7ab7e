// Stand-in for the notify endpoint that Security360Module posts stream status to.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** Hands each request's method, path and body, as one line, to onRequest, and answers 200 with an empty body. */
public class NotifyReceiver {
    public static HttpServer start(int port, Consumer<String> onRequest) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            onRequest.accept(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port, System.out::println);
        System.out.println("NotifyReceiver listening on 127.0.0.1:" + port);
    }
}
