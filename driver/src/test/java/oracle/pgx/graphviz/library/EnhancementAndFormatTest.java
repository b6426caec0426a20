/*
 * Tests QueryEnhancer against a fake graph g, with no database behind it. DRIVER answers every
 * call with GRAPH, which serves fixed labels and property names. createEnhancer parses a query,
 * and checkIfVisualizable decides between a network and a table. enhance rewrites the query to
 * also fetch ids, labels and properties. format then feeds hand-written rows, laid out like the
 * enhanced query's columns, through the formatter and returns its JSON.
 */
package oracle.pgx.graphviz.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.datastudio.graphviz.gvt.GvtFormatter;
import oracle.pgql.lang.ResultSet;
import oracle.pgx.graphviz.driver.Driver;
import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;
import oracle.pgx.graphviz.library.enhancer.Enhancement;
import oracle.pgx.graphviz.library.enhancer.Enhancer;
import org.junit.jupiter.api.Test;

class EnhancementAndFormatTest {
    /** Graph g: vertex labels Person (name) and City (pop), edge label knows (since). */
    static final Map<String, Set<String>> PROPS = Map.of("Person", Set.of("name"), "City", Set.of("pop"),
            "knows", Set.of("since"));
    /**
     * getVertexLabels and getEdgeLabels return fixed sets; every other method is treated as a
     * property lookup that takes its first argument as a set of labels and returns the union of
     * their property names, so {Person, City} gives {name, pop}.
     */
    static final GraphInformation GRAPH = (GraphInformation) Proxy.newProxyInstance(
            GraphInformation.class.getClassLoader(), new Class<?>[] {GraphInformation.class}, (p, m, a) -> {
                switch (m.getName()) {
                    case "getVertexLabels": return Set.of("Person", "City");
                    case "getEdgeLabels": return Set.of("knows");
                    default: return ((Set<?>) a[0]).stream().flatMap(l -> PROPS.get(l).stream())
                            .collect(Collectors.toSet());
                }
            });
    /**
     * Every call, whatever its method or arguments, returns GRAPH, so each graph lookup the
     * enhancer makes lands on g.
     */
    static final Driver DRIVER = (Driver) Proxy.newProxyInstance(Driver.class.getClassLoader(),
            new Class<?>[] {Driver.class}, (p, m, a) -> GRAPH);

    final QueryEnhancer queryEnhancer = new QueryEnhancer(DRIVER, new GvtFormatter());

    Enhancer enhancer(String query) throws Exception {
        // Schema is null and the graph is "g", which is why enhanced queries end in "ON g".
        return queryEnhancer.createEnhancer(query, null, "g", new HashMap<>());
    }

    /** Formats rows as a driver's query would return them: for the enhanced query when visualizable. */
    Result format(String query, Object[]... rows) throws Exception {
        Enhancer enhancer = enhancer(query);
        // row starts at -1 so the first next() moves to row 0; getObject is 1-based, so column 1
        // reads rows[row][0].
        ResultSet rs = new ResultSet() {
            int row = -1;

            public List<String> getColumnNames() {
                return null;
            }

            public boolean next() {
                return ++row < rows.length;
            }

            public Object getObject(int column) {
                return rows[row][column - 1];
            }
        };
        // Visualizable queries are read through VisualResultSet with the Enhancement, so rows must
        // carry the appended columns; others go through TableOnlyResultSet with only the user's
        // columns. Both get schema "s" and the header as written.
        return queryEnhancer.getFormatter().format(enhancer.checkIfVisualizable().getFirst()
                ? new VisualResultSet(rs, enhancer.enhance(), "s", enhancer.getOriginalHeader(), true, false)
                : new TableOnlyResultSet(rs, "g", "s", enhancer.getOriginalHeader(), false), Map.of());
    }

    @Test
    void visualizableOnlyWhenAVertexOrEdgeIsSelected() throws Exception {
        // Selecting just one edge e is enough, and SELECT * selects the vertex v.
        assertEquals(true, enhancer("SELECT v.name, e FROM MATCH (v)-[e]->(w)").checkIfVisualizable().getFirst());
        assertEquals(true, enhancer("SELECT * FROM MATCH (v)").checkIfVisualizable().getFirst());
        // An id or a property aliased with a vertex's name is still not a vertex.
        assertEquals("The query selects no vertex or edge, so it can only be shown as a table.",
                enhancer("SELECT ID(v), v.name AS v FROM MATCH (v)").checkIfVisualizable().getSecond());
        assertEquals("Only SELECT queries can be visualized.",
                enhancer("DROP PROPERTY GRAPH g").checkIfVisualizable().getSecond());
    }

