/*
 * Runs the relational PGQL and SQL/PGQ drivers end to end against a separate in-memory H2 database
 * for each test. Before each test, createGraph puts the data source into the shared props map
 * under RdbmsDriver.DATASOURCE_ATTRIBUTE, builds a PgqlDriver and a PgqlVisualQuery over those
 * props, and fills graph G through the visual query path. Checks then go one of two ways. The
 * first is visualize, which returns strings prefixed with "%network", "%table" or "%text". The
 * second is rows, which runs PGQL on its own JDBC connection and collects plain column values. The
 * SQL/PGQ tests create imitation dictionary tables in H2's SYS schema and check which calls fail
 * without an Oracle database.
 */
package oracle.pg.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.ws.rs.NotSupportedException;

import oracle.datastudio.graphviz.gvt.json.ResultGraph;
import oracle.gvt.models.GraphInformation;
import oracle.gvt.models.GraphState;
import oracle.gvt.models.ResultBoth;
import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlDriver;
import oracle.pg.rdbms.pgql.PgqlResultSet;
import oracle.pg.rdbms.pgql.PgqlStatement;
import oracle.pg.rdbms.pgql.PgqlVisualQuery;
import oracle.pg.rdbms.sqlpgq.SqlPgqDriver;
import oracle.pg.rdbms.sqlpgq.exception.SqlPgqVisualizationException;
import oracle.pgx.graphviz.driver.GraphName;
import oracle.pgx.graphviz.driver.exception.CursorException;
import oracle.pgx.graphviz.driver.exception.GetGraphInformationException;
import oracle.pgx.graphviz.driver.exception.GetGraphSchemaException;
import oracle.pgx.graphviz.driver.exception.VisualQueryException;
import oracle.pgx.graphviz.driver.exception.VisualizationException;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The relational drivers on an in-memory H2 database holding PG-view graph G:
 * Ann(1) -knows-> O'Brien(2), Ann -livesIn-> Rome(3), Rome -road-> City 4.
 */
class RdbmsDriversTest {

  /**
   * Parses the JSON that follows the "%network " prefix of a visualized query.
   */
  private final ObjectMapper mapper = new ObjectMapper();
  /**
   * Both drivers are built over this map and it is passed to every call. JUnit makes a new test
   * instance for each test method, so no entries carry over between tests.
   */
  private final Map<String, Object> props = new HashMap<>();
  private JdbcDataSource dataSource;
  private PgqlDriver driver;
  private PgqlVisualQuery visualQuery;

  @BeforeEach
  void createGraph() throws Exception {
    dataSource = new JdbcDataSource();
    // The random UUID gives each test its own database. DB_CLOSE_DELAY=-1 keeps the in-memory data
    // alive between connections, so the graph written here can still be read by the separate
    // connection that rows opens.
    dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    props.put(RdbmsDriver.DATASOURCE_ATTRIBUTE, dataSource);
    driver = new PgqlDriver(props);
    visualQuery = new PgqlVisualQuery(props);
    // The graph must exist before the INSERT below can target it.
    assertEquals("%text Graph successfully created", visualize("CREATE PROPERTY GRAPH g"));
    // Seven rows are four vertices plus three edges. Later assertions show that the vertices get
    // ids 1 to 4 and the edges get ids 1 to 3, in the order they are written.
    assertEquals("%text Success: 7 row(s) affected", visualize("INSERT INTO g"
        + " VERTEX a LABELS (Person) PROPERTIES (a.name = 'Ann', a.age = 30),"
        + " VERTEX b LABELS (Person) PROPERTIES (b.name = 'O''Brien', b.age = 4),"
        + " VERTEX c LABELS (City) PROPERTIES (c.name = 'Rome'), VERTEX d LABELS (City),"
        + " EDGE e BETWEEN a AND b LABELS (knows) PROPERTIES (e.since = 2020),"
        + " EDGE f BETWEEN a AND c LABELS (livesIn), EDGE h BETWEEN c AND d LABELS (road)"));
  }

  private String visualize(String query) throws VisualQueryException {
    // Every visual query passes "G" as its graph name, even though the PGQL text writes the graph
    // as g.
    return visualQuery.visualizeQuery(query, Map.of("graphName", "G"));
  }

  private List<List<Object>> rows(String query) throws Exception {
    List<List<Object>> rows = new ArrayList<>();
    // Try-with-resources closes the result set, then the statement, then the connection, even when
    // an assertion or a read fails.
    try (Connection conn = dataSource.getConnection();
         PgqlStatement statement = PgqlConnection.getConnection(conn).createStatement();
         PgqlResultSet rs = statement.executeQuery(query, 0, 0, 2, -1, "")) {
      while (rs.next()) {
        List<Object> row = new ArrayList<>();
        // Columns are 1-based, and the count is read again for every column.
        for (int i = 1; i <= rs.getColumnNames().size(); i++) {
          // Values stay as JDBC returns them. Later assertions show that integers come back as
          // Long, for example 31L.
          row.add(rs.getObject(i));
        }
        rows.add(row);
      }
    }
    return rows;
  }

