/*
 * Connects to a graph server and runs PGQL work for the visualization layer. Every public
 * operation first gets a session from getOrCreateSession, which reuses a caller's session,
 * attaches to one by id, or creates a new one. That session is wrapped in a PgxSessionWrapper and
 * closed by try-with-resources when the operation ends. Graph names are resolved in the private
 * namespace and then the public one. When getLatestSnapshot is set, lookups that find a graph
 * first move the session to a newer snapshot. Queries, create/modify statements, graph listing,
 * metadata and expansion all go through that session, and cursor operations are rejected.
 */
package oracle.pgx.graphviz.driver;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import oracle.graphviz.pgql.AbstractPgqlDriver;
import oracle.gvt.models.DynamicForms;
import oracle.gvt.models.ExpandTemplate;
import oracle.gvt.models.GraphState;
import oracle.gvt.models.ResultBoth;
import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.PgqlResultSet;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.api.ServerInstanceHelper;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.auth.AuthorizationException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.graphviz.driver.exception.CursorException;
import oracle.pgx.graphviz.driver.exception.GetGraphInformationException;
import oracle.pgx.graphviz.driver.exception.VisualizationException;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Pair;
import oracle.pgx.graphviz.library.enhancer.Enhancement;
import oracle.pgx.graphviz.library.enhancer.Enhancer;
import oracle.pgx.realm.client.RealmClient;

public class PgxDriver extends AbstractPgqlDriver implements PgxServerInstanceProvider{


    /**
     * Property key under which PgxVisualQuery.createDriver looks for a ready driver to reuse
     * instead of building a PgxDriver.
     */
    public static final String CUSTOM_DRIVER = "oracle.pgx.graphviz.custom-driver";
    /**
     * Source name passed to createSession whenever getOrCreateSession has to open a fresh session.
     */
    public static final String DEFAULT_SESSION_SOURCE = "oracle.pgx.graphviz.pgxdriver";
    /**
     * Property key naming a RealmClient class; connect loads it by reflection and builds the
     * server instance with it.
     */
    public static final String REALM_CLIENT_CLASS_NAME = "graphviz.driver.realm-client-class-name";

    /**
     * Property key for a PgxSession the caller already holds; such a session is reused and marked
     * keepOpen.
     */
    public static final String PGX_SESSION = "graphviz.driver.pgx-session";

    public static final String BASE_URL = "base_url";

    /**
     * Property key for the getLatestSnapshot flag; when it is absent the flag defaults to true.
     */
    public static final String GET_LATEST_GRAPH_SNAPSHOT = "get_latest_graph_snapshot";

    /**
     * Set once per driver from its own properties.
     */
    private boolean getLatestSnapshot;

    public PgxDriver(Map<String, Object> properties){
        super(properties);
        try {
            // The stored value must be a Boolean object. A String such as "false" fails the cast,
            // and the constructor rethrows that as a RuntimeException naming the key.
            getLatestSnapshot = (boolean) properties.getOrDefault(
                GET_LATEST_GRAPH_SNAPSHOT,
                true
            );
        } catch (ClassCastException e) {
            throw new RuntimeException("Could not parse property " + GET_LATEST_GRAPH_SNAPSHOT);
        }
    }


    @Override
    public ServerInstance connect(Map<String, Object> properties){
        Properties localProperties = new Properties();

        // java.util.Properties is a Hashtable and rejects null values, so entries with null values
        // are dropped before the copy.
        Map<String, Object> filtered = properties.entrySet().stream()
            .filter(e -> e.getValue() != null)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        localProperties.putAll(filtered);
        ClientConfig clientConfig = ClientConfig.parse(localProperties, true);
        // The same token is written into the client config here and, when a realm client is
        // configured, handed to that client as well.
        String accessToken = (String) localProperties.get("graphviz.driver.access-token");
        if (accessToken != null) {
            LOG.debug("Setting token for client");
            clientConfig.getValues().put(ClientConfig.Field.ACCESS_TOKEN, accessToken);
        }
        String realmClientClassName = (String) properties.get(REALM_CLIENT_CLASS_NAME);
        ServerInstance instance;
        if (realmClientClassName != null) {
            try {
                LOG.info("Loading realm client {}", realmClientClassName);
                Class<?> realmClientClass = Class.forName(realmClientClassName);
                // The named class must implement RealmClient and declare a constructor taking a
                // Map. It receives the filtered Properties copy, not the raw map.
                RealmClient realmClient = (RealmClient) realmClientClass.getDeclaredConstructor(Map.class).newInstance(localProperties);
                realmClient.setToken(accessToken);
                instance = ServerInstanceHelper.getInstance(clientConfig, realmClient);
            } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
                     | InvocationTargetException e) {
                // Every reflective failure (missing class, missing constructor, constructor
                // throwing) surfaces as one RuntimeException carrying the cause.
                throw new RuntimeException("could not instantiate realm client", e);
            }
        } else {
            // Without a realm client, the server instance is built from the parsed client config
            // alone.
            instance = ServerInstanceHelper.getInstance(clientConfig);
        }

