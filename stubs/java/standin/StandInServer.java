// Stand-in for the streaming server that loads Security360Module and HttpProvider: a plain in-memory
// host with one application, driven by event lines on standard input. It is not the server.
package standin;

import com.lorrifen.wms.HttpProvider;
import com.lorrifen.wms.Security360Module;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.http.IHTTPRequest;
import com.wowza.wms.http.IHTTPResponse;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.request.RequestFunction;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.IMediaStreamActionNotify2;
import com.wowza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An in-memory host with one application, live, and one instance, _definst_. handle turns each
 * standard-input line into Security360Module callbacks in a fixed order: onConnect and
 * onConnectAccept when a client id first publishes or plays, onStreamCreate before listeners get
 * onPublish or onPlay, listeners' onUnPublish or onStop before onStreamDestroy, and every stream
 * of a client ended before onDisconnect. HTTP requests reach HttpProvider under the same lock,
 * then clients flagged by setShutdownClient are disconnected. A RuntimeException gives an empty
 * 500 reply. Client 0 is an ingest source, and getPlayStreamCount leaves out its play streams.
 */
public class StandInServer implements IVHost {
    static final String EVENTS = "events: publish C S | data C S BYTES | unpublish C S | play C S | stop C S"
            + " | hls S | hlsend S | call C NAME | disconnect C | quit (C 0: an ingest source, with no client)";

    public final Security360Module module = new Security360Module();
    public final IApplicationInstance appInstance = new Instance();
    private final IApplication application = new Application();
    private final WMSProperties properties;
    private final Map<Integer, StandInClient> clients = new LinkedHashMap<>();
    /** Streams of ingest sources, which have no client. */
    private final List<StandInStream> sourceStreams = new ArrayList<>();
    private final List<HTTPStreamerSessionCupertino> hlsSessions = new ArrayList<>();
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private final HttpProvider provider = new HttpProvider();
    private final HttpServer http;
    private int nextHlsSession = 1;

