package oracle.pg.rdbms.pgql;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Builds the PGQL query that expands vertices of a PG-view graph.
 */
public class PgqlExpandQueryBuilder {

  /**
   * The query matches every walk of exactly {@code hops} edges, in either direction, that starts
   * at a selected vertex. Edges may be walked more than once, so every vertex within {@code hops}
   * of a selected vertex that has an edge is reached, with the edges leading to it; a selected
   * vertex with no edge is not in the result.
   *
   * @param statement a statement of the connection, used to quote the graph name and the ids
   * @param schema the schema of the graph; PGQL here names a graph without its schema, so it is
   *     resolved in the connection's current schema
   * @param selectedVertices the vertex ids
   */
  public static String generateExpandQuery(Statement statement, String schema, String graphName,
                                           String[] selectedVertices, int hops) throws SQLException {
    StringBuilder select = new StringBuilder("SELECT a0");
    StringBuilder match = new StringBuilder("(a0)");
    for (int i = 1; i <= hops; i++) {
      select.append(", e").append(i).append(", a").append(i);
      match.append("-[e").append(i).append("]-(a").append(i).append(')');
    }
    StringBuilder ids = new StringBuilder();
    for (String vertex : selectedVertices) {
      ids.append(ids.length() == 0 ? "" : ", ").append(statement.enquoteLiteral(vertex));
    }
    return select + " FROM MATCH " + match + " ON " + statement.enquoteIdentifier(graphName, true)
        + " WHERE ID(a0) IN (" + ids + ")";
  }
}
