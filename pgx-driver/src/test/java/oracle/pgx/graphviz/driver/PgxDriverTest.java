/*
 * Starts one server for the class from a script, with TOKEN registered as user tester. Before each
 * test a session is opened through PgxDriver and put into props under PGX_SESSION, so drivers
 * given props work in that session. Maps built from base alone carry no session, so the driver
 * finds or opens one itself. Tests cover visual queries, graph creation and description,
 * expansion, realm clients and parallelism, snapshots, name lookup and sessions given by id.
 */
package oracle.pgx.graphviz.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.gvt.models.ExpandTemplate;
import oracle.gvt.models.GraphState;
import oracle.gvt.models.PgxGraphInformation;
import oracle.gvt.models.ResultBoth;
import oracle.pgx.api.ClientApiProvider;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.admin.Control;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.graphviz.driver.exception.VisualQueryException;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters.Parameter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.pgx.PgxServerStandIn;

/**
 * PgxDriver and PgxVisualQuery against the PGX stand-in, which holds the public graphs of
 * people.pgql and wants a bearer token. Each test runs in a session of its own.
 */
class PgxDriverTest {
    private static final String TOKEN = "token-1";
    private static PgxServerStandIn server;
    private static Map<String, Object> base;
    private PgxSession session;
    private Map<String, Object> props;

