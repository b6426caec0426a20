package oracle.pg.rdbms.pgql;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.graphviz.driver.Driver;
import oracle.pgx.graphviz.driver.VisualQuery;
import oracle.pgx.graphviz.driver.exception.VisualQueryException;
import oracle.pgx.graphviz.library.QueryEnhancer;

public class PgqlVisualQuery extends VisualQuery {

  /**
   * Field initializers run after the superclass constructor returns. This value therefore replaces
   * any enhancer that initDriver set during that constructor, and it is built from driver and
   * gvtFormatter as they stand at that point.
   */
  private QueryEnhancer queryEnhancer =
  new QueryEnhancer(driver, gvtFormatter);

  /**
   * Instantiates a pgql graphviz query. Initializes the graphviz driver with default properties.
   *
   * @throws PgqlException if driver initialization fails
   * @throws VisualQueryException if driver initialization fails
   */
  public PgqlVisualQuery() throws PgqlException, VisualQueryException {
    super();
  }

  /**
   * Instantiates a pgql graphviz query with the given properties.
   *
   * @throws PgqlException if driver initialization fails
   * @throws VisualQueryException if driver initialization fails
   */
  public PgqlVisualQuery(Map<String, Object> properties) throws PgqlException, VisualQueryException {
    super(properties);
  }

  protected Driver createDriver(final Map<String, Object> driverProperties) throws SQLException, PgqlException {
    // Also assigns the inherited driver field, not just the return value.
    return driver = new PgqlDriver(driverProperties);
  }

  @Override
  public void initDriver(final Map<String, Object> driverProperties) throws SQLException, PgqlException {
    super.initDriver(driverProperties);
    // Rebuilt after super.initDriver so that the enhancer uses the new driver.
    queryEnhancer = new QueryEnhancer(driver, gvtFormatter);
  }

  public String visualizeQuery(String query, Map<String, Object> queryProperties) throws VisualQueryException {
    // Query properties override driver properties that share a key, and driverProperties itself is
    // left unchanged. "query_enhancer" always ends up as this instance's enhancer.
    Map<String, Object> combinedProperties = new HashMap<>(driverProperties);
    combinedProperties.putAll(queryProperties);
    // add my Enhancer
    combinedProperties.put("query_enhancer", queryEnhancer);
    return executeAndVisualizeQuery(query, combinedProperties);
  }
}