  private static Set<String> ids(List<? extends ResultGraph.Element> elements) {
    // Collecting into a set means the comparison ignores the order of elements in the result
    // graph.
    return elements.stream().map(ResultGraph.Element::getId).collect(Collectors.toSet());
  }

  @Test
  void visualizesQueriesAsNetworkOrTable() throws Exception {
    String network = visualize("SELECT x, e, y FROM MATCH (x)-[e:knows]->(y) ON g");
    assertTrue(network.startsWith("%network "));
    JsonNode json = mapper.readTree(network.substring("%network ".length()));
    // The table is a tab-separated header followed by one row. Edge 1 (knows) runs from Ann (1) to
    // O'Brien (2).
    assertEquals("x\te\ty\n1\t1\t2", json.get("table").asText());
    // O'Brien is the second vertex in the JSON, and the doubled quote in the INSERT comes back as
    // a single apostrophe.
    assertEquals("O'Brien", json.at("/graph/vertices/1/properties/name").asText());
    assertEquals(4, json.at("/graph/vertices/1/properties/age").asInt());
    JsonNode edge = json.at("/graph/edges/0");
    assertEquals("1 2 knows 2020", edge.get("source").asText() + " " + edge.get("target").asText() + " "
        + edge.at("/labels/0").asText() + " " + edge.at("/properties/since").asInt());

    // With no vertex or edge columns, the result is a %table whose JSON holds only the
    // newline-separated table. ORDER BY puts Ann before O'Brien.
    assertEquals("%table {\"table\":\"x.name\\nAnn\\nO'Brien\"}",
        visualize("SELECT x.name FROM MATCH (x:Person) ON g ORDER BY x.name"));
  }

  @Test
  void modifiesCreatesAndDropsGraphs() throws Exception {
    // Both Person vertices match, so two rows are updated.
    assertEquals("%text Success: 2 row(s) affected", visualize("UPDATE x SET (x.age = 31) FROM MATCH (x:Person) ON g"));
    assertEquals(List.of(List.of(31L), List.of(31L)), rows("SELECT x.age FROM MATCH (x:Person) ON g"));
    // One new knows edge from O'Brien (2) to Ann (1) is inserted, joining the two single-vertex
    // MATCH clauses on the names.
    assertEquals("%text Success: 1 row(s) affected", visualize("INSERT EDGE k BETWEEN x AND y LABELS (knows)"
        + " FROM MATCH (x), MATCH (y) ON g WHERE x.name = 'O''Brien' AND y.name = 'Ann'"));
    // Filtering on ID(x) = 2 keeps only the new edge, which shows that it was stored as 2->1 and
    // not reversed.
    assertEquals(List.of(List.of(2L, 1L)), rows("SELECT ID(x), ID(y) FROM MATCH (x)-[:knows]->(y) ON g WHERE ID(x) = 2"));
    // a deleted vertex takes its edges along
    assertEquals("%text Success: 2 row(s) affected",
        visualize("DELETE x, e FROM MATCH (x:City)<-[e]-() ON g WHERE x.name = 'Rome'"));
    // Rome's outgoing road edge is gone too, although the count above covered only Rome and
    // livesIn. What remains is the original knows edge plus the one inserted above.
    assertEquals(List.of(List.of("knows"), List.of("knows")), rows("SELECT LABEL(e) FROM MATCH ()-[e]->() ON g"));

    // Called directly, create returns the plain message without the "%text " prefix that visualize
    // adds.
    assertEquals("Graph successfully created", driver.create("CREATE PROPERTY GRAPH h", props));
    // Graphs are listed under the PUBLIC schema, and the list is asserted in this order.
    assertEquals(List.of(new GraphName("PUBLIC", "G"), new GraphName("PUBLIC", "H")), driver.getGraphs(props));
    assertEquals("%text Graph successfully dropped", visualize("DROP PROPERTY GRAPH g"));
    assertEquals(List.of(new GraphName("PUBLIC", "H")), driver.getGraphs(props));
  }

