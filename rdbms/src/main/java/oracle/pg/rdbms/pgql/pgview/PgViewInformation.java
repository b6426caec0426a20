package oracle.pg.rdbms.pgql.pgview;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.driver.Property;

/**
 * Labels and property names of a PG-view graph, read from its tables when constructed.
 */
public class PgViewInformation implements GraphInformation {

  private final String schemaName;
  private final String graphName;
  // property names by label
  private final Map<String, Set<String>> vertexLabels;
  private final Map<String, Set<String>> edgeLabels;

  /**
   * @param schemaName the schema of the graph, or null for the connection's current schema
   * @throws PgqlException if the graph's tables cannot be read (there is no such graph)
   */
  public PgViewInformation(String schemaName, String graphName, Connection connection) throws PgqlException {
    this.schemaName = schemaName;
    this.graphName = graphName;
    try (Statement statement = connection.createStatement()) {
      vertexLabels = readLabels(statement, "VL", PgViewMetadataInformation.getTableName(statement, schemaName, graphName, true));
      edgeLabels = readLabels(statement, "EL", PgViewMetadataInformation.getTableName(statement, schemaName, graphName, false));
    } catch (SQLException e) {
      throw new PgqlException("Cannot read graph " + graphName + ": " + e.getMessage(), e);
    }
  }

  private static Map<String, Set<String>> readLabels(Statement statement, String labelColumn, String table)
      throws SQLException {
    Map<String, Set<String>> labels = new TreeMap<>();
    try (ResultSet rs = statement.executeQuery("SELECT DISTINCT " + labelColumn + ", K FROM " + table)) {
      // elements without a label are left out
      while (rs.next()) {
        if (rs.getString(1) != null) {
          Set<String> properties = labels.computeIfAbsent(rs.getString(1), l -> new TreeSet<>());
          if (rs.getString(2) != null) {
            properties.add(rs.getString(2));
          }
        }
      }
    }
    return labels;
  }

  private static Set<String> properties(Map<String, Set<String>> labels, Set<String> selected) {
    return labels.entrySet().stream()
        .filter(e -> selected == null || selected.isEmpty() || selected.contains(e.getKey()))
        .flatMap(e -> e.getValue().stream())
        .collect(Collectors.toCollection(TreeSet::new));
  }

  @Override
  public String getSchema() {
    return schemaName;
  }

  @Override
  public String getGraphName() {
    return graphName;
  }

  @Override
  public boolean hasVertexLabels() {
    return !vertexLabels.isEmpty();
  }

  @Override
  public boolean hasEdgeLabels() {
    return !edgeLabels.isEmpty();
  }

  @Override
  public Set<Property> getVertexProperties() {
    return getVertexProperties(null).stream().map(Property::new).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override
  public Set<Property> getEdgeProperties() {
    return getEdgeProperties(null).stream().map(Property::new).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override
  public Set<String> getEdgeLabels() {
    return edgeLabels.keySet();
  }

  @Override
  public Set<String> getVertexLabels() {
    return vertexLabels.keySet();
  }

  /**
   * @param labels the labels, or null or empty for all
   */
  @Override
  public Set<String> getVertexProperties(Set<String> labels) {
    return properties(vertexLabels, labels);
  }

  /**
   * @param labels the labels, or null or empty for all
   */
  @Override
  public Set<String> getEdgeProperties(Set<String> labels) {
    return properties(edgeLabels, labels);
  }
}
