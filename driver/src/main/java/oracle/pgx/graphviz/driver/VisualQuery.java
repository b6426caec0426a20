/*
 * Wraps a Driver, created by the subclass through createDriver, to run a query and return its
 * result as one visualization string. Properties given at construction form the base for every
 * query, per-query properties are layered on top, and the "schema" and "graphName" entries select
 * the graph passed to Driver.execute. The result is rendered as '%' plus the lowercased result
 * type, a space and the JSON, or as a fixed message when nothing comes back.
 */
package oracle.pgx.graphviz.driver;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import oracle.datastudio.graphviz.gvt.GvtFormatter;
import oracle.pgql.lang.PgqlException;
import oracle.pgx.graphviz.driver.exception.VisualQueryException;
import oracle.pgx.graphviz.formatter.Result;

/**
 * If you want to visualize a query, you can directly get its visualization string.
 *
 * In most of the cases, it might be the easiest solution.
 */
public abstract class VisualQuery {
    /**
     * Base properties merged under every query's own; replaced together with the driver by
     * initDriver.
     */
    protected Map<String, Object> driverProperties;
    protected Driver driver;
    protected final GvtFormatter gvtFormatter = new GvtFormatter();

    public VisualQuery() throws VisualQueryException {
        this(Collections.emptyMap());
    }

    public VisualQuery(Map<String, Object> properties) throws VisualQueryException {
        driverProperties = properties;

        try {
            driver = createDriver(properties);
        } catch (SQLException | PgqlException e) {
            // Driver creation failures surface as VisualQueryException, keeping the original as
            // the cause.
            throw new VisualQueryException(
                    String.format("Failed to construct VisualQuery Object: %s", e.getMessage()), e);
        }
    }

    public String visualizeQuery(String query) throws VisualQueryException {
        return visualizeQuery(query, Collections.emptyMap());
    }

    /**
     * The query properties will override  the construction properties.
     *
     * @param query           The query string
     * @param queryProperties the properties for the query
     * @return The visualization string
     */
    public String visualizeQuery(String query, Map<String, Object> queryProperties) throws VisualQueryException {
        // Copies first so putAll never writes into the stored map, which for the no-arg
        // constructor is the immutable empty map. Example: base {schema=A, graphName=G} plus
        // {graphName=H} gives schema A and graph H.
        Map<String, Object> combinedProperties = new HashMap<>(driverProperties);
        combinedProperties.putAll(queryProperties);

        return executeAndVisualizeQuery(query, combinedProperties);
    }

    public String queryPgql(String query) throws VisualQueryException {
        return visualizeQuery(query);
    }

    public String queryPgql(String query, Map<String, Object> queryProperties) throws VisualQueryException {
        return visualizeQuery(query, queryProperties);
    }

    /**
     * The method creates an instance of the driver.
     *
     * @param properties The properties to initialize the driver
     * @return The instance of the driver
     */
    protected abstract Driver createDriver(Map<String, Object> properties) throws SQLException, PgqlException;

    /**
     * Unlike the constructor, lets SQLException and PgqlException from createDriver reach the
     * caller unwrapped.
     */
    public void initDriver(Map<String, Object> driverProperties) throws SQLException, PgqlException {
        this.driverProperties = driverProperties;
        driver = createDriver(driverProperties);
    }

    protected String executeAndVisualizeQuery(String query, Map<String, Object> properties)
            throws VisualQueryException {
        // A missing key yields null here; a non-String value throws ClassCastException before the
        // try below, so it is not wrapped.
        String graphOwner = (String) properties.get("schema");
        String graphName = (String) properties.get("graphName");

        Optional<Result> optionalResult;

        try {
            // graphName goes in as the graphUri argument of execute.
            optionalResult = driver.execute(query, graphOwner, graphName, properties);
        } catch (Exception e) {
            throw new VisualQueryException(String.format(
                    "Error occurs while visualizing the query: %s", e.getMessage()), e);
        }

        return resultToString(optionalResult);
    }

    protected String resultToString(Optional<Result> result) {
        if (result.isPresent()) {
            if (result.get() instanceof Result) {
                Result resultFromExecution = result.get();
                // The lowercased type name becomes the prefix after '%', followed by a space and
                // the JSON text.
                String typeStr = resultFromExecution.getType().toString().toLowerCase();
                String formatted = resultFromExecution.getJson().toString();
                return new StringBuilder().append('%').append(typeStr).append(' ').append(formatted).toString();
            } else {
                return result.toString();
            }
        } else {
            // An empty Optional means the driver ran the query but produced nothing to draw.
            return "%text <small><i>Successful execution: No result returned.</i></small>";
        }
    }

}
