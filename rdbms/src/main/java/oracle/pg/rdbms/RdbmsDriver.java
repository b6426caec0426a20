/*
 * Base for drivers that reach graphs through a relational database: the connection source travels
 * in each call's properties map as a DataSource under "datasource". Querying is left to
 * subclasses, database version lookup is shared, and smart expand is rejected.
 */
package oracle.pg.rdbms;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Map;

import javax.annotation.Nullable;
import javax.sql.DataSource;
import javax.ws.rs.NotSupportedException;

import oracle.graphviz.pgql.AbstractPgqlDriver;
import oracle.gvt.models.DynamicForms;
import oracle.gvt.models.ExpandTemplate;
import oracle.pgx.graphviz.driver.exception.VisualizationException;

public abstract class RdbmsDriver extends AbstractPgqlDriver {


  public static final String DATASOURCE_ATTRIBUTE = "datasource";
  public static final String MAX_POOL_SIZE_ATTRIBUTE = "graphviz.driver.rdbms.max_pool_size";

  public RdbmsDriver(Map<String, Object> properties) {
    super(properties);
  }

  /**
   * Borrows a connection only to read JDBC metadata; try-with-resources closes it again. The
   * result is major.minor, so major 19 and minor 3 give "19.3".
   */
  public String getVersion(final Map<String, Object> properties) throws SQLException {
    final DataSource ods = (DataSource) properties.get(DATASOURCE_ATTRIBUTE);
    try (Connection conn = ods.getConnection()) {
      DatabaseMetaData metaData = conn.getMetaData();
      return metaData.getDatabaseMajorVersion() + "." + metaData.getDatabaseMinorVersion();
    }
  }

  public String smartExpandGraph(@Nullable String schema,
                                 String graphName,
                                 String[] selectedVertices,
                                 ExpandTemplate expandTemplate,
                                 DynamicForms dynamicFormsParams,
                                 Map<String, Object> properties) throws VisualizationException {
    // Always throws, so no driver built on this class answers smart expand unless it overrides
    // this method.
    throw new NotSupportedException("Smart expand graph action is only supported for PGX Graphs");
  }

}
