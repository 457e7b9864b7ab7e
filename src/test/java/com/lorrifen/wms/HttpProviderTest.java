/*
 * Tests the HTTP provider by sending real requests to StandInServer's HTTP port. Each test gets a
 * fresh server in which clients 1 and 2 publish cam1 and client 3 plays it. Answers are JSON
 * {"result":n}, where n is the number of clients shut down. A request without appName, or with
 * neither clientID nor streamName, gets 400.
 */
package com.lorrifen.wms;

import com.wowza.wms.application.WMSProperties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Sends HTTP requests to the stand-in server, which hands them to HttpProvider. */
class HttpProviderTest {
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(new WMSProperties(), 0);
        server.handle("publish 1 cam1");
        server.handle("publish 2 cam1");
        server.handle("play 3 cam1");
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    /**
     * Builds a new HttpClient for each request and reads the whole body as a string.
     */
    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String query) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getHttpPort() + "/?" + query)));
    }

    @Test
    void shutsDownOneClient() throws Exception {
        // Only client 2 is shut down; client 1, which publishes the same stream, stays.
        assertEquals("{\"result\":1}", get("appName=live&clientID=2").body());
        assertNull(server.appInstance.getClientById(2));
        assertNotNull(server.appInstance.getClientById(1));

        // An unknown client id is not an error: it just shuts down no client, so the result is 0.
        assertEquals("{\"result\":0}", get("appName=live&clientID=9").body());
    }

    @Test
    void shutsDownThePublishersOfAStreamFromAFormBody() throws Exception {
        // The parameters travel in a form body rather than the query string and must still be
        // read.
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getHttpPort() + "/"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("appName=live&streamName=cam1")));

        assertEquals("{\"result\":2}", response.body());
        assertNull(server.appInstance.getClientById(1));
        assertNull(server.appInstance.getClientById(2));
        // Client 3, which plays cam1, survives, because only the stream's publishers are shut
        // down.
        assertNotNull(server.appInstance.getClientById(3));
    }

    @Test
    void missingParametersGive400() throws Exception {
        assertEquals(400, get("appName=live").statusCode());
        // The first request lacks both clientID and streamName; the second lacks appName.
        assertEquals(400, get("clientID=1&streamName=cam1").statusCode());
    }
}
