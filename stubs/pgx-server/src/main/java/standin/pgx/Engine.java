// Stand-in for the PGX graph server (see README "Stand-ins"): the engine state and every control and cluster endpoint.
package standin.pgx;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.PoolType;
import oracle.pgx.common.MemoryUnit;
import oracle.pgx.common.auth.PgxGenericPermission;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.pojo.CacheStatisticsRequest;
import oracle.pgx.common.pojo.ControlConfigUpdateRequest;
import oracle.pgx.common.pojo.ControlSessionMaxMemoryRequest;
import oracle.pgx.common.pojo.ControlShutdownRequest;
import oracle.pgx.common.pojo.ControlStartRequest;
import oracle.pgx.common.pojo.PoolRequest;
import oracle.pgx.common.pojo.SetSessionIdleTimeoutRequest;
import oracle.pgx.common.pojo.admin.AddRemoveHostRequest;
import oracle.pgx.common.pojo.admin.CacheStatistics;
import oracle.pgx.common.pojo.admin.MaxAttainableResourcesRequest;
import oracle.pgx.common.pojo.admin.MemoryInfo;
import oracle.pgx.common.pojo.admin.PoolInfo;
import oracle.pgx.common.pojo.admin.ResourceElasticityStatus;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.common.pojo.admin.UnpinGraphRequest;
import oracle.pgx.config.PgxConfig.Field;

import standin.pgx.graph.GraphStore;

/**
 * The engine: running/ready/preloading flags, the configuration (defaults: analysis threads = processors, idle
 * timeout 4 h, {@code PRELOAD_GRAPHS} = the script files given at start), sessions, hosts and the memory a session
 * may attain. Starting applies the configuration and runs the preload scripts as public graphs; shutting down
 * closes every session and drops the public graphs. Control calls name a session in {@code x-session-id}, a graph in
 * {@code x-graph-name}.
 */
final class Engine {

    /** A session: its owner and limits; idle longer than its timeout (when positive) it is closed. */
    static final class Session {
        final String id = UUID.randomUUID().toString();
        final String source;
        final String user;
        volatile long idleTimeoutSecs;
        volatile long maxMemoryBytes;
        volatile int maxNumThreads;
        volatile long lastAccess = System.currentTimeMillis();

        Session(String source, String user) {
            this.source = source;
            this.user = user;
        }
    }

    private final GraphStore store;
    private final Futures futures;
    final ThreadPoolExecutor analysisPool;
    private final ThreadPoolExecutor ioPool;
    private final Map<Field, Object> defaults = new EnumMap<>(Field.class);
    private volatile Map<Field, Object> config;
    volatile boolean running;
    private volatile boolean preloadingDone;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<String> hosts = new CopyOnWriteArrayList<>();
    private final Set<String> unpinned = ConcurrentHashMap.newKeySet();
    private volatile long maxAttainableMemory = Runtime.getRuntime().maxMemory();

    Engine(PgxServerStandIn server, List<String> scripts, String host) throws IOException {
        this.store = server.store;
        this.futures = server.futures;
        this.ioPool = (ThreadPoolExecutor) server.ioPool;
        int processors = Runtime.getRuntime().availableProcessors();
        analysisPool = new ThreadPoolExecutor(processors, processors, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>(),
                PgxServerStandIn.daemons("pgx-analysis"));
        defaults.put(Field.NUM_WORKERS_ANALYSIS, processors);
        defaults.put(Field.SESSION_IDLE_TIMEOUT_SECS, 4 * 3600);
        defaults.put(Field.PRELOAD_GRAPHS, new ArrayList<>(scripts));
        hosts.add(host);
        try {
            start(defaults);
        } catch (MalformedQueryException e) {
            throw new IllegalArgumentException("A public graph script does not parse", e);
        }
        routes(server);
    }

