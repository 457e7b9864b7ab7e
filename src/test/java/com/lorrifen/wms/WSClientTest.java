package com.lorrifen.wms;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class WSClientTest {
    private HttpServer server;
    private String base;
    private volatile String received;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean fail = exchange.getRequestURI().getPath().equals("/fail");
            byte[] body = (fail ? "bad" : "ok " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(fail ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void postSendsJsonAndReturnsStatusAndBody() {
        WSClient.Response response = new WSClient().post(base + "/notify", "{\"status\":0}");

        assertEquals("{\"status\":0}", received);
        assertEquals(200, response.status);
        assertEquals("ok POST", response.body);
    }

    @Test
    void postErrorStatusComesBackAndClosedPortGivesNull() throws IOException {
        WSClient client = new WSClient();
        WSClient.Response response = client.post(base + "/fail", "{}");
        assertEquals(500, response.status);
        assertEquals("bad", response.body);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(client.post("http://127.0.0.1:" + closedPort + "/", "{}"));
    }

    @Test
    void getReturnsBody() {
        WSClient.Response response = new WSClient().get(base + "/info");

        assertEquals(200, response.status);
        assertEquals("ok GET", response.body);
    }
}