  @Test
  void describesGraphsAndDatabase() throws Exception {
    assertEquals(List.of(new GraphName("PUBLIC", "G")), driver.getGraphs(props));
    // The schema is null and the name is lower case, yet graph G is still found.
    oracle.pgx.graphviz.driver.GraphInformation graph = driver.getGraph(null, "g", props);
    assertEquals(Set.of("Person", "City"), graph.getVertexLabels());
    // Only Rome carries a property; City 4 has none, so name is the only City property.
    assertEquals(Set.of("name"), graph.getVertexProperties(Set.of("City")));
    assertEquals(Set.of("knows", "livesIn", "road"), graph.getEdgeLabels());
    // Passing every edge label gathers edge properties across all of them, and only knows has one
    // (since).
    assertEquals(Set.of("since"), graph.getEdgeProperties(graph.getEdgeLabels()));

    // The argument order is graph name, then schema, which is the reverse of getGraph above.
    GraphInformation information = driver.getGraphInformation("g", null, props);
    assertEquals(GraphState.DATABASE, information.getState());
    // Labels and properties come back as lists, here in alphabetical order.
    assertEquals(List.of("City", "Person"), information.getVertexLabels());
    assertEquals(List.of("age", "name"), information.getVertexProperties());
    assertEquals(List.of("since"), information.getEdgeProperties());

    // The version must look like "digits.digits". The second argument prints the actual version if
    // the check fails.
    assertTrue(driver.getVersion(props).matches("\\d+\\.\\d+"), driver.getVersion(props));
  }

  @Test
  void expandsWithinHops() throws Exception {
    // Expanding from O'Brien (2) for up to 2 hops: hop 1 reaches Ann (1) over knows against its
    // direction, and hop 2 reaches Rome (3) over livesIn. City 4 would need a third hop, so it and
    // the road edge are left out.
    ResultBoth result = driver.expandGraph(null, "g", new String[] {"2"}, 2, null, props);
    assertEquals(ResultBoth.ResultTypeEnum.GRAPH_AND_TABLE, result.getResultType());
    assertEquals(Set.of("1", "2", "3"), ids(result.getGraph().getVertices()));
    assertEquals(Set.of("1", "2"), ids(result.getGraph().getEdges()));
    // the walk takes edges either way; each keeps its own direction
    assertEquals(Set.of("1->2", "1->3"), result.getGraph().getEdges().stream()
        .map(e -> e.getSource() + "->" + e.getTarget()).collect(Collectors.toSet()));
  }

  @Test
  void smartExpandIsNotSupported() {
    // Smart expansion is refused with the JAX-RS NotSupportedException before any query is run.
    assertThrows(NotSupportedException.class,
        () -> driver.smartExpandGraph(null, "G", new String[] {"1"}, null, null, props));
  }

  @Test
  void translatesLabelsDirectionAndWhere() throws Exception {
    // The label alternation Person|City covers all four vertices.
    assertEquals(List.of(List.of(1L), List.of(2L), List.of(3L), List.of(4L)),
        rows("SELECT ID(x) FROM MATCH (x:Person|City) ON g ORDER BY ID(x)"));
    // With an incoming edge, x is the target O'Brien and y is the source Ann.
    assertEquals(List.of(List.of("O'Brien", "Ann")), rows("SELECT x.name, y.name FROM MATCH (x)<-[:knows]-(y) ON g"));
    // An undirected pattern matches the one knows edge in both orientations, which gives one row
    // per orientation.
    assertEquals(List.of(List.of("Ann", "O'Brien"), List.of("O'Brien", "Ann")),
        rows("SELECT x.name, y.name FROM MATCH (x)-[:knows]-(y) ON g ORDER BY x.name"));
    // numbers compare as numbers (30 > 5 although '30' < '5'), texts as texts; values are bound
    assertEquals(List.of(List.of("Ann")), rows("SELECT x.name FROM MATCH (x) ON g WHERE x.age > 5"));
    // AND binds tighter than OR, so O'Brien matches through the first operand alone. Any other
    // vertex would need age > 100, which none has, so the only row is O'Brien's age 4.
    assertEquals(List.of(List.of(4L)), rows("SELECT x.age FROM MATCH (x) ON g WHERE x.name = 'O''Brien'"
        + " OR NOT x.name IN ('Ann', 'Rome') AND x.age > 100"));
  }

  @Test
  void failsOnUnknownGraphAndNonNetworkExpand() throws Exception {
    // An unknown graph surfaces from the visual query as VisualQueryException.
    assertThrows(VisualQueryException.class, () -> visualize("SELECT x FROM MATCH (x) ON nothing"));
    assertThrows(GetGraphInformationException.class, () -> driver.getGraphInformation("nothing", null, props));
    // This subclass makes execute always return a TABLE result, so that expandGraph reaches its
    // check on the result type.
    PgqlDriver tableDriver = new PgqlDriver(props) {
      @Override
      public Optional<Result> execute(String query, String schema, String graphUri, Map<String, Object> properties) {
        return Optional.of(new Result(ResultType.TABLE, "{\"table\":\"\"}"));
      }
    };
    VisualizationException e = assertThrows(VisualizationException.class,
        () -> tableDriver.expandGraph(null, "G", new String[] {"1"}, 1, null, props));
    // The exact message is asserted.
    assertEquals("ResultType is not NETWORK.", e.getMessage());
  }

