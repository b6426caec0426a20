// Stand-in for the PGX graph server (see README "Stand-ins"): HTTP server, start-up endpoints, token and CSRF checks.
package standin.pgx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.auth.AuthorizationException;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.pgx.graph.GraphStore;

/**
 * A small PGX server on the JDK's HTTP server, bound to 127.0.0.1. Start-up endpoints ({@code /isRunning},
 * {@code /version}, {@code /token}) and proxy pages answer at once; every control, cluster and core call answers
 * 202 and runs as a remote future (see {@link Futures}). With tokens configured, every other request needs
 * {@code Authorization: Bearer <token>} of a configured token (else 401); unsafe requests need the CSRF token of
 * {@code /token} both in the {@code _csrf_token} cookie and in the body ({@code csrfToken}) or, for DELETE, in the
 * {@code _csrf_token} query parameter (else 403).
 */
public final class PgxServerStandIn {

    private static final Logger LOG = LoggerFactory.getLogger(PgxServerStandIn.class);

    /** A user of the server: the name, roles and system permissions that its token stands for. */
    static final class User {
        final String name;
        final Set<String> roles;
        final Set<String> permissions;

        User(String name, Set<String> roles, Set<String> permissions) {
            this.name = name;
            this.roles = roles;
            this.permissions = permissions;
        }
    }

    /** Settings of a server; the defaults need no token and load no graph. */
    public static final class Settings {
        final Map<String, User> users = new LinkedHashMap<>();
        final List<String> scripts = new ArrayList<>();
        final List<String> frames = new ArrayList<>();
        String apiVersion = VersionInfo.getInstance("PGX_SERVER").getApiVersion();
        long callLatencyMillis;

        /** Accepts the bearer token for the user; once a token is set, requests without a known one get 401. */
        public Settings user(String token, String name, Set<String> roles, Set<String> permissions) {
            users.put(token, new User(name, roles, permissions));
            return this;
        }

        /** PGQL script files (CREATE PROPERTY GRAPH and INSERTs) of the public graphs loaded at start. */
        public Settings scripts(String... paths) {
            scripts.addAll(Arrays.asList(paths));
            return this;
        }

        /** CSV files of the frames loaded at start, each named after its file without the extension. */
        public Settings frames(String... paths) {
            frames.addAll(Arrays.asList(paths));
            return this;
        }

        /** The api version that {@code /version} reports. */
        public Settings apiVersion(String apiVersion) {
            this.apiVersion = apiVersion;
            return this;
        }

        /** Milliseconds each call waits before it runs, so that a caller sees its future pending. */
        public Settings callLatency(long millis) {
            this.callLatencyMillis = millis;
            return this;
        }
    }

    /** A route: returns the value that goes back as json. */
    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private final Settings settings;
    private final HttpServer server;
    private final String baseUrl;
    private final String instanceId = UUID.randomUUID().toString();
    private final Set<String> csrfTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Handler> direct = new HashMap<>();
    private final Map<String, Handler> async = new HashMap<>();
    private final ExecutorService httpThreads = Executors.newCachedThreadPool(daemons("pgx-http"));
    final ExecutorService ioPool = Executors.newCachedThreadPool(daemons("pgx-io"));
    final Futures futures;
    final GraphStore store;
    final Engine engine;

    private PgxServerStandIn(int port, Settings settings) throws IOException {
        this.settings = settings;
        this.futures = new Futures(settings.callLatencyMillis);
        this.store = new GraphStore();
        // answers go out at once instead of waiting for the client's delayed acknowledgement
        System.setProperty("sun.net.httpserver.nodelay", "true");
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        this.engine = new Engine(this, settings.scripts, server.getAddress().getHostString());
        new CoreCalls(this, settings.frames);
        new Proxies(this);
        server.createContext("/", this::handle);
        server.setExecutor(httpThreads);
    }

    /**
     * Starts a server on 127.0.0.1 (port 0 picks a free port) with its engine running.
     */
    public static PgxServerStandIn start(int port, Settings settings) throws IOException {
        PgxServerStandIn standIn = new PgxServerStandIn(port, settings);
        standIn.server.start();
        LOG.info("PGX server stand-in listening on {}", standIn.baseUrl);
        return standIn;
    }

    /** The base URL, e.g. {@code http://127.0.0.1:7007}. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public GraphStore getGraphStore() {
        return store;
    }

    public void stop() {
        server.stop(0);
        engine.analysisPool.shutdownNow();
        ioPool.shutdownNow();
        httpThreads.shutdownNow();
    }

    /**
     * Runs a server: {@code port [script.pgql | frame.csv ..]}.
     */
    public static void main(String[] args) throws IOException {
        Settings settings = new Settings();
        for (String path : Arrays.copyOfRange(args, 1, args.length)) {
            if (path.endsWith(".csv")) {
                settings.frames(path);
            } else {
                settings.scripts(path);
            }
        }
        System.out.println("PGX server stand-in at " + start(Integer.parseInt(args[0]), settings).getBaseUrl());
    }

