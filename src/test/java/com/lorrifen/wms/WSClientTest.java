/*
 * Tests WSClient against a JDK HttpServer on a loopback port. The server records each request body
 * and answers by path: "/fail" gives 500 "bad", "/big" a 2 MiB body of undeclared length,
 * "/badlength" a Content-Length that is not a number, and any other path 200 "ok " plus the
 * method. The tests check that status and body come back for success and error codes, and that a
 * refused connection or an unreadable answer gives null. They also check that failed calls give
 * their pooled connections back.
 */
package com.lorrifen.wms;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class WSClientTest {
    /**
     * 2 << 20 is 2,097,152 characters, which is 2 MiB of ASCII, twice the 1 MiB in the test name.
     */
    private static final String BIG = "x".repeat(2 << 20);
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String received;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            boolean fail = path.equals("/fail");
            // "/big": 2 MiB whose length the response leaves unknown; "/badlength": a Content-Length that is no number
            boolean unknownLength = path.equals("/big") || path.equals("/badlength");
            if (path.equals("/badlength")) {
                exchange.getResponseHeaders().set("Content-Length", "abc");
            }
            byte[] body = (path.equals("/big") ? BIG : fail ? "bad" : "ok " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            // A length of 0 makes the JDK server send the body chunked, so no length is declared.
            exchange.sendResponseHeaders(fail ? 500 : 200, unknownLength ? 0 : body.length);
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
            // The port is closed once the socket is released, so the connection is refused and
            // post gives null instead of throwing.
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

    @Test
    void wholeBodyOfUnknownLengthOver1MiB() {
        WSClient client = new WSClient();
        assertEquals(BIG, client.post(base + "/big", "{}").body);
        assertEquals(BIG, client.get(base + "/big").body);
    }

    @Test
    void failedGetReleasesItsConnection() {
        WSClient client = new WSClient();
        // the pool holds two connections a route, so a third call would wait for ever on a leaked one
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (int i = 0; i < 3; i++) {
                assertNull(client.get(base + "/badlength"));
            }
        });
    }
}