  @Test
  void sqlPgqDriverReadsDictionaryViews() throws Exception {
    try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
      // These H2 tables imitate Oracle's property graph dictionary views.
      st.execute("CREATE SCHEMA SYS");
      st.execute("CREATE TABLE SYS.ALL_PROPERTY_GRAPHS (OWNER VARCHAR(128), GRAPH_NAME VARCHAR(128))");
      st.execute("CREATE TABLE SYS.ALL_PG_ELEMENTS (OWNER VARCHAR(128), GRAPH_NAME VARCHAR(128),"
          + " ELEMENT_NAME VARCHAR(128), ELEMENT_KIND VARCHAR(10))");
      st.execute("CREATE TABLE SYS.ALL_PG_ELEMENT_LABELS (OWNER VARCHAR(128), GRAPH_NAME VARCHAR(128),"
          + " ELEMENT_NAME VARCHAR(128), LABEL_NAME VARCHAR(128))");
      st.execute("CREATE TABLE SYS.ALL_PG_LABEL_PROPERTIES (OWNER VARCHAR(128), GRAPH_NAME VARCHAR(128),"
          + " LABEL_NAME VARCHAR(128), PROPERTY_NAME VARCHAR(128))");
      // The duplicate HR/BANK row and the graph X with a NULL owner are there on purpose.
      // getGraphs yields exactly one HR.BANK, so the duplicate collapses and X is not listed.
      st.execute("INSERT INTO SYS.ALL_PROPERTY_GRAPHS VALUES ('HR', 'BANK'), ('HR', 'BANK'), (NULL, 'X')");
      st.execute("INSERT INTO SYS.ALL_PG_ELEMENTS VALUES ('HR', 'BANK', 'ACCOUNTS', 'VERTEX'),"
          + " ('HR', 'BANK', 'TRANSFERS', 'EDGE')");
      st.execute("INSERT INTO SYS.ALL_PG_ELEMENT_LABELS VALUES ('HR', 'BANK', 'ACCOUNTS', 'ACCOUNT'),"
          + " ('HR', 'BANK', 'TRANSFERS', 'TRANSFER')");
      st.execute("INSERT INTO SYS.ALL_PG_LABEL_PROPERTIES VALUES ('HR', 'BANK', 'ACCOUNT', 'ID'),"
          + " ('HR', 'BANK', 'ACCOUNT', 'NAME'), ('HR', 'BANK', 'TRANSFER', 'AMOUNT')");
    }
    SqlPgqDriver sqlDriver = new SqlPgqDriver(props);
    assertEquals(Set.of(new GraphName("HR", "BANK")), sqlDriver.getGraphs(props));
    // The arguments are the graph name first, then the owner.
    GraphInformation information = sqlDriver.getGraphInformation("BANK", "HR", props);
    assertEquals(List.of("ACCOUNT"), information.getVertexLabels());
    // Properties are found through labels: element ACCOUNTS carries label ACCOUNT, which has ID
    // and NAME.
    assertEquals(List.of("ID", "NAME"), information.getVertexProperties());
    assertEquals(List.of("TRANSFER"), information.getEdgeLabels());
    assertEquals(List.of("AMOUNT"), information.getEdgeProperties());
    // A graph that is absent from the dictionary tables gives GetGraphInformationException.
    assertThrows(GetGraphInformationException.class, () -> sqlDriver.getGraphInformation("NONE", "HR", props));
  }

  @Test
  void sqlPgqDriverNeedsOracleDatabaseForCursorsAndGraphTables() throws Exception {
    SqlPgqDriver sqlDriver = new SqlPgqDriver(props);
    // the table is read, then opening the DBMS_SQL cursor (PL/SQL) fails
    assertThrows(SqlPgqVisualizationException.class, () -> sqlDriver.execute("SELECT 1 AS X", null, "G", props));
    // The synchronous cursor call fails with CursorException.
    assertThrows(CursorException.class, () -> sqlDriver.createCursorWrapper("c1", "SELECT 1 AS X", props));
    // The asynchronous variant reports the failure through its future, which get wraps in
    // ExecutionException.
    assertThrows(ExecutionException.class, () -> sqlDriver.createCursorWrapperAsync("c1", "SELECT 1 AS X", props).get());
    // Reading the graph schema fails as well, wrapped in GetGraphSchemaException.
    assertThrows(GetGraphSchemaException.class, () -> sqlDriver.getGraphSchema("HR", "BANK", props));
    // Expanding a SQL/PGQ graph fails with SqlPgqVisualizationException.
    assertThrows(SqlPgqVisualizationException.class,
        () -> sqlDriver.expandGraph("HR", "BANK", new String[] {"{}"}, 1, null, props));
  }
}