    /** Adds a route answered at once, e.g. {@code direct("GET control/v1/config", ..)}. */
    void direct(String route, Handler handler) {
        direct.put(route, handler);
    }

    /** Adds a route answered through a remote future of the path's context (control, cluster or core). */
    void async(String route, Handler handler) {
        async.put(route, handler);
    }

    User userOf(Call call) {
        if (settings.users.isEmpty()) {
            return new User(System.getProperty("user.name"), Set.of(), Set.of());
        }
        String auth = call.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? settings.users.get(auth.substring(7)) : null;
    }

    private void handle(HttpExchange exchange) {
        try {
            try {
                Call call = new Call(exchange);
                call.user = userOf(call);
                if (startUp(call)) {
                    return;
                }
                if (call.user == null) {
                    sendJson(exchange, 401, Marshalers.EXCEPTION_MARSHALER.marshal(
                            new SecurityException("no valid access token")));
                    return;
                }
                if (!"GET".equals(call.method)) {
                    checkCsrf(call);
                }
                String[] parts = call.path.split("/", -1);
                String route = call.method + " " + (call.path.startsWith("core/v1/call/") ? "core/v1/call" : call.path);
                if (parts.length >= 4 && parts[2].equals("futures")) {
                    futures.serve(call, parts);
                } else if (direct.containsKey(route)) {
                    sendJson(exchange, 200, JsonUtil.toJson(direct.get(route).handle(call)));
                } else if (async.containsKey(route)) {
                    Handler handler = async.get(route);
                    Futures.Task task = futures.submit(parts[0], parts[0].equals("core") ? engine.analysisPool : ioPool,
                            () -> handler.handle(call));
                    String location = baseUrl + "/" + parts[0] + "/v1/futures/" + task.id + "/";
                    exchange.getResponseHeaders().add("Location", location);
                    exchange.getResponseHeaders().add("x-future-id", task.id);
                    sendJson(exchange, 202, "{}");
                } else {
                    send(exchange, 404, "text/plain", "no resource " + call.method + " /" + call.path);
                }
            } catch (Throwable t) {
                LOG.debug("request failed", t);
                sendJson(exchange, statusOf(t), Marshalers.EXCEPTION_MARSHALER.marshal(t));
            }
        } catch (IOException e) {
            LOG.warn("could not answer {}", exchange.getRequestURI(), e);
        } finally {
            exchange.close();
        }
    }

    /** Answers the start-up endpoints, which need no token. */
    private boolean startUp(Call call) throws IOException {
        switch (call.path) {
            case "isRunning":
                String cookie = "PGX_INSTANCE_STICKY_COOKIE=" + instanceId + "; Path=/";
                call.exchange.getResponseHeaders().add("Set-Cookie", cookie);
                sendJson(call.exchange, 200, JsonUtil.toJson(engine.running));
                return true;
            case "version":
                VersionInfo server = VersionInfo.getInstance("PGX_SERVER");
                Object version = !"true".equals(call.params.get("extendedInfo")) ? server.getReleaseVersion()
                        : Map.of("component", server.getComponent(),
                        "apiVersion", settings.apiVersion, "releaseVersion", server.getReleaseVersion());
                sendJson(call.exchange, 200, JsonUtil.toJson(version));
                return true;
            case "token":
                String token = UUID.randomUUID().toString();
                csrfTokens.add(token);
                call.exchange.getResponseHeaders().add("Set-Cookie", "_csrf_token=" + token + "; Path=/");
                sendJson(call.exchange, 200, "null");
                return true;
            default:
                return false;
        }
    }

    private void checkCsrf(Call call) throws IOException {
        String token = "DELETE".equals(call.method) ? call.params.get("_csrf_token")
                : call.tree().path("csrfToken").asText(null);
        if (token == null || !csrfTokens.contains(token) || !token.equals(call.cookies.get("_csrf_token"))) {
            throw new SecurityException("missing or invalid CSRF token");
        }
    }

    /** The HTTP status of a failed call. */
    static int statusOf(Throwable t) {
        if (t instanceof NoSuchElementException) {
            return 404;
        } else if (t instanceof AuthorizationException || t instanceof SecurityException) {
            return 403;
        } else if (t instanceof IllegalArgumentException || t instanceof MalformedQueryException
                || t instanceof UnsupportedOperationException || t instanceof IOException) {
            return 400;
        }
        return 500;
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static ThreadFactory daemons(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