    private void routes(PgxServerStandIn s) {
        s.async("GET control/v1/config", c -> config);
        s.async("POST control/v1/start", c -> {
            ControlStartRequest r = c.body(ControlStartRequest.class);
            if (running) {
                throw new IllegalStateException("The engine is already running");
            }
            if (r.keystorePath != null) {
                KeyStore.getInstance(new File(r.keystorePath), r.keystorePassword);
            }
            Map<Field, Object> values = r.startWithJson ? Marshalers.PGX_CONFIG_MARSHALER.unmarshal(r.json) : Map.of();
            start(merged(values));
            return null;
        });
        s.async("GET control/v1/isRunning", c -> running);
        s.async("GET control/v1/isReady", c -> running && preloadingDone);
        s.async("GET control/v1/isGraphPreloadingDone", c -> preloadingDone);
        s.async("POST control/v1/shutdown", c -> {
            ControlShutdownRequest r = c.body(ControlShutdownRequest.class);
            requireRunning();
            running = false;
            preloadingDone = false;
            boolean done = true;
            if (r.forceShutdown) {
                futures.cancelAll("core");
            } else {
                long end = System.currentTimeMillis()
                        + TimeUnit.valueOf(r.timeUnit).toMillis(Long.parseLong(r.timeout));
                while (futures.unfinished("core") > 0 && (done = System.currentTimeMillis() < end)) {
                    Thread.sleep(10);
                }
            }
            sessions.keySet().forEach(this::closeSession);
            for (String name : store.getGraphNames(null, Namespace.PUBLIC)) {
                store.execute(null, "DROP PROPERTY GRAPH " + name);
            }
            return r.forceShutdown ? null : done;
        });
        s.async("GET control/v1/sessions", c -> {
            expireSessions();
            return sessions.values().stream().map(this::info).collect(Collectors.toList());
        });
        s.async("GET control/v1/session", c -> info(session(c.requireHeader("x-session-id"))));
        s.async("DELETE control/v1/session", c -> {
            closeSession(session(c.requireHeader("x-session-id")).id);
            return null;
        });
        s.async("PATCH control/v1/session", c -> {
            SetSessionIdleTimeoutRequest r = c.body(SetSessionIdleTimeoutRequest.class);
            long seconds = TimeUnit.valueOf(r.timeUnit).toSeconds(r.idleTimeout);
            session(c.requireHeader("x-session-id")).idleTimeoutSecs = seconds;
            return null;
        });
        s.async("GET control/v1/graphs", c -> store.getPublicGraphInfos());
        s.async("GET control/v1/sharedGraph", c -> store.getGraphInfo(null, c.requireHeader("x-graph-name")));
        s.async("GET control/v1/graph", c -> store.getGraphInfo(session(c.requireHeader("x-session-id")).id,
                c.requireHeader("x-graph-name")));
        s.async("POST control/v1/unpinGraph", c -> {
            String name = c.body(UnpinGraphRequest.class).graphName;
            if (!store.getGraphNames(null, Namespace.PUBLIC).contains(name)) {
                throw new NoSuchElementException("No public graph named " + name);
            }
            unpinned.add(name);
            return null;
        });
        s.async("POST control/v1/memoryCleanup", c -> freeCachedMemory(c.body(CacheStatisticsRequest.class).threshold));
        s.async("GET control/v1/memoryInfo", c -> memoryInfo());
        s.async("POST control/v1/threadPoolInfo", c -> {
            PoolInfo info = new PoolInfo();
            info.poolType = c.body(PoolRequest.class).poolType;
            ThreadPoolExecutor pool = info.poolType == PoolType.ANALYSIS ? analysisPool : ioPool;
            info.numThreads = info.poolType == PoolType.ANALYSIS ? pool.getMaximumPoolSize() : pool.getPoolSize();
            info.activeThreads = pool.getActiveCount();
            return info;
        });
        s.async("GET control/v1/serverState", c -> Map.of("running", running, "graphPreloadingDone", preloadingDone,
                "sessions", sessions.size(), "publicGraphs", store.getGraphNames(null, Namespace.PUBLIC),
                "hosts", hosts, "config", config));
        s.async("GET control/v1/serverMemoryUsage", c -> memoryInfo());
        s.async("GET control/v1/usersSessionsInfo", c -> byUser(session -> Map.of("sessionId", session.id,
                "source", Objects.toString(session.source, ""), "idleTimeoutSecs", session.idleTimeoutSecs,
                "maxMemoryBytes", session.maxMemoryBytes, "maxNumThreads", session.maxNumThreads)));
        s.async("GET control/v1/usersGraphsInfo", c -> byUser(session -> Map.of("sessionId", session.id,
                "graphs", store.getGraphNames(session.id, Namespace.PRIVATE))));
        s.async("POST control/v1/updateConfig", c -> {
            ControlConfigUpdateRequest r = c.body(ControlConfigUpdateRequest.class);
            apply(merged(r.updateWithJson ? Marshalers.PGX_CONFIG_MARSHALER.unmarshal(r.json) : r.mapConfig));
            return null;
        });
        s.async("POST control/v1/sessionMaxMemory", c -> {
            ControlSessionMaxMemoryRequest r = c.body(ControlSessionMaxMemoryRequest.class);
            long bytes = bytes(r.size, r.memoryUnit);
            if (bytes > maxAttainableMemory) {
                throw new IllegalArgumentException(bytes + " bytes exceed the attainable " + maxAttainableMemory);
            }
            session(c.requireHeader("x-session-id")).maxMemoryBytes = bytes;
            return null;
        });
        s.async("GET control/v1/user/name", c -> Map.of("value", c.user.name));
        s.async("GET control/v1/user/roles", c -> c.user.roles);
        s.async("GET control/v1/user/permissions", c -> c.user.permissions.stream().map(PgxGenericPermission::new)
                .collect(Collectors.toSet()));
        s.async("PUT cluster/v1/maxAttainableResources", c -> {
            MaxAttainableResourcesRequest r = c.body(MaxAttainableResourcesRequest.class);
            maxAttainableMemory = bytes(r.memorySize, r.memoryUnit);
            return null;
        });
        s.async("POST cluster/v1/hosts/add", c -> {
            String host = c.body(AddRemoveHostRequest.class).hostname;
            if (host == null || hosts.contains(host)) {
                throw new IllegalArgumentException("Host " + host + " is already an execution host");
            }
            hosts.add(host);
            return Map.of("hosts", hosts);
        });
        s.async("POST cluster/v1/hosts/remove", c -> {
            String host = c.body(AddRemoveHostRequest.class).hostname;
            if (!hosts.remove(host)) {
                throw new NoSuchElementException("Host " + host + " is no execution host");
            }
            return Map.of("hosts", hosts);
        });
        s.async("GET cluster/v1/elasticityStatus", c -> {
            ResourceElasticityStatus status = new ResourceElasticityStatus();
            status.hosts = new ArrayList<>(hosts);
            status.maxAttainableMemory = maxAttainableMemory;
            return status;
        });
    }

