// Stand-in for the PGX graph server (see README "Stand-ins"): the graphs, their snapshots and the PGQL entry points.
package standin.pgx.graph;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.PgqlParser;
import oracle.pgql.lang.ir.GraphModify;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GraphStatement;
import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.internal.BindVariable;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.GraphMetaData;
import oracle.pgx.api.internal.PgqlResult;
import oracle.pgx.common.auth.AuthorizationException;
import oracle.pgx.common.pojo.admin.GraphInfo;
import oracle.pgx.common.types.PropertyType;

/**
 * The server's graphs. Public graphs (made by {@link #runScript}) are published with snapshots: each modification
 * by a session adds a snapshot. Private graphs belong to the session that created them and keep one snapshot,
 * replaced by each modification. A session sees the snapshot it was pinned to when it first touched a graph,
 * until {@link #setSnapshot}. Touching another session's private graph by id throws
 * {@link AuthorizationException}; unknown graphs throw {@link NoSuchElementException}; PGQL that does not parse
 * throws {@link MalformedQueryException}, PGQL that cannot run {@link IllegalArgumentException}. Calls are
 * serialized.
 */
public final class GraphStore {

    private static final Logger LOG = LoggerFactory.getLogger(GraphStore.class);

    /** A graph: id, name, owner session (null when public) and snapshots, oldest first. */
    private static final class StoredGraph {
        final String id = UUID.randomUUID().toString();
        final String name;
        final String owner;
        final List<GraphData> snapshots = new ArrayList<>();

        StoredGraph(String name, String owner) {
            this.name = name;
            this.owner = owner;
        }

        GraphData latest() {
            return snapshots.get(snapshots.size() - 1);
        }
    }

    private final Map<String, StoredGraph> graphs = new LinkedHashMap<>();
    /** Session id → graph id → the snapshot the session sees. */
    private final Map<String, Map<String, GraphData>> pinned = new HashMap<>();
    private long lastTimestamp;

    /**
     * Runs a script of PGQL statements separated by {@code ;} (CREATE PROPERTY GRAPH, INSERT, ..) as the server:
     * the graphs it creates are public.
     */
    public synchronized void runScript(String script) throws MalformedQueryException {
        StringBuilder statement = new StringBuilder();
        char quote = 0;
        for (char c : (script + ";").toCharArray()) {
            quote = quote == 0 && (c == '\'' || c == '"') ? c : quote == c ? 0 : quote;
            if (c == ';' && quote == 0) {
                if (!statement.toString().isBlank()) {
                    execute(null, statement.toString());
                }
                statement.setLength(0);
            } else {
                statement.append(c);
            }
        }
        LOG.info("Public graphs: {}", getGraphNames(null, Namespace.PUBLIC));
    }

    /** The names of the session's private graphs, or of the public ones. */
    public synchronized List<String> getGraphNames(String sessionId, Namespace namespace) {
        return graphs.values().stream().filter(g -> visibleIn(g, sessionId, namespace)).map(g -> g.name)
                .collect(Collectors.toList());
    }

    private static boolean visibleIn(StoredGraph g, String sessionId, Namespace namespace) {
        return namespace == Namespace.PUBLIC ? g.owner == null : g.owner != null && g.owner.equals(sessionId);
    }

    /** The graph of exactly this name in the namespace; pins the session to its latest snapshot if not yet pinned. */
    public synchronized Graph getGraph(String sessionId, Namespace namespace, String name) {
        StoredGraph g = graphs.values().stream().filter(x -> visibleIn(x, sessionId, namespace) && x.name.equals(name))
                .findFirst().orElseThrow(() -> new NoSuchElementException("No " + namespace + " graph named " + name));
        view(sessionId, g);
        return new Graph(g.id, g.name);
    }

    /** Counts, labels and property names of the snapshot the session sees. */
    public synchronized GraphMetaData getMetaData(String sessionId, String graphId) throws AuthorizationException {
        StoredGraph g = graph(sessionId, graphId);
        GraphData d = view(sessionId, g);
        GraphMetaData m = new GraphMetaData();
        m.numVertices = d.vertices.size();
        m.numEdges = d.edges.size();
        m.publishedWithSnapshots = g.owner == null;
        m.vertexLabels = new ArrayList<>(d.getLabels(false));
        m.edgeLabels = new ArrayList<>(d.getLabels(true));
        m.vertexProperties = new ArrayList<>(d.getPropertyNames(false));
        m.edgeProperties = new ArrayList<>(d.getPropertyNames(true));
        return m;
    }