    public StandInServer(WMSProperties properties, int httpPort) throws IOException {
        this.properties = properties;
        module.onAppStart(appInstance);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        WMSProperties properties = new WMSProperties();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            properties.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
        }
        StandInServer server = new StandInServer(properties, Integer.getInteger("standin.httpPort", 8086));
        System.out.println("StandInServer: application live, HTTP on 127.0.0.1:" + server.getHttpPort() + "\n" + EVENTS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            server.handle(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Ends the application: onAppStop, then HTTP and the thread pool stop. */
    public void stop() throws InterruptedException {
        module.onAppStop(appInstance);
        http.stop(0);
        threadPool.shutdown();
        threadPool.awaitTermination(5, TimeUnit.SECONDS);
    }

    /** Handles one event line, as streaming clients would cause it. */
    public synchronized void handle(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "publish":
                case "play": {
                    StandInClient client = w[1].equals("0") ? null : connect(Integer.parseInt(w[1]));
                    StandInStream stream = new StandInStream(w[2], client, w[0].equals("play"));
                    streamsOf(client).add(stream);
                    module.onStreamCreate(stream);
                    for (IMediaStreamActionNotify2 listener : stream.listeners) {
                        if (stream.play) {
                            listener.onPlay(stream, stream.name, 0, -1, 1);
                        } else {
                            listener.onPublish(stream, stream.name, false, false);
                        }
                    }
                    return;
                }
                case "data":
                    stream(Integer.parseInt(w[1]), w[2], false).getMediaIOPerformance().messageIn(Long.parseLong(w[3]));
                    return;
                case "unpublish":
                    end(stream(Integer.parseInt(w[1]), w[2], false));
                    return;
                case "stop":
                    end(stream(Integer.parseInt(w[1]), w[2], true));
                    return;
                case "hls": {
                    HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino(w[1], String.valueOf(nextHlsSession++));
                    hlsSessions.add(session);
                    module.onHTTPCupertinoStreamingSessionCreate(session);
                    return;
                }
                case "hlsend":
                    for (HTTPStreamerSessionCupertino session : hlsSessions) {
                        if (session.getStreamName().equals(w[1])) {
                            hlsSessions.remove(session);
                            module.onHTTPCupertinoStreamingSessionDestroy(session);
                            return;
                        }
                    }
                    throw new IllegalArgumentException("no HLS session of " + w[1]);
                case "call":
                    module.onCall(w[2], client(Integer.parseInt(w[1])), new RequestFunction(), new AMFDataList());
                    return;
                case "disconnect":
                    disconnect(client(Integer.parseInt(w[1])));
                    return;
                default:
                    System.out.println(EVENTS);
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            System.out.println(e.getMessage() + "\n" + EVENTS);
        }
    }

    /** C's open publish stream or play stream of that name. */
    public synchronized IMediaStream stream(int clientId, String name, boolean play) {
        for (StandInStream stream : clientId == 0 ? sourceStreams : client(clientId).streams) {
            if (stream.name.equals(name) && stream.play == play) {
                return stream;
            }
        }
        throw new IllegalArgumentException("client " + clientId + " has no " + (play ? "play" : "publish") + " stream " + name);
    }

    private List<StandInStream> streamsOf(StandInClient client) {
        return client == null ? sourceStreams : client.streams;
    }

    private StandInClient client(int clientId) {
        StandInClient client = clients.get(clientId);
        if (client == null) {
            throw new IllegalArgumentException("no client " + clientId);
        }
        return client;
    }

    private StandInClient connect(int clientId) {
        StandInClient client = clients.get(clientId);
        if (client == null) {
            client = new StandInClient(clientId, appInstance);
            clients.put(clientId, client);
            module.onConnect(client, new RequestFunction(), new AMFDataList());
            module.onConnectAccept(client);
        }
        return client;
    }

    private void end(IMediaStream ended) {
        StandInStream stream = (StandInStream) ended;
        for (IMediaStreamActionNotify2 listener : stream.listeners) {
            if (stream.play) {
                listener.onStop(stream);
            } else {
                listener.onUnPublish(stream, stream.name, false, false);
            }
        }
        stream.open = false;
        streamsOf(stream.client).remove(stream);
        module.onStreamDestroy(stream);
    }

    private void disconnect(StandInClient client) {
        for (StandInStream stream : new ArrayList<>(client.streams)) {
            end(stream);
        }
        clients.remove(client.id);
        module.onDisconnect(client);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        Response response = new Response();
        try {
            synchronized (this) {
                provider.onHTTPRequest(this, request, response);
                for (StandInClient client : new ArrayList<>(clients.values())) {
                    if (client.shutdown) {
                        disconnect(client);
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            response.setResponseCode(500);
            response.body.reset();
        }
        byte[] body = response.body.toByteArray();
        exchange.sendResponseHeaders(response.code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public IApplication getApplication(String name) {
        return application.getName().equals(name) ? application : null;
    }

    public Executor getThreadPool() {
        return threadPool;
    }

    private class Application implements IApplication {
        public String getName() {
            return "live";
        }

        public IApplicationInstance getAppInstance(String name) {
            return appInstance.getName().equals(name) ? appInstance : null;
        }
    }

    private class Instance implements IApplicationInstance {
        public String getName() {
            return "_definst_";
        }

        public IApplication getApplication() {
            return application;
        }

        public IVHost getVHost() {
            return StandInServer.this;
        }

        public WMSProperties getProperties() {
            return properties;
        }

        public IClient getClientById(int clientId) {
            synchronized (StandInServer.this) {
                return clients.get(clientId);
            }
        }

        public List<IClient> getClients() {
            synchronized (StandInServer.this) {
                return new ArrayList<>(clients.values());
            }
        }

        public int getPlayStreamCount(String streamName) {
            synchronized (StandInServer.this) {
                int count = 0;
                for (StandInClient client : clients.values()) {
                    for (StandInStream stream : client.streams) {
                        if (stream.play && stream.name.equals(streamName)) {
                            count++;
                        }
                    }
                }
                return count;
            }
        }

        public int getHTTPStreamerSessionCount(String streamName) {
            synchronized (StandInServer.this) {
                int count = 0;
                for (HTTPStreamerSessionCupertino session : hlsSessions) {
                    if (session.getStreamName().equals(streamName)) {
                        count++;
                    }
                }
                return count;
            }
        }
    }

    /** Query parameters; parseBodyForParams adds a form-encoded body to the same map. */
    private static class Request implements IHTTPRequest {
        private final HttpExchange exchange;
        private final Map<String, List<String>> parameters = new HashMap<>();

        Request(HttpExchange exchange) {
            this.exchange = exchange;
            addParams(exchange.getRequestURI().getRawQuery());
        }

        private void addParams(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                parameters.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            }
        }

        public String getMethod() {
            return exchange.getRequestMethod();
        }

        public Map<String, List<String>> getParameterMap() {
            return parameters;
        }

        public void parseBodyForParams(boolean merge) {
            try {
                addParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static class Response implements IHTTPResponse {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        int code = 200;

        public OutputStream getOutputStream() {
            return body;
        }

        public void setResponseCode(int code) {
            this.code = code;
        }
    }
}
