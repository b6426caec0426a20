package oracle.pg.rdbms.sqlpgq;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import oracle.gvt.models.DatabaseGraphInformation;
import oracle.gvt.models.GraphInformation;
import oracle.gvt.models.GraphState;

/**
 * Labels and property names of a SQL property graph, read from the database's dictionary views.
 */
public class SqlGraphInformation {

  // One row per element kind, label and property of the graph (property null for a label without
  // properties).
  private static final String QUERY_GET_LABEL_PROPERTIES = "SELECT e.ELEMENT_KIND, l.LABEL_NAME, p.PROPERTY_NAME"
      + " FROM SYS.ALL_PG_ELEMENTS e"
      + " JOIN SYS.ALL_PG_ELEMENT_LABELS l"
      + " ON l.OWNER = e.OWNER AND l.GRAPH_NAME = e.GRAPH_NAME AND l.ELEMENT_NAME = e.ELEMENT_NAME"
      + " LEFT JOIN SYS.ALL_PG_LABEL_PROPERTIES p"
      + " ON p.OWNER = l.OWNER AND p.GRAPH_NAME = l.GRAPH_NAME AND p.LABEL_NAME = l.LABEL_NAME"
      + " WHERE e.OWNER = ? AND e.GRAPH_NAME = ?";

  /**
   * @param schemaName the owner of the graph, or null for the connection's current schema
   * @throws SQLException if the query fails or the graph has no elements (it does not exist)
   */
  public static GraphInformation getSqlGraphInformation(String schemaName, String graphName, Connection connection)
      throws SQLException {
    String owner = schemaName == null ? connection.getSchema() : schemaName;
    Set<String> vertexLabels = new TreeSet<>();
    Set<String> vertexProperties = new TreeSet<>();
    Set<String> edgeLabels = new TreeSet<>();
    Set<String> edgeProperties = new TreeSet<>();
    try (PreparedStatement ps = connection.prepareStatement(QUERY_GET_LABEL_PROPERTIES)) {
      ps.setString(1, owner);
      ps.setString(2, graphName);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          boolean vertex = "VERTEX".equals(rs.getString(1));
          (vertex ? vertexLabels : edgeLabels).add(rs.getString(2));
          String property = rs.getString(3);
          if (property != null) {
            (vertex ? vertexProperties : edgeProperties).add(property);
          }
        }
      }
    }
    if (vertexLabels.isEmpty() && edgeLabels.isEmpty()) {
      throw new SQLException("Property graph " + owner + "." + graphName + " does not exist");
    }
    DatabaseGraphInformation information = new DatabaseGraphInformation();
    information.setState(GraphState.DATABASE);
    information.setSchema(owner);
    information.setVertexLabels(new ArrayList<>(vertexLabels));
    information.setVertexProperties(new ArrayList<>(vertexProperties));
    information.setEdgeLabels(new ArrayList<>(edgeLabels));
    information.setEdgeProperties(new ArrayList<>(edgeProperties));
    return information;
  }
}