    @Test
    void originalHeaderIsAsWritten() throws Exception {
        // The header takes an alias where one is given and the expression text otherwise; SELECT *
        // expands to the match variables in order.
        assertEquals(Arrays.asList("n", "ID(v)", "v"), enhancer("SELECT v.name AS n, ID(v), v FROM MATCH (v)")
                .getOriginalHeader());
        assertEquals(Arrays.asList("v", "e", "w"), enhancer("SELECT * FROM MATCH (v)-[e]->(w)").getOriginalHeader());
    }

    @Test
    void enhanceAddsVertexAndReversedEdgeColumns() throws Exception {
        Enhancement enhancement = enhancer("SELECT v.name AS who, v, e FROM MATCH (v:Person)<-[e]-()").enhance();
        // After the three user columns come ID, LABEL and name for v, then ID, LABEL, the source
        // id, the target id and since for e. That makes 11 columns, the width of the rows in the
        // next test. Because the arrow points into v, the source is the anonymous vertex, which is
        // named _anon1.
        assertEquals("SELECT v.name AS who, v, e, ID(v), LABEL(v), v.name, ID(e), LABEL(e), ID(_anon1), ID(v), "
                + "e.since FROM MATCH (v:Person)<-[e]-(_anon1) ON g", enhancement.getQuery().toString());
        // An unlabelled vertex gets the properties of every vertex label, here name then pop.
        assertEquals(List.of("name", "pop"), List.copyOf(enhancer("SELECT v FROM MATCH (v)").enhance()
                .getVertices().get(0).properties.keySet()));
    }

    @Test
    void networkHasEachElementOnceAndTheUsersTable() throws Exception {
        // Each row holds who, v and e, then 1/Person/Ann for v, then edge id, label, source,
        // target and since. The third row repeats the first, yet vertex 1 and edges 10 and 11 each
        // appear once. Vertices 2 and 3 are only edge ends, so they are not added. The null since
        // leaves edge 11 with no properties, and the table keeps all three rows with only the
        // user's columns.
        Result result = format("SELECT v.name AS who, v, e FROM MATCH (v:Person)<-[e]-()",
                new Object[] {"Ann", "V1", "E1", 1, "Person", "Ann", 10L, "knows", 2, 1, 2020},
                new Object[] {"Ann", "V1", "E2", 1, "Person", "Ann", 11L, "knows", 3, 1, null},
                new Object[] {"Ann", "V1", "E1", 1, "Person", "Ann", 10L, "knows", 2, 1, 2020});
        assertEquals(ResultType.NETWORK, result.getType());
        JsonNode json = new ObjectMapper().readTree(result.getJson());
        ((ObjectNode) json).remove("resultSetId");
        assertEquals(new ObjectMapper().readTree(("{'graph':{'vertices':[{'id':'1','labels':['Person'],"
                + "'properties':{'name':'Ann'}}],'edges':[{'id':'10','source':'2','target':'1','labels':['knows'],"
                + "'properties':{'since':2020}},{'id':'11','source':'3','target':'1','labels':['knows'],"
                + "'properties':{}}]},'table':'who\\tv\\te\\nAnn\\tV1\\tE1\\nAnn\\tV1\\tE2\\nAnn\\tV1\\tE1',"
                + "'name':'g','schema':'s'}").replace('\'', '"')), json);
    }

    @Test
    void edgeMatchedInEitherDirectionKeepsItsOwn() throws Exception {
        // For an edge matched without direction the row has one more column, here false, after the
        // two end ids 2 and 1; the asserted edge comes out as 1->2.
        Result result = format("SELECT e FROM MATCH (a)-[e:knows]-(b)",
                new Object[] {"E1", 10L, "knows", 2, 1, false, 2020});
        JsonNode edge = new ObjectMapper().readTree(result.getJson()).at("/graph/edges/0");
        assertEquals("1->2", edge.get("source").asText() + "->" + edge.get("target").asText());
    }

    @Test
    void tableCellsStayOneCellEach() throws Exception {
        // No vertex or edge is selected, so the result is a table: the tab and newline inside the
        // cell become spaces, and the null becomes an empty cell.
        Result result = format("SELECT v.name, ID(v) FROM MATCH (v)", new Object[] {"a\tb\nc", null});
        assertEquals(ResultType.TABLE, result.getType());
        assertEquals("{\"table\":\"v.name\\tID(v)\\na b c\\t\"}", result.getJson());
    }
}