        return instance;
    }

    /**
     * Does nothing when getLatestSnapshot is false. A graph published with snapshots always gets
     * setSnapshot(graph, -1L). Otherwise the three-argument overload is used only when more than
     * one snapshot is available. For example, with one available snapshot no call is made, and
     * with three, setSnapshot(graph, -1L, true) runs.
     */
    private void setLatestSnapshot (PgxGraph graph, PgxSession session)
        throws InterruptedException, ExecutionException {
        if (getLatestSnapshot) {
            if (graph.isPublishedWithSnapshots()) {
                session.setSnapshot(graph, -1L);
            }
            else if (session.getAvailableSnapshots(graph).size() > 1) {
                session.setSnapshot(graph, -1L, true);
            }
        }
    }

    /**
     * Resolves the session in this order: a PgxSession under PGX_SESSION, then an existing session
     * whose id is under "graphviz.driver.session", then a new session. keepOpen is false only in
     * the last case, the one case where this method created the session. An id that the server
     * cannot find raises IllegalArgumentException with the SESSION_NOT_FOUND message.
     */
    protected PgxSessionWrapper getOrCreateSession(Map<String, Object> properties){

        try{
            final String sessionId;
            if(properties == null){
                sessionId = null;
            } else {
                sessionId = (String) properties.get("graphviz.driver.session");
            }

            boolean keepOpen;
            PgxSession session = (PgxSession) properties.get(PGX_SESSION);
            if(session == null){
                // A new server connection is made on each call that does not supply a session
                // object.
                ServerInstance instance = connect(properties);

                if(sessionId != null){
                    session = instance.getSession(sessionId);
                    if (session == null) {
                        throw new IllegalArgumentException(
                            ErrorMessages.getMessage("SESSION_NOT_FOUND", sessionId)
                        );
                    }
                    keepOpen = true;
                }
                else{
                 session = instance.createSession(DEFAULT_SESSION_SOURCE);
                 keepOpen = false;
                }
            }
            else{
                keepOpen = true;
            }

            // "parallelism" must be a String holding a decimal integer. For example, "8" caps the
            // session's analysis environment at 8 threads, while a non-numeric value throws
            // NumberFormatException.
            String parallelism = (String) properties.get("parallelism");
            if(parallelism != null){
                int threadsPerTask = Integer.parseInt(parallelism);
                session.getExecutionEnvironment().getAnalysisEnvironment().setMaxNumThreads(threadsPerTask);
            }
            return new PgxSessionWrapper(session, keepOpen);

        } catch (ExecutionException | InterruptedException e) {
            // Server-side failures and interruption are rethrown unchecked, so callers of this
            // helper see no checked exceptions.
            throw new RuntimeException(e);
        }
    }


    /**
     * PgxDriver only recognizes graphs that belong to the private or public
     * namespaces. The graph name is searched in each namespace, starting from
     * the private namespace.
     * If the graph name exists in any namespace, the graph will be successfully retrieved.
     * <p> If the graph is not found, or the user does not have rights to access it, a null PgxGraph
     * object is returned. </p>
     */
    private PgxGraph getGraphFromPgqlGraphRef(PgxSession session, String pgqlGraphRef)
        throws ExecutionException, InterruptedException {

        Namespace[] namespaceOrder = new Namespace[]{
            Namespace.PRIVATE,
            Namespace.PUBLIC
        };

        // The case-insensitive fallback is enabled only when the reference is already all upper
        // case. For example, "SOCIAL" can match a stored "Social", but "Social" must match
        // exactly.
        boolean matchCaseInsensitive = pgqlGraphRef.equals(pgqlGraphRef.toUpperCase());
        try {
            for (Namespace namespace : namespaceOrder) {
                List<String> graphNamesInNamespace = session.getGraphs(namespace);
                // An exact name match in a namespace wins over a case-insensitive match there, and
                // a private match returns before the public namespace is searched.
                if (graphNamesInNamespace.contains(pgqlGraphRef)) {
                    return session.getGraph(namespace, pgqlGraphRef);
                }
                else if (matchCaseInsensitive) {
                    /**
                     * If unquoted graph name is provided, pgx makes it case
                     * insensitive. We try to match the closest graph name available.
                     */
                    for (String graphName : graphNamesInNamespace) {
                        // Uppercases each stored name and compares it with the reference. The
                        // first match in the list order returned by getGraphs is the graph
                        // fetched, under its stored spelling.
                        if (graphName.toUpperCase().equals(pgqlGraphRef)) {
                            return session.getGraph(namespace, graphName);
                        }
                    }
                }
            }

            // Reached when neither namespace holds the name under either rule.
            return null;
        }
        catch (ExecutionException e) {
            if (Objects.nonNull(e) && Objects.nonNull(e.getCause())) {
                Exception cause = (Exception) e.getCause();
                // Only a cause whose class is exactly AuthorizationException is turned into null,
                // so a forbidden graph looks the same as a missing one. Any other cause is
                // rethrown.
                if (cause.getClass() == AuthorizationException.class) {
                    return null;
                }
            }
            throw e;
        }
    }

    /**
     * Requires an Enhancer under "enhancer" and a mutable properties map. The original header is
     * stored under "original_header". A visualizable query is replaced by the enhanced one,
     * prefixed with the ALLOW_REFERENCING_ANY_PROPERTY hint, and the enhancement is stored under
     * "enhancement" for getEnhancedResultSet. The graph lookup here only serves snapshot
     * selection, because the query runs on the session rather than on the graph object.
     */
    @Nonnull
    public EnhancedResultSet query(@Nonnull String pgqlQuery, String graphName, @Nullable String schema, Map<String, Object> properties) throws PgqlException {
        PgxGraph graph;
        try (PgxSessionWrapper session = getOrCreateSession(properties)) {
            Enhancer enhancer = (Enhancer) properties.get("enhancer");
            Pair<Boolean, String> canViz = enhancer.checkIfVisualizable();
            List<String> header = enhancer.getOriginalHeader();
            properties.put("original_header", header);
            if (canViz.getFirst()) {
                Enhancement enhancement = enhancer.enhance();
                pgqlQuery = "/*ALLOW_REFERENCING_ANY_PROPERTY*/ " + enhancement.getQuery();
                properties.put("enhancement", enhancement);
            }
            graph = getGraphFromPgqlGraphRef(session.getSession(), graphName);
            // A graph not found here is left to queryPgql, which reports it.
            if (graph != null) {
                setLatestSnapshot(graph, session.getSession());
            }
            PgqlResultSet rs = session.getSession().queryPgql(pgqlQuery);
            // The visualizable flag and the driver capability flags tell the base class how to
            // build the enhanced result set.
            return super.getEnhancedResultSet(rs, schema, graphName, canViz.getFirst(), isDirectedSupported(), supportsMultipleIterations(), properties);
        } catch (ExecutionException | InterruptedException e) {
            throw new PgqlException(e);
        }
    }

    /**
     * Shared by create and modify. The statement runs with executePgql on the session, and server
     * failures are wrapped in PgqlException.
     */
    private void executeCreateOrModify(@Nonnull String query, @Nonnull Map<String, Object> properties) throws PgqlException {
        try (PgxSessionWrapper session = getOrCreateSession(properties)) {
            session.getSession().executePgql(query);
        } catch (ExecutionException | InterruptedException e) {
            throw new PgqlException(e);
        }
    }

    @Nonnull
    @Override
    public String create(@Nonnull String query, @Nonnull Map<String, Object> properties) throws PgqlException, SQLException {
        executeCreateOrModify(query, properties);
        return "Graph successfully created. Note: The graph is created in-memory in Graph Server and is transient. It is accessible only in this session and will be destroyed when this session is closed.";
    }

    @Nonnull
    @Override
    public String modify(@Nonnull String pgqlQuery, String graphName, Map<String , Object> properties) throws PgqlException {
        executeCreateOrModify(pgqlQuery, properties);
        // A successful modify reports nothing back, so an empty string is returned.
        return "";
    }

    @Override
    public Collection<GraphName> getGraphs(Map<String, Object> properties) {
        try (PgxSessionWrapper sessionWrapper = getOrCreateSession(properties)) {
            PgxSession session = sessionWrapper.getSession();
            Set<GraphName> graphNames = new HashSet<>();
            for (Namespace ns : Arrays.asList(Namespace.PUBLIC, Namespace.PRIVATE)) {
                graphNames.addAll(session.getGraphs(ns).stream().map(g -> new GraphName(g)).collect(Collectors.toSet()));
            }
            return graphNames;
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Nonnull
    @Override
    public GraphInformation getGraph(@Nullable String schemaName, @Nonnull String name, Map<String, Object> properties) {
        try (PgxSessionWrapper session = getOrCreateSession(properties)) {
            PgxGraph graph = getGraphFromPgqlGraphRef(session.getSession(), name);

            if (graph == null) {
                throw new NoSuchElementException(
                    String.format(
                        "The graph named %s does not exist or is not accessible for session: %s",
                        name,
                        session
                    )
                );
            }
            setLatestSnapshot(graph, session.getSession());
            return new PgxGraphInformation(graph);
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getVersion(Map<String, Object> properties) throws SQLException {
        // The properties argument is ignored; the release version comes from VersionInfo.
        return VersionInfo.getInstance("sm").getReleaseVersion();
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public ResultBoth expandGraph(@Nullable String schema, String graphName, String[] selectedVertices,
                                     int hops, DynamicForms dynamicFormsParams, Map<String, Object> properties) throws VisualizationException {
        ResultBoth resultBoth = null;
        try (PgxSessionWrapper session = getOrCreateSession(properties)) {
            PgxVisualization visualization;
            try {
                visualization = new PgxVisualization(session.getSession(), properties);

            } catch (Exception e) {
                throw new IllegalStateException("Not able to initialize PgxVisualization", e);
            }
            String result = visualization.expandGraph(graphName, selectedVertices, hops, dynamicFormsParams);
            // When the text contains "%network ", its first nine characters are dropped, leaving
            // the JSON that follows a leading marker.
            if (result.contains("%network ")) {
                result = result.substring("%network ".length(), result.length());
            }
            try {
                resultBoth = mapper.readValue(result, ResultBoth.class);
            } catch (JsonProcessingException e) {
                LOG.info("Error during graphs schema mapping", e);
                // The parse error is only logged, and the caller gets a fixed message without the
                // cause.
                throw new IllegalArgumentException("JSON Schema returned by the database was invalid.");
            }
            // The result type is always set to GRAPH_AND_TABLE, whatever the JSON carried.
            resultBoth.setResultType(ResultBoth.ResultTypeEnum.GRAPH_AND_TABLE);
            return resultBoth;
        }
    }


    @Override
    public String smartExpandGraph(@Nullable String schema, String graphName, String[] selectedVertices,
                                   ExpandTemplate expandTemplate, DynamicForms dynamicFormsParams, Map<String, Object> properties) throws VisualizationException {
        try (PgxSessionWrapper session = getOrCreateSession(properties)) {
            PgxVisualization visualization;
            try {
                visualization = new PgxVisualization(session.getSession(), properties);

            } catch (Exception e) {
                throw new IllegalStateException("Not able to initialize PgxVisualization", e);
            }
            return visualization.smartExpandGraph(graphName, selectedVertices, expandTemplate, dynamicFormsParams);
        }
    }

    @Override
    public CursorWrapper createCursorWrapper(String connectionId, String query, Map<String, Object> properties) throws CursorException {
        // Cursors are never created by this driver, and the async variant below throws the same
        // exception right away instead of returning a failed Future.
        throw new UnsupportedOperationException("This operation is only available for SQL property graphs.");
    }

    @Override
    public Future<CursorWrapper> createCursorWrapperAsync(String connectionId, String query, Map<String, Object> properties) throws CursorException {
        throw new UnsupportedOperationException("This operation is only available for SQL property graphs.");
    }

    @Override
    public oracle.gvt.models.GraphInformation getGraphInformation(String graphName, @Nullable String schemaName, Map<String, Object> properties) throws GetGraphInformationException {
        // Builds the model-level graph information from the driver-side PgxGraphInformation. State
        // is always MEMORY, property lists are reduced to names, and the counts come from the
        // graph. Unlike getGraph, no snapshot is selected first.
        try (PgxSessionWrapper session = getOrCreateSession(properties)) {
            PgxGraph graph = getGraphFromPgqlGraphRef(session.getSession(), graphName);

            if (graph == null) {
                throw new NoSuchElementException(
                    String.format(
                        "The graph named %s does not exist or is not accessible for session: %s",
                        graphName,
                        session
                    )
                );
            }
            oracle.gvt.models.PgxGraphInformation information = new oracle.gvt.models.PgxGraphInformation();
            PgxGraphInformation graphInformation = new PgxGraphInformation(graph);
            information.setState(GraphState.MEMORY);
            information.setEdgeLabels(graphInformation.getEdgeLabels().stream().collect(Collectors.toList()));
            information.setEdgeProperties(graphInformation.getEdgeProperties().stream().map(p -> p.getName()).collect(Collectors.toList()));
            information.setVertexLabels(graphInformation.getVertexLabels().stream().collect(Collectors.toList()));
            information.setVertexProperties(graphInformation.getVertexProperties().stream().map(p -> p.getName()).collect(Collectors.toList()));
            information.setNumEdges(graph.getNumEdges());
            information.setNumVertices(graph.getNumVertices());

            return information;
        } catch (ExecutionException | InterruptedException e) {
          // Server failures are reported as GetGraphInformationException rather than an unchecked
          // wrapper.
          throw new GetGraphInformationException(e);
        }
    }
}
