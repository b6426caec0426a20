/*
 * Drives the real client API end to end against the server from StandIn: connecting through
 * ServerInstanceHelper, every Control read and write, remote futures, the remote proxies and
 * SessionContextBuilder. All tests share one server, its preloaded graph net and its settings, so
 * a test that changes shared state undoes it before it ends. Examples are the API version restored
 * in a finally block, sessions killed and the server restarted with net back. Failures of futures
 * are checked by their cause, the exception type the server raised.
 */
package oracle.pgx.client;

import static oracle.pgx.client.StandIn.SETTINGS;
import static oracle.pgx.client.StandIn.TOKEN;
import static oracle.pgx.client.StandIn.config;
import static oracle.pgx.client.StandIn.context;
import static oracle.pgx.client.StandIn.control;
import static oracle.pgx.client.StandIn.core;
import static oracle.pgx.client.StandIn.newSession;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.api.ServerInstanceHelper;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.SessionContextBuilder;
import oracle.pgx.api.admin.Control;
import oracle.pgx.api.admin.internal.InternalControl;
import oracle.pgx.api.internal.BindVariable;
import oracle.pgx.api.internal.ClientSessionContext;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.PgqlResult;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.MemoryUnit;
import oracle.pgx.common.Progress;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.auth.PgxGenericPermission;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.pojo.admin.GraphInfo;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.InteractionMode;
import oracle.pgx.config.PgxConfig;

import org.apache.hc.client5.http.fluent.Executor;
import org.junit.jupiter.api.Test;

/**
 * The PGX client in use against the stand-in: connect, Control, remote futures, proxies and sessions.
 */
class PgxClientTest {

    /**
     * The version the server reports by default; a connect succeeds only while the server's
     * version is compatible with it.
     */
    private static final String API_VERSION = VersionInfo.getInstance("PGX_CLIENT").getApiVersion();

    /**
     * Asserts that get fails and returns the cause, which is the exception the server raised, not
     * the ExecutionException wrapper.
     */
    private static Throwable failure(PgxFuture<?> future) {
        return assertThrows(ExecutionException.class, future::get).getCause();
    }

    /** The entry of the session among the user ann's entries. */
    private static JsonNode entryOf(JsonNode byUser, String sessionId) {
        // The users' info JSON maps each user name to an array of entries; a missing user name
        // makes get return null and the loop throw NullPointerException.
        for (JsonNode entry : byUser.get("ann")) {
            if (entry.get("sessionId").asText().equals(sessionId)) {
                return entry;
            }
        }
        // Fails the test with the whole JSON in the message, so the report shows which sessions
        // were there.
        throw new AssertionError("no entry of session " + sessionId + " in " + byUser);
    }

    @Test
    void connectsWithStickyCookieVersionCheckAndCsrfToken() throws Exception {
        // The realm client is passed in explicitly so the test can read the sticky cookie that the
        // connect stored on it.
        PgxRealmClient realm = new PgxRealmClient(TOKEN);
        ServerInstance instance = ServerInstanceHelper.getInstance(config(), realm);
        assertEquals("PGX_INSTANCE_STICKY_COOKIE", realm.getPgxInstanceStickyCookie().getName());

        // every Core call is a POST that the server takes only with the CSRF token of the connect
        PgxSession session = ServerInstanceHelper.getInstance(config()).createSession("jobs");
        // The new graph is private to this session, so the private namespace lists only it while
        // the shared graph net stays in the public one.
        session.executePgql("CREATE PROPERTY GRAPH mine");
        assertEquals(List.of("mine"), session.getGraphs(Namespace.PRIVATE));
        assertEquals(5, session.getGraph(Namespace.PUBLIC, "net").getNumVertices());
        String id = session.getSessionContext().getSessionId();
        // The session was made through a second ServerInstance; the first still finds it by id
        // because both talk to the same server.
        assertNotNull(instance.getSession(id));
        session.close();
        // After close, the server no longer knows the id and getSession returns null.
        assertNull(instance.getSession(id));

        // The server now reports 2.0.0, so the version check rejects the connect.
        // ServerInstanceHelper rethrows unchecked causes unwrapped, which is why
        // IllegalArgumentException arrives here rather than IllegalStateException.
        SETTINGS.apiVersion("2.0.0");
        try {
            assertEquals("The server api version 2.0.0 is not compatible with the client api version " + API_VERSION,
                    assertThrows(IllegalArgumentException.class, () -> ServerInstanceHelper.getInstance(config()))
                            .getMessage());
        } finally {
            // Restored even if the assertion fails, since every later connect checks the version
            // again.
            SETTINGS.apiVersion(API_VERSION);
        }
    }

