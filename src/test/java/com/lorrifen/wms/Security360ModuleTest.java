/*
 * Tests Security360Module end to end. A NotifyReceiver HTTP server parses each notice it gets into
 * a queue, while a StandInServer, given the receiver's URL as Security360StreamStatusNotifyUrl,
 * plays event lines such as "publish 7 cam1". Notices arrive from other threads, so tests poll the
 * queue with timeouts. They check the status codes: 0 for publish, 1 for unpublish with perfData
 * counters, 2 when a stream has no viewer and 3 when its last viewer has left. They also check the
 * module's playMonitorMap and the logged failure when no URL is set.
 */
package com.lorrifen.wms;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.stream.IMediaStreamActionNotify2;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.NotifyReceiver;
import standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Drives the module through the stand-in server's event lines and reads what reaches the notify endpoint. */
class Security360ModuleTest {
    /**
     * The receiver's threads add to this queue while the test thread polls it; the queue is
     * thread-safe and unbounded.
     */
    private final BlockingQueue<JsonObject> posts = new LinkedBlockingQueue<>();
    private HttpServer receiver;
    private StandInServer server;

    private StandInServer start(boolean withNotifyUrl) throws Exception {
        // Drops whatever precedes the first '{' of a received line before parsing it as a JSON
        // object.
        receiver = NotifyReceiver.start(0, line -> posts.add(JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject()));
        WMSProperties properties = new WMSProperties();
        if (withNotifyUrl) {
            properties.setProperty("Security360StreamStatusNotifyUrl", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/notify");
        }
        server = new StandInServer(properties, 0);
        return server;
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        receiver.stop(0);
    }

    /**
     * Returns null on timeout, which the last viewer test uses to prove no further notice came.
     */
    private JsonObject next(int seconds) throws InterruptedException {
        return posts.poll(seconds, TimeUnit.SECONDS);
    }

    private static void assertStatus(String streamName, int status, JsonObject post) {
        assertEquals(streamName, post.get("streamName").getAsString());
        assertEquals(status, post.get("status").getAsInt());
    }

    @Test
    void publishPostsStatus0() throws Exception {
        start(true).handle("publish 7 cam1");

        JsonObject post = next(5);
        assertStatus("cam1", 0, post);
        assertEquals("live", post.get("appName").getAsString());
        assertEquals(7, post.get("clientID").getAsInt());
        assertEquals(server.appInstance.getClientById(7).getConnectTime(), post.get("connectTime").getAsLong());
        assertTrue(post.has("timeRunningSeconds"));
        // perfData is sent only with an unpublish notice, not with a publish notice.
        assertFalse(post.has("perfData"));
        // The module records the published name in the client's properties under
        // publishStreamName.
        assertEquals("cam1", server.appInstance.getClientById(7).getProperties().getPropertyStr("publishStreamName"));
    }

    @Test
    void unpublishPostsStatus1WithCounters() throws Exception {
        start(true);
        server.handle("publish 1 cam1");
        // Data lines feed the stream's counter: 100 + 50 gives the 150 bytes in 2 messages
        // asserted below.
        server.handle("data 1 cam1 100");
        server.handle("data 1 cam1 50");
        // the notices are posted from a thread pool, so each is awaited before the next event
        assertStatus("cam1", 0, next(5));
        server.handle("unpublish 1 cam1");

        JsonObject post = next(5);
        assertStatus("cam1", 1, post);
        JsonObject perf = post.getAsJsonObject("perfData");
        assertEquals(150, perf.get("inBytes").getAsLong());
        assertEquals(2, perf.get("inCount").getAsLong());
        // IOPerformanceCounter divides by elapsed seconds with a floor of 1 ms, so any bytes
        // received give a positive rate.
        assertTrue(perf.get("inBytesRate").getAsDouble() > 0);
        assertEquals(0, perf.get("lossCount").getAsLong());
        // Unpublishing by the only publisher removes the stream's monitor.
        assertFalse(server.module.playMonitorMap.containsKey("cam1"));
    }

    @Test
    void streamWithoutClientPostsPublishAndUnpublish() throws Exception {
        // This stream has no client, and its notice reports clientID -1.
        start(true).handle("publish 0 src1");
        assertTrue(server.module.playMonitorMap.containsKey("src1"));
        JsonObject post = next(5);
        assertStatus("src1", 0, post);
        assertEquals(-1, post.get("clientID").getAsInt());
        server.handle("unpublish 0 src1");

        assertStatus("src1", 1, next(5));
    }

    @Test
    void anotherClientsUnpublishKeepsMonitorUntilItsStreamIsDestroyed() throws Exception {
        start(true);
        server.handle("publish 1 cam1");
        server.handle("publish 2 cam1");
        AtomicBoolean keptAtUnpublish = new AtomicBoolean();
        // A dynamic proxy implements the listener. At onUnPublish it records whether the monitor
        // still exists, and it returns null from every method, all of which are void.
        server.stream(2, "cam1", false).addClientListener((IMediaStreamActionNotify2) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IMediaStreamActionNotify2.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onUnPublish")) {
                        keptAtUnpublish.set(server.module.playMonitorMap.containsKey("cam1"));
                    }
                    return null;
                }));

        server.handle("unpublish 2 cam1");

        // The monitor was still present while the unpublish ran and is gone only after the stream
        // was destroyed.
        assertTrue(keptAtUnpublish.get());
        assertFalse(server.module.playMonitorMap.containsKey("cam1"));
    }

    @Test
    void noViewerAndLastViewerLeftAfter20Seconds() throws Exception {
        start(true);
        server.handle("publish 1 alone");
        server.handle("publish 2 watched");
        server.handle("play 3 watched");
        server.handle("publish 4 hlsonly");
        server.handle("hls hlsonly");
        // The three publish notices are taken first, so the next poll sees only the delayed status
        // notices.
        for (int i = 0; i < 3; i++) {
            assertEquals(0, next(5).get("status").getAsInt());
        }

        // The 25 s wait exceeds the 20 s delay. Only "alone" gets status 2: "watched" has player 3
        // and "hlsonly" has an HLS session.
        assertStatus("alone", 2, next(25));
        server.handle("stop 3 watched");
        // Client 5 plays and stops on hlsonly, which still has its HLS session, so no status 3 is
        // expected for it.
        server.handle("play 5 hlsonly");
        server.handle("stop 5 hlsonly");

        assertStatus("watched", 3, next(25));
        // Nothing more arrives: only watched lost its last viewer.
        assertNull(next(2));
    }

    @Test
    void missingNotifyUrlIsLogged() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Auto-flush pushes each log line into the buffer as soon as it is printed.
        System.setOut(new PrintStream(log, true));
        try {
            start(false).handle("publish 1 cam1");
            // Polls every 100 ms for up to 5 s, because the failing post runs on another thread.
            for (int i = 0; i < 50 && !log.toString().contains("Notify publish for cam1 [1] failed"); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Standard output is restored before asserting, so a failure does not leave it
            // captured.
            System.setOut(out);
        }
        assertTrue(log.toString().contains("Notify publish for cam1 [1] failed"));
    }
}