    /** Applies the configuration, then runs its preload scripts as public graphs. */
    private void start(Map<Field, Object> values) throws IOException, MalformedQueryException {
        apply(values);
        running = true;
        preloadingDone = false;
        // Each PRELOAD_GRAPHS entry here is the path of a PGQL script, and the whole file is read
        // and run as public graphs. In PGX, an entry of preload_graphs instead names a graph
        // configuration to load.
        for (Object path : (List<?>) config.getOrDefault(Field.PRELOAD_GRAPHS, List.of())) {
            store.runScript(Files.readString(Paths.get(String.valueOf(path))));
        }
        unpinned.clear();
        preloadingDone = true;
    }

    private Map<Field, Object> merged(Map<Field, Object> values) {
        Map<Field, Object> merged = new EnumMap<>(defaults);
        merged.putAll(values);
        return merged;
    }

    private synchronized void apply(Map<Field, Object> values) {
        int threads = Integer.parseInt(String.valueOf(values.get(Field.NUM_WORKERS_ANALYSIS)));
        Long.parseLong(String.valueOf(values.get(Field.SESSION_IDLE_TIMEOUT_SECS)));
        if (threads < 1 || !(values.get(Field.PRELOAD_GRAPHS) instanceof List)) {
            throw new IllegalArgumentException("Invalid configuration " + values);
        }
        if (threads > analysisPool.getMaximumPoolSize()) {
            analysisPool.setMaximumPoolSize(threads);
            analysisPool.setCorePoolSize(threads);
        } else {
            analysisPool.setCorePoolSize(threads);
            analysisPool.setMaximumPoolSize(threads);
        }
        config = values;
    }