    /** The creation timestamps of the graph's snapshots, oldest first. */
    public synchronized List<Long> getAvailableSnapshots(String sessionId, String graphId)
            throws AuthorizationException {
        return graph(sessionId, graphId).snapshots.stream().map(d -> d.createdAt).collect(Collectors.toList());
    }

    /**
     * Pins the session to the snapshot created at the timestamp, -1 for the latest. {@code force} changes nothing
     * here: the stand-in has no session-added properties that switching would drop.
     */
    public synchronized void setSnapshot(String sessionId, String graphId, long timestamp, boolean force)
            throws AuthorizationException {
        StoredGraph g = graph(sessionId, graphId);
        GraphData d = timestamp == -1 ? g.latest() : g.snapshots.stream().filter(s -> s.createdAt == timestamp)
                .findFirst().orElseThrow(() -> new NoSuchElementException("No snapshot of " + g.name + " created at "
                        + timestamp));
        pinned.computeIfAbsent(sessionId, k -> new HashMap<>()).put(g.id, d);
    }

    /**
     * Runs a PGQL SELECT on the graph of the id, or when that is null on the graph its ON names (the session's
     * private graphs first, then the public ones; exact name, else differing only by case).
     *
     * @param binds values of the {@code ?} placeholders, or null
     */
    public synchronized PgqlResult query(String sessionId, String graphIdOrNull, String query, List<BindVariable> binds)
            throws MalformedQueryException, AuthorizationException {
        GraphStatement statement = parse(query);
        if (statement.kind != GraphStatement.Kind.QUERY) {
            throw new IllegalArgumentException("Not a SELECT query: " + query);
        }
        StoredGraph g = graphIdOrNull != null ? graph(sessionId, graphIdOrNull) : resolve(sessionId, statement);
        Map<Integer, Object> values = new HashMap<>();
        for (BindVariable b : binds != null ? binds : List.<BindVariable>of()) {
            values.put(b.index, value(b));
        }
        return new PgqlEvaluator(view(sessionId, g), values).query((GraphQuery) statement);
    }

    /** A vertex or edge json object gives its id; numbers become Long or Double. */
    private static Object value(BindVariable b) {
        Object v = b.value instanceof Map ? ((Map<?, ?>) b.value).get("id") : b.value;
        if (!(v instanceof Number)) {
            return v;
        }
        boolean decimal = b.type == PropertyType.FLOAT || b.type == PropertyType.DOUBLE
                || b.type == null && (v instanceof Float || v instanceof Double || v instanceof BigDecimal);
        return decimal ? (Object) ((Number) v).doubleValue() : (Object) ((Number) v).longValue();
    }

    /**
     * Runs INSERT, UPDATE, DELETE, CREATE PROPERTY GRAPH (a private graph of the session) or DROP PROPERTY GRAPH
     * (one of the session's private graphs). A null session stands for the server: its graphs are public.
     */
    public synchronized void execute(String sessionId, String statement) throws MalformedQueryException {
        GraphStatement s = parse(statement);
        Namespace namespace = sessionId == null ? Namespace.PUBLIC : Namespace.PRIVATE;
        if (s.kind == GraphStatement.Kind.CREATE_GRAPH) {
            createGraph(sessionId, s.graphName, d -> { });
        } else if (s.kind == GraphStatement.Kind.DROP_GRAPH) {
            String id = getGraph(sessionId, namespace, s.graphName).id;
            graphs.remove(id);
            pinned.values().forEach(p -> p.remove(id));
        } else if (s.kind == GraphStatement.Kind.MODIFY) {
            StoredGraph g = resolve(sessionId, s);
            GraphData old = g.latest();
            boolean snapshot = g.owner == null && sessionId != null;
            GraphData changed = old.copy(snapshot ? now() : old.createdAt);
            new PgqlEvaluator(old, Map.of()).modify((GraphModify) s, changed);
            if (snapshot) {
                g.snapshots.add(changed);
            } else {
                g.snapshots.set(g.snapshots.size() - 1, changed);
                pinned.values().forEach(p -> p.replace(g.id, old, changed));
            }
            if (sessionId != null) {
                pinned.computeIfAbsent(sessionId, k -> new HashMap<>()).put(g.id, changed);
            }
        } else {
            throw new IllegalArgumentException("A SELECT query does not modify: " + statement);
        }
    }

