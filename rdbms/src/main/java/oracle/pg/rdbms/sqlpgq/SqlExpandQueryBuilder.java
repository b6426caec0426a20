package oracle.pg.rdbms.sqlpgq;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Builds the SQL/PGQ query that expands vertices of a SQL property graph.
 */
public class SqlExpandQueryBuilder {

  /**
   * The query returns the selected vertices, and every path of up to {@code hops} edges (in either
   * direction) that starts at one of them, as vertex_id/edge_id columns V0, E1, V1, .., E{hops},
   * V{hops}: one GRAPH_TABLE per path length, joined with UNION ALL, shorter paths padded with nulls.
   *
   * @param statement a statement of the connection, used to quote names and vertex ids
   * @param schema the owner of the graph, or null
   * @param selectedVertices the vertex ids (vertex_id json) to expand
   */
  public static String generateExpandQuery(Statement statement, String schema, String graphName,
                                           String[] selectedVertices, int hops) throws SQLException {
    String graph = (schema == null ? "" : statement.enquoteIdentifier(schema, true) + ".")
        + statement.enquoteIdentifier(graphName, true);
    StringBuilder selected = new StringBuilder();
    for (String vertex : selectedVertices) {
      selected.append(selected.length() == 0 ? "" : " OR ")
          .append("JSON_EQUAL(VERTEX_ID(a0), JSON(").append(statement.enquoteLiteral(vertex)).append("))");
    }
    if (selected.length() == 0) {
      selected.append("1 = 0");
    }
    StringBuilder query = new StringBuilder();
    for (int length = 0; length <= hops; length++) {
      StringBuilder select = new StringBuilder("V0");
      StringBuilder match = new StringBuilder("(a0)");
      StringBuilder columns = new StringBuilder("VERTEX_ID(a0) AS V0");
      for (int i = 1; i <= hops; i++) {
        if (i <= length) {
          select.append(", E").append(i).append(", V").append(i);
          match.append(" -[b").append(i).append("]- (a").append(i).append(')');
          columns.append(", EDGE_ID(b").append(i).append(") AS E").append(i)
              .append(", VERTEX_ID(a").append(i).append(") AS V").append(i);
        } else {
          select.append(", NULL AS E").append(i).append(", NULL AS V").append(i);
        }
      }
      query.append(length == 0 ? "" : " UNION ALL ")
          .append("SELECT ").append(select).append(" FROM GRAPH_TABLE (").append(graph)
          .append(" MATCH ").append(match).append(" WHERE ").append(selected)
          .append(" COLUMNS (").append(columns).append("))");
    }
    return query.toString();
  }
}
