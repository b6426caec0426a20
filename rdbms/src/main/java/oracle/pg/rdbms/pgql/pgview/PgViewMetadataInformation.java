package oracle.pg.rdbms.pgql.pgview;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgx.graphviz.driver.GraphName;

/**
 * The PG-view graphs of a database. Graph G is the two tables G_VT$ (VID, VL, K, V, VN) and G_GE$
 * (EID, SVID, DVID, EL, K, V, VN) of one schema: one row per vertex (edge) and property, K null for
 * an element without properties, V the value's text and VN its number when the value is numeric.
 */
public class PgViewMetadataInformation {

  public static final String VERTEX_TABLE_SUFFIX = "_VT$";
  public static final String EDGE_TABLE_SUFFIX = "_GE$";

  /**
   * @return every graph whose vertex and edge tables both exist, with its schema, sorted by name
   */
  public static Collection<GraphName> getPgViewNames(Connection connection) throws SQLException {
    Set<GraphName> vertexTables = new HashSet<>();
    Set<GraphName> edgeTables = new HashSet<>();
    try (ResultSet rs = connection.getMetaData().getTables(null, null, "%$", null)) {
      while (rs.next()) {
        String schema = rs.getString("TABLE_SCHEM");
        String table = rs.getString("TABLE_NAME");
        String graph = table.substring(0, Math.max(0, table.length() - VERTEX_TABLE_SUFFIX.length()));
        if (table.endsWith(VERTEX_TABLE_SUFFIX)) {
          vertexTables.add(new GraphName(schema, graph));
        } else if (table.endsWith(EDGE_TABLE_SUFFIX)) {
          edgeTables.add(new GraphName(schema, graph));
        }
      }
    }
    vertexTables.retainAll(edgeTables);
    return vertexTables.stream().sorted(Comparator.comparing(GraphName::toString)).collect(Collectors.toList());
  }

  /**
   * The quoted name of a graph's vertex or edge table. Graph names are not case-sensitive: the
   * tables have upper-case names.
   *
   * @param schema the schema of the graph, or null for the connection's current schema
   */
  public static String getTableName(Statement statement, String schema, String graphName, boolean vertices)
      throws SQLException {
    String table = statement.enquoteIdentifier(graphName.toUpperCase(Locale.ROOT)
        + (vertices ? VERTEX_TABLE_SUFFIX : EDGE_TABLE_SUFFIX), true);
    return schema == null ? table : statement.enquoteIdentifier(schema, true) + "." + table;
  }

}