    @BeforeAll
    static void start() throws Exception {
        // The script is resolved from the classpath to a file path because scripts takes a path
        // string.
        String script = Paths.get(PgxDriverTest.class.getResource("/people.pgql").toURI()).toString();
        server = PgxServerStandIn.start(0, new PgxServerStandIn.Settings()
            .user(TOKEN, "tester", Set.of(), Set.of()).scripts(script));
        // base is immutable; with copies it into a HashMap before adding a key.
        base = Map.of(PgxDriver.BASE_URL, server.getBaseUrl(), Driver.ACCESS_TOKEN_PROPERTY, TOKEN,
            "remote_future_pending_retry_interval", "5");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void openSession() throws Exception {
        session = new PgxDriver(base).connect(base).createSession("test");
        // props is a mutable copy, so a test can add entries to it, as the parallelism test does.
        props = with(PgxDriver.PGX_SESSION, session);
    }

    @AfterEach
    void closeSession() {
        // Closed here because the test keeps using a session it hands to the driver; the
        // session-by-id test shows it still open after driver calls.
        session.close();
    }

    private static Map<String, Object> with(String key, Object value) {
        Map<String, Object> map = new HashMap<>(base);
        map.put(key, value);
        return map;
    }

    /**
     * Collected into a set so the assertions do not depend on vertex order.
     */
    private static Set<String> vertexIds(ResultBoth result) {
        return result.getGraph().getVertices().stream().map(v -> v.getId()).collect(Collectors.toSet());
    }

    private static Control control() throws Exception {
        Properties config = new Properties();
        config.put("base_url", server.getBaseUrl());
        // Uses TOKEN so the admin reads run as tester and see that user's sessions.
        return new ClientApiProvider().createControl(ClientConfig.parse(config, true), new PgxRealmClient(TOKEN)).get();
    }

    @Test
    void visualizesQueriesAsNetworkOrTable() throws Exception {
        PgxVisualQuery visualQuery = new PgxVisualQuery(props);
        String network = visualQuery.visualizeQuery("SELECT p, k, q FROM MATCH (p)-[k:knows]->(q) ON people",
            Map.of("graphName", "people"));
        // Ann is a vertex property and 2020 an edge's since, so both vertices and edges reach the
        // network output.
        assertTrue(network.startsWith("%network {") && network.contains("Ann") && network.contains("2020"), network);
        String table = visualQuery.queryPgql("SELECT p.name FROM MATCH (p:Person) ON people", Map.of("graphName", "people"));
        assertTrue(table.startsWith("%table {") && table.contains("Bob"), table);
        VisualQueryException missing = assertThrows(VisualQueryException.class,
            () -> visualQuery.queryPgql("SELECT p.name FROM MATCH (p) ON nothing", Map.of("graphName", "nothing")));
        // The missing graph surfaces two causes down as a NoSuchElementException.
        assertInstanceOf(NoSuchElementException.class, missing.getCause().getCause());

        visualQuery.setPgxGraph(session.getGraph(Namespace.PUBLIC, "people"));
        // Placeholder 1 gets "Person" and 2 gets 28 as an Integer, bound in query order to the two
        // question marks below.
        visualQuery.setParameters(List.of(new Parameter<>(1, "Person"), new Parameter<>(2, 28)));
        String bound = visualQuery.visualizeQuery("SELECT p FROM MATCH (p) ON people WHERE LABEL(p) = ? AND p.age < ?");
        assertTrue(bound.startsWith("%network {") && bound.contains("Bob") && !bound.contains("Ann"), bound);
    }

    @Test
    void createsModifiesAndDescribesGraphs() throws Exception {
        PgxDriver driver = new PgxDriver(props);
        assertTrue(driver.create("CREATE PROPERTY GRAPH mine", props).startsWith("Graph successfully created"));
        // An INSERT returns an empty string rather than a message.
        assertEquals("", driver.modify("INSERT INTO mine VERTEX v LABELS (Thing) PROPERTIES (v.size = 3)", "mine", props));
        // The list holds the public graphs people and clock plus this session's private mine;
        // Set.copyOf makes the check ignore order.
        assertEquals(Set.of(new GraphName("people"), new GraphName("clock"), new GraphName("mine")),
            Set.copyOf(driver.getGraphs(props)));
        assertEquals(Set.of("Thing"), driver.getGraph(null, "mine", props).getVertexLabels());

        // The imported PgxGraphInformation is the oracle.gvt.models class, which holds labels and
        // property names as ordered lists plus the graph's state and counts.
        PgxGraphInformation info = (PgxGraphInformation) driver.getGraphInformation("people", null, props);
        assertEquals(GraphState.MEMORY, info.getState());
        assertEquals(List.of("Person", "City"), info.getVertexLabels());
        assertEquals(List.of("knows", "livesIn"), info.getEdgeLabels());
        assertEquals(List.of("name", "age"), info.getVertexProperties());
        assertEquals(List.of("since"), info.getEdgeProperties());
        assertEquals(3, info.getNumVertices());
        assertEquals(2, info.getNumEdges());
    }

    @Test
    void expandsSelectedVertices() throws Exception {
        PgxDriver driver = new PgxDriver(props);
        // One hop from vertex 0 reaches only vertex 1, and the result comes back as graph and
        // table.
        ResultBoth oneHop = driver.expandGraph(null, "people", new String[] {"0"}, 1, null, props);
        assertEquals(ResultBoth.ResultTypeEnum.GRAPH_AND_TABLE, oneHop.getResultType());
        assertEquals(Set.of("0", "1"), vertexIds(oneHop));

        ExpandTemplate template = new ExpandTemplate();
        template.setHops(2);
        template.setEdgeLabels(List.of("livesIn"));
        template.setVertexLabels(List.of("City"));
        // With two hops over livesIn edges to City vertices, starting at vertex 1, the result
        // holds only vertices 1 and 2.
        String json = driver.smartExpandGraph(null, "people", new String[] {"1"}, template, null, props);
        ResultBoth smart = new ObjectMapper().readValue(json, ResultBoth.class);
        assertEquals(ResultBoth.ResultTypeEnum.GRAPH_AND_TABLE, smart.getResultType());
        assertEquals(Set.of("1", "2"), vertexIds(smart));
    }

    /** A realm client of the form the driver loads by name: it has no token until the driver sets one. */
    public static class TokenRealmClient extends PgxRealmClient {
        public TokenRealmClient(Map<?, ?> properties) {
            super(null);
        }
    }

    @Test
    void connectsWithRealmClientAndSetsParallelism() throws Exception {
        // The driver is given only the class name of the realm client, yet it still lists the
        // public graph people.
        Map<String, Object> realm = with(PgxDriver.REALM_CLIENT_CLASS_NAME, TokenRealmClient.class.getName());
        assertTrue(new PgxDriver(realm).getGraphs(realm).contains(new GraphName("people")));
        assertFalse(new PgxDriver(base).getVersion(base).isEmpty());

        // The thread count is one above the processor count and is passed as a string.
        int threads = Runtime.getRuntime().availableProcessors() + 1;
        props.put(Driver.PARALLELISM_PROPERTY, String.valueOf(threads));
        new PgxDriver(props).getGraphs(props);
        int found = 0;
        // The test's session is found among tester's sessions by id; found stays 0 if it is
        // missing, which fails the check.
        for (JsonNode s : control().getUsersSessionsInfo().get().get("tester")) {
            if (s.get("sessionId").asText().equals(session.getSessionContext().getSessionId())) {
                found = s.get("maxNumThreads").asInt();
            }
        }
        assertEquals(threads, found);
    }

    @Test
    void switchesToLatestSnapshotUnlessTurnedOff() throws Exception {
        assertEquals(1, session.getGraph(Namespace.PUBLIC, "clock").getNumVertices());
        // The insert runs in a session of its own, since base carries no session, and makes a
        // newer snapshot of clock with 2 vertices.
        new PgxDriver(base).modify("INSERT INTO clock VERTEX t LABELS (Tick)", "clock", new HashMap<>(base));

        Map<String, Object> off = with(PgxDriver.GET_LATEST_GRAPH_SNAPSHOT, false);
        off.put(PgxDriver.PGX_SESSION, session);
        // With the snapshot flag false, getGraph leaves the test session on its old snapshot;
        // props omits the flag, and there getGraph moves the session to the newest one.
        new PgxDriver(off).getGraph(null, "clock", off);
        assertEquals(1, session.getGraph(Namespace.PUBLIC, "clock").getNumVertices());
        new PgxDriver(props).getGraph(null, "clock", props);
        assertEquals(2, session.getGraph(Namespace.PUBLIC, "clock").getNumVertices());
    }

    @Test
    void looksUpGraphNamesPrivateFirstAndUpperCaseInsensitively() throws Exception {
        PgxDriver driver = new PgxDriver(props);
        driver.create("CREATE PROPERTY GRAPH Mine", props);
        driver.create("CREATE PROPERTY GRAPH people", props);
        // The all-upper-case MINE finds Mine, but the mixed-case mINE finds nothing.
        assertEquals("Mine", driver.getGraph(null, "MINE", props).getGraphName());
        assertThrows(NoSuchElementException.class, () -> driver.getGraph(null, "mINE", props));
        // PEOPLE resolves to the empty private people created above rather than the public one
        // with 3 vertices, so private graphs are looked up first.
        assertEquals(0, ((PgxGraphInformation) driver.getGraphInformation("PEOPLE", null, props)).getNumVertices());
        // another session does not see this session's private graph
        assertThrows(NoSuchElementException.class, () -> driver.getGraph(null, "Mine", new HashMap<>(base)));
    }

    @Test
    void usesSessionsByIdAndClosesOnlyItsOwn() throws Exception {
        // The driver is built without a session; each call's own properties decide which session
        // it uses.
        PgxDriver driver = new PgxDriver(base);
        driver.create("CREATE PROPERTY GRAPH mine", props);
        // The session id alone reaches the test session and its private graph mine.
        Map<String, Object> byId = with(Driver.SESSION_ID_PROPERTY, session.getSessionContext().getSessionId());
        assertTrue(driver.getGraphs(byId).contains(new GraphName("mine")));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> driver.getGraphs(with(Driver.SESSION_ID_PROPERTY, "unknown")));
        assertEquals("Session unknown not found", e.getMessage());

        // This call opens its own session, and afterwards the only session source left on the
        // server is test, so the driver has closed it.
        driver.getGraphs(new HashMap<>(base));
        assertEquals(Set.of("test"), control().getSessionInfos().get().stream().map(s -> s.source)
            .collect(Collectors.toSet()));
        // The session reached by id is still open and keeps its private graph.
        assertTrue(session.getGraphs(Namespace.PRIVATE).contains("mine"));
    }
}