    void requireRunning() {
        if (!running) {
            throw new IllegalStateException("The engine is not running");
        }
    }

    Session createSession(String source, String user) {
        requireRunning();
        Session session = new Session(source, user);
        session.idleTimeoutSecs = Long.parseLong(String.valueOf(config.get(Field.SESSION_IDLE_TIMEOUT_SECS)));
        session.maxMemoryBytes = maxAttainableMemory;
        session.maxNumThreads = analysisPool.getMaximumPoolSize();
        sessions.put(session.id, session);
        return session;
    }

    /**
     * The session of the id, after closing the sessions idle longer than their timeout.
     *
     * @throws NoSuchElementException for an unknown session
     */
    Session session(String id) {
        expireSessions();
        Session session = id == null ? null : sessions.get(id);
        if (session == null) {
            throw new NoSuchElementException("No session " + id);
        }
        return session;
    }

    private void expireSessions() {
        long now = System.currentTimeMillis();
        sessions.values().stream().filter(s -> s.idleTimeoutSecs > 0 && now - s.lastAccess > s.idleTimeoutSecs * 1000)
                .map(s -> s.id).collect(Collectors.toList()).forEach(this::closeSession);
    }

    void closeSession(String id) {
        sessions.remove(id);
        store.closeSession(id);
    }

    private SessionInfo info(Session session) {
        SessionInfo info = new SessionInfo();
        info.sessionId = session.id;
        info.source = session.source;
        info.numGraphs = store.getGraphNames(session.id, Namespace.PRIVATE).size();
        info.idleTimeoutSecs = session.idleTimeoutSecs;
        return info;
    }

    /**
     * Drops the unpinned public graphs while the used share of the heap is above the cutoff ratio (null: 0).
     */
    private CacheStatistics freeCachedMemory(Double threshold) throws Exception {
        double cutoff = threshold == null ? 0 : threshold;
        if (cutoff < 0 || cutoff > 1) {
            throw new IllegalArgumentException("The cutoff ratio must be between 0 and 1: " + cutoff);
        }
        CacheStatistics statistics = new CacheStatistics();
        Runtime rt = Runtime.getRuntime();
        for (String name : store.getGraphNames(null, Namespace.PUBLIC)) {
            if (unpinned.contains(name) && (double) (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory() > cutoff) {
                store.execute(null, "DROP PROPERTY GRAPH " + name);
                unpinned.remove(name);
                statistics.removedGraphs++;
            } else {
                statistics.remainingGraphs++;
            }
        }
        return statistics;
    }

    /** Per user name, the entries of the user's sessions. */
    private Map<String, List<Object>> byUser(Function<Session, Object> entry) {
        expireSessions();
        return sessions.values().stream().collect(Collectors.groupingBy(session -> session.user,
                Collectors.mapping(entry, Collectors.toList())));
    }

    private static MemoryInfo memoryInfo() {
        MemoryInfo info = new MemoryInfo();
        info.maxMemory = Runtime.getRuntime().maxMemory();
        info.totalMemory = Runtime.getRuntime().totalMemory();
        info.freeMemory = Runtime.getRuntime().freeMemory();
        return info;
    }

    private static long bytes(int size, String unit) {
        if (size <= 0) {
            throw new IllegalArgumentException("The memory size must be positive: " + size);
        }
        return size * (1L << (10 * MemoryUnit.valueOf(unit.toUpperCase()).ordinal()));
    }
}