    /** Creates a graph of the session (public for a null session) whose data the caller fills in. */
    public synchronized Graph createGraph(String sessionId, String name, Consumer<GraphData> fill) {
        if (getGraphNames(sessionId, sessionId == null ? Namespace.PUBLIC : Namespace.PRIVATE).contains(name)) {
            throw new IllegalArgumentException("Graph " + name + " already exists");
        }
        StoredGraph g = new StoredGraph(name, sessionId);
        g.snapshots.add(new GraphData(now()));
        fill.accept(g.latest());
        graphs.put(g.id, g);
        return new Graph(g.id, g.name);
    }

    /** Drops the session's private graphs and its snapshot choices. */
    public synchronized void closeSession(String sessionId) {
        graphs.values().removeIf(g -> sessionId.equals(g.owner));
        pinned.remove(sessionId);
    }

    /**
     * Read access for proxies and analyses: the snapshot the session sees, or the latest one for a null session.
     * The returned data never changes.
     */
    public synchronized GraphData getData(String sessionIdOrNull, String graphId) throws AuthorizationException {
        return view(sessionIdOrNull, graph(sessionIdOrNull, graphId));
    }

    /** The session's private graph of this name, else the public one. */
    public synchronized Graph findGraph(String sessionId, String name) {
        StoredGraph g = graphs.values().stream().filter(x -> x.name.equals(name)
                && (x.owner == null || x.owner.equals(sessionId)))
                .min((a, b) -> Boolean.compare(a.owner == null, b.owner == null))
                .orElseThrow(() -> new NoSuchElementException("No graph named " + name));
        return new Graph(g.id, g.name);
    }

    /** Name, counts of the snapshot the session sees and whether published, of the graph {@link #findGraph} finds. */
    public synchronized GraphInfo getGraphInfo(String sessionId, String name) {
        StoredGraph g = graphs.get(findGraph(sessionId, name).id);
        return info(g, view(sessionId, g));
    }

    /** Name, latest counts and whether published, for every public graph. */
    public synchronized List<GraphInfo> getPublicGraphInfos() {
        return graphs.values().stream().filter(g -> g.owner == null).map(g -> info(g, g.latest()))
                .collect(Collectors.toList());
    }

    private static GraphInfo info(StoredGraph g, GraphData d) {
        GraphInfo info = new GraphInfo();
        info.name = g.name;
        info.numVertices = d.vertices.size();
        info.numEdges = d.edges.size();
        info.published = g.owner == null;
        return info;
    }

    private static GraphStatement parse(String text) throws MalformedQueryException {
        try {
            return PgqlParser.parse(text);
        } catch (PgqlException e) {
            throw new MalformedQueryException(e.getMessage());
        }
    }

    private long now() {
        lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis());
        return lastTimestamp;
    }

    private StoredGraph graph(String sessionId, String graphId) throws AuthorizationException {
        StoredGraph g = graphs.get(graphId);
        if (g == null) {
            throw new NoSuchElementException("No graph with id " + graphId);
        }
        if (sessionId != null && g.owner != null && !g.owner.equals(sessionId)) {
            throw new AuthorizationException("Graph " + g.name + " is private to another session");
        }
        return g;
    }

    /** The graph a statement names: the session's private graphs first, then the public ones. */
    private StoredGraph resolve(String sessionId, GraphStatement s) throws MalformedQueryException {
        if (s.graphName == null) {
            throw new MalformedQueryException("The statement names no graph (ON or INTO)");
        }
        for (Namespace namespace : Namespace.values()) {
            List<StoredGraph> candidates = graphs.values().stream().filter(g -> visibleIn(g, sessionId, namespace))
                    .collect(Collectors.toList());
            String name = GraphData.resolve(s.graphName, candidates.stream().map(g -> g.name)
                    .collect(Collectors.toList()));
            for (StoredGraph g : candidates) {
                if (g.name.equals(name)) {
                    return g;
                }
            }
        }
        throw new NoSuchElementException("No graph named " + s.graphName);
    }

    private GraphData view(String sessionId, StoredGraph g) {
        return sessionId == null ? g.latest()
                : pinned.computeIfAbsent(sessionId, k -> new HashMap<>()).computeIfAbsent(g.id, k -> g.latest());
    }
}