    @Test
    void readsEveryControlValue() throws Exception {
        Control control = control(config());
        // newSession creates the session with source "test", as the getSessionInfo check below
        // relies on.
        String id = newSession(core()).getSessionId();

        assertEquals(VersionInfo.getInstance("PGX_CLIENT").getReleaseVersion(), control.getVersion().get());
        assertEquals(API_VERSION, control.getExtendedVersion().get().getApiVersion());
        Map<PgxConfig.Field, Object> config = control.getPgxConfig().get();
        assertEquals(14400, config.get(PgxConfig.Field.SESSION_IDLE_TIMEOUT_SECS));
        // The map from getPgxConfig equals the config object's values without defaults, so it
        // holds only fields set explicitly.
        assertEquals(config, control.getPgxConfigObject().get().getValuesWithoutDefaults());
        assertTrue(control.isRunning().get() && control.isReady().get() && control.isGraphPreloadingDone().get());

        assertTrue(control.getSessionInfos().get().stream().anyMatch(s -> s.sessionId.equals(id)));
        assertEquals("test", control.getSessionInfo(id).get().source);
        // A ClientSessionContext carrying the sticky cookie value resolves to the same session as
        // the bare id.
        assertEquals(id, control.getSessionInfo(new ClientSessionContext(id, "node-1")).get().sessionId);

        assertEquals(List.of("net"), control.getGraphInfos().get().stream().map(g -> g.name)
                .collect(Collectors.toList()));
        GraphInfo shared = control.getGraphInfo("net").get();
        // net has 5 vertices and 3 edges and is published; the session-scoped read below sees the
        // same graph.
        assertEquals(List.of(5L, 3L, true), List.of(shared.numVertices, shared.numEdges, shared.published));
        assertEquals(5, control.getGraphInfo(id, "net").get().numVertices);

        assertTrue(control.getMemoryInfo().get().maxMemory > 0);
        assertEquals(PoolType.ANALYSIS, control.getThreadPoolInfo(PoolType.ANALYSIS).get().poolType);
        assertTrue(control.getServerState().get().get("running").asBoolean());
        assertTrue(control.getServerMemoryUsage().get().get("maxMemory").asLong() > 0);
        assertEquals("test", entryOf(control.getUsersSessionsInfo().get(), id).get("source").asText());
        // A fresh session has loaded no graphs, so its entry's graph list is empty.
        assertTrue(entryOf(control.getUsersGraphsInfo().get(), id).get("graphs").isEmpty());
        assertEquals("ann", control.getUsername().get());
        assertEquals(Set.of("admin"), control.getUserRoles().get());
        assertEquals(Set.of(new PgxGenericPermission("PGX_SESSION_CREATE")), control.getSystemPermissions().get());
        assertFalse(control.getResourceElasticityStatus().get().hosts.isEmpty());
        // Killed so the session does not outlive the test on the shared server.
        control.killSession(id).get();
    }

