// Stand-in for the PGQL parser library (see README "Stand-ins"): written from its callers here.
package oracle.pgql.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.pgql.lang.ir.EdgePattern;
import oracle.pgql.lang.ir.GraphQuery;
import org.junit.jupiter.api.Test;

class PgqlParserTest {

    @Test
    void rendersWhatItParses() throws PgqlException {
        String[] statements = {
            "SELECT DISTINCT v.name AS n, ID(e), LABEL(\"W x\") FROM MATCH (v:Person|Org)-[e:knows]->(\"W x\"), "
                + "MATCH (v)<-[]-(:City) ON g WHERE NOT (v.age > 1.5 OR v.name = 'it''s') AND ID(v) IN (?, 2) "
                + "ORDER BY v.name DESC, ID(e) LIMIT 10 OFFSET 2",
            "INSERT INTO g VERTEX v LABELS (Person) PROPERTIES (v.name = ?), EDGE e BETWEEN a AND v LABELS (knows) "
                + "FROM MATCH (a) WHERE ID(a) = 1",
            "UPDATE v SET (v.age = 3, v.ok = TRUE) FROM MATCH (v)-[e]-(w) ON g WHERE w.age <> 2",
            "DELETE e FROM MATCH (v)-[e]->(w) ON g",
            "DROP PROPERTY GRAPH g"};
        for (String text : statements) {
            assertEquals(text, PgqlParser.parse(text).toString());
        }
    }

    @Test
    void readsPatternsAndSelectAll() throws PgqlException {
        GraphQuery query = (GraphQuery) PgqlParser.parse("/*HINT*/ select * from match (a)<-[e]-(b:L)");
        assertEquals("SELECT a, e, b FROM MATCH (a)<-[e]-(b:L)", query.toString());
        EdgePattern edge = (EdgePattern) query.getVariables().get("e");
        assertEquals("b", edge.getSource().name);
        assertEquals(EdgePattern.Direction.INCOMING, edge.direction);
        query.graphName = "G 1";
        assertTrue(query.toString().endsWith("ON \"G 1\""));
    }

    @Test
    void reportsPositionOfSyntaxError() {
        PgqlException e = assertThrows(PgqlException.class, () -> PgqlParser.parse("SELECT v FROM MATCH (v WHERE"));
        assertEquals("Syntax error at position 24 near 'WHERE': expected ')'", e.getMessage());
    }
}