    @Test
    void changesAreSeenAgainThroughReads() throws Exception {
        Control control = control(config());
        // Config can be updated from a JSON string or from a field map; the second update is
        // checked through the analysis thread pool, which shows the change reached the pool and
        // not just the stored config.
        control.updatePgxConfig("{\"num_workers_analysis\": 3}").get();
        assertEquals(3, control.getPgxConfig().get().get(PgxConfig.Field.NUM_WORKERS_ANALYSIS));
        control.updatePgxConfig(Map.of(PgxConfig.Field.NUM_WORKERS_ANALYSIS, 2)).get();
        assertEquals(2, control.getThreadPoolInfo(PoolType.ANALYSIS).get().numThreads);

        String id = newSession(core()).getSessionId();
        control.setSessionIdleTimeout(id, 10, TimeUnit.MINUTES).get();
        // 10 minutes are stored as 10 × 60 = 600 seconds.
        assertEquals(600, control.getSessionInfo(id).get().idleTimeoutSecs);
        control.updateMaxAttainableResources(2, MemoryUnit.GIGABYTE).get();
        // 2 gigabytes are 2 << 30 = 2147483648 bytes.
        assertEquals(2L << 30, control.getResourceElasticityStatus().get().maxAttainableMemory);
        control.setSessionMaxMemorySize(id, 3, MemoryUnit.MEGABYTE).get();
        // 3 megabytes are 3 << 20 = 3145728 bytes, read back from the session's entry in the
        // users' info.
        assertEquals(3L << 20, entryOf(control.getUsersSessionsInfo().get(), id).get("maxMemoryBytes").asLong());
        control.killSession(id).get();
        // A killed session is unknown afterwards, and the server's NoSuchElementException comes
        // back as the future's cause.
        assertInstanceOf(NoSuchElementException.class, failure(control.getSessionInfo(id)));

        control.addHost("h2").get();
        assertTrue(control.getResourceElasticityStatus().get().hosts.contains("h2"));
        control.removeHost("h2").get();
        assertFalse(control.getResourceElasticityStatus().get().hosts.contains("h2"));

        // Unpinned, net becomes removable cached memory: freeCachedMemory(1.0) removes no graph
        // and the call without argument removes net, leaving no graphs.
        control.unpinGraph("net").get();
        assertEquals(0, control.freeCachedMemory(1.0).get().removedGraphs);
        assertEquals(1, control.freeCachedMemory().get().removedGraphs);
        assertTrue(control.getGraphInfos().get().isEmpty());

        // each start runs the preload script again, so NET is back
        assertTrue(control.shutdown(1, TimeUnit.SECONDS).get());
        assertFalse(control.isRunning().get());
        // Starting again runs the preload, so exactly one graph, net, is back.
        assertEquals(1, control.start().thenCompose(v -> control.getGraphInfos()).get().size());
        Path file = Files.writeString(Files.createTempFile("pgx", ".json"), "{\"session_idle_timeout_secs\": 60}");
        // The four ways to start with a config: a JSON string through InternalControl, a field
        // map, a stream and a file path; each sets the idle timeout to 60.
        List<Supplier<PgxFuture<Void>>> starts = List.of(
                () -> ((InternalControl) control).start("{\"session_idle_timeout_secs\": 60}", null, null, true, null),
                () -> control.start(Map.of(PgxConfig.Field.SESSION_IDLE_TIMEOUT_SECS, 60)),
                () -> control.start(new ByteArrayInputStream("{\"session_idle_timeout_secs\": 60}"
                        .getBytes(StandardCharsets.UTF_8))),
                () -> control.start(file.toString()));
        // shutdownNow comes before each start so every variant starts a stopped server; reading
        // back 60 shows that variant's config was applied.
        for (Supplier<PgxFuture<Void>> start : starts) {
            control.shutdownNow().get();
            assertFalse(control.isRunning().get());
            start.get().get();
            assertEquals(60, control.getPgxConfig().get().get(PgxConfig.Field.SESSION_IDLE_TIMEOUT_SECS));
        }
        // store.load(null, ...) creates an empty PKCS12 keystore, which is written to a temp file
        // so start can be given a real keystore path, alias and password.
        Path keyStore = Files.createTempFile("keys", ".p12");
        char[] password = "secret".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, password);
        try (OutputStream out = new FileOutputStream(keyStore.toFile())) {
            store.store(out, password);
        }
        control.shutdownNow().get();
        control.start(keyStore.toString(), "alias", password).get();
        assertTrue(control.isReady().get());
        // The last start leaves net loaded again for the other tests.
        assertEquals(1, control.getGraphInfos().get().size());
    }

    @Test
    void remoteFuturesPollBlockCancelAndFail() throws Exception {
        // BLOCKING asks for the value at once: the stand-in answers 202 until the 50 ms call is done
        assertTrue(control(config("client_server_interaction_mode", "blocking",
                "remote_future_pending_retry_interval", "20")).isRunning().get());

        // A default config, unlike the blocking config above.
        Control control = control(config());
        // Cast to reach the progress that only a remote future exposes: after get it shows
        // SUCCEEDED with one completed step.
        PgxRemoteFuture<?> memory = (PgxRemoteFuture<?>) control.getMemoryInfo();
        memory.get();
        assertEquals(List.of(Progress.SUCCEEDED, 1L), List.of(memory.getProgress().getProgress(),
                memory.getProgress().getCompletedSteps()));

        PgxFuture<Boolean> cancelled = control.isRunning();
        // cancel(true) is expected to succeed here, after which isCancelled reports true.
        assertTrue(cancelled.cancel(true));
        assertTrue(cancelled.isCancelled());

        Core core = core();
        SessionContext session = newSession(core);
        // One bind variable of type LONG at position 1 with value 3; the rows decode generically,
        // so the id comes back as Integer 3, not Long.
        PgqlResult result = core.queryPgql(session, null, "SELECT ID(v) FROM MATCH (v) ON net WHERE ID(v) = ?",
                List.of(new BindVariable(1, PropertyType.LONG, 3L))).get();
        assertEquals(List.of(List.of(3)), result.rows);

        // server errors come back as their exceptions, unchecked and checked
        assertInstanceOf(NoSuchElementException.class, failure(control.getSessionInfo("no-such-session")));
        // A checked exception from the server (a malformed query) also comes back as the cause.
        assertInstanceOf(MalformedQueryException.class, failure(core.queryPgql(session, null, "SELECT FROM", null)));

        // a failure that is no I/O error, here from a closed HTTP client, fails the future too
        ClientContext closed = context(null);
        closed.getHttpClient().close();
        // Built directly on the closed client; the future URL ends with a slash, as status and
        // value URLs resolve against it.
        PgxRemoteFuture<Boolean> refused = new PgxRemoteFuture<>(Executor.newInstance(closed.getHttpClient()),
                closed.getExecutorService(), null, URI.create(StandIn.SERVER.getBaseUrl() + "/core/v1/futures/f/"),
                "f", Marshalers.BOOLEAN_MARSHALER, 20, true, InteractionMode.BLOCKING);
        // The 5-second bound makes the test fail rather than hang if the error were never passed
        // to the future.
        assertInstanceOf(IllegalStateException.class,
                assertThrows(ExecutionException.class, () -> refused.get(5, TimeUnit.SECONDS)).getCause());
    }

    @Test
    void remoteProxiesServeTheStandInsIds() throws Exception {
        ClientContext context = context(null);
        URI base = URI.create(StandIn.SERVER.getBaseUrl());
        SessionContext session = newSession(core());

        // Iterating the vertex collection of net yields its five LONG ids in order.
        Iterable<Object> vertices = new RemoteCollectionProxyFactoryImpl(context, base).createRemoteCollectionProxy(
                session, "vertices:net", CollectionType.SEQUENCE, 5, PropertyType.LONG, false);
        List<Object> ids = new ArrayList<>();
        vertices.forEach(ids::add);
        assertEquals(List.of(0L, 1L, 2L, 3L, 4L), ids);

        // AbstractRemoteEntryIterator is abstract, hence the empty anonymous subclass; the server
        // answers three entries, with keys 0, 1 and 3.
        Iterator<Map.Entry<Long, Long>> ages = new AbstractRemoteEntryIterator<Long, Long>(
                RemoteUtils.newHttpExecutor(context.getHttpClient(), base.toString(), session, null, null),
                base + "/core/v1/collectionProxy/elements", "properties:net:age", 2, null, IdType.LONG,
                PropertyType.LONG, null) { };
        List<String> entries = new ArrayList<>();
        ages.forEachRemaining(e -> entries.add(e.getKey() + "=" + e.getValue()));
        assertEquals(List.of("0=30", "1=40", "3=20"), entries);

        // The path from vertex 0 to vertex 2 exists, costs 2.0 and visits 0, 1, 2.
        PathProxy path = new RemoteAllPathsProxyFactoryImpl(context, base).createRemoteAllPathsProxy(session,
                "paths:net:0").getPath(2L);
        assertEquals(List.of(true, 2.0, List.of(0, 1, 2)), List.of(path.exists(), path.getCost(), path.getVertices()));

        ComponentsProxy components = new RemoteComponentsProxyFactoryImpl(context, base).createRemoteComponentsProxy(
                session, "components:net", 2, null, null);
        // The component lookup takes a bare id or a Vertex: vertex 2 lies in component 0 and
        // vertex 4 in component 1.
        assertEquals(List.of(0L, 1L), List.of(components.getComponentIdForNode(2L),
                components.getComponentIdForNode(new Vertex(4L))));
        // The iterator yields exactly two vertex collections, one per component.
        Iterator<?> collections = components.getVertexCollectionIterator(null, null);
        collections.next();
        collections.next();
        assertFalse(collections.hasNext());
    }

    @Test
    void sessionContextBuilderNamesAnExistingSession() throws Exception {
        String id = newSession(core()).getSessionId();
        // A builder with a session id and sticky cookie value names the session created above
        // without creating one.
        SessionContext context = new SessionContextBuilder().setSessionId(id).setStickyCookieValue("node-1").build();
        SessionInfo info = control(config()).getSessionInfo(context).get();
        assertEquals(id, info.sessionId);
        // Building without a session id throws NullPointerException whose message is "sessionId".
        assertEquals("sessionId", assertThrows(NullPointerException.class,
                () -> new SessionContextBuilder().setStickyCookieValue("node-1").build()).getMessage());
    }
}
