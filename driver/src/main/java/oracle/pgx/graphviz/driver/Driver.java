package oracle.pgx.graphviz.driver;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import oracle.gvt.models.DynamicForms;
import oracle.gvt.models.ExpandTemplate;
import oracle.gvt.models.GraphSchema;
import oracle.gvt.models.ResultBoth;
import oracle.pgql.lang.PgqlException;
import oracle.pgx.graphviz.driver.exception.CursorException;
import oracle.pgx.graphviz.driver.exception.GetGraphInformationException;
import oracle.pgx.graphviz.driver.exception.GetGraphSchemaException;
import oracle.pgx.graphviz.driver.exception.VisualizationException;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Result;

/**
 * The common capabilities of all kinds of visualization instances.
 * <p/>
 * All methods should also be thread-safe for the implementations, meaning that
 * different threads shall be allowed to invoke methods in this class at the
 * same time.
 */
public interface Driver extends AutoCloseable {
    /**
     * Key names shared by implementations and callers; changing a value changes the key every
     * party must put in or read from a properties map.
     */
    String ACCESS_TOKEN_PROPERTY = "graphviz.driver.access-token";

    String SESSION_ID_PROPERTY = "graphviz.driver.session";

    /**
     * Unlike the dashed keys, this one uses underscores, so the exact string must be matched.
     */
    String THREAD_POOL_SIZE = "graphviz.driver.thread_pool_size";

    /**
     * Unlike the keys above, this one has no "graphviz.driver." prefix.
     */
    String PARALLELISM_PROPERTY = "parallelism";

    // enhancer properties
    String ENHANCER = "enhancer";
    /**
     * Together with ENHANCER and ORIGINAL_HEADER these are the enhancer key names; only their
     * spelling is fixed here.
     */
    String ENHANCEMENT = "enhancement";
    String ORIGINAL_HEADER = "original_header";

    String QUERY_ENHANCER = "query_enhancer";

    String OPTIONS_ATTRIBUTE = "options";

    String CLIENT_STICKY_COOKIE_IDENTIFIER = "graphviz.driver.sticky-cookie";

    /* Query hint that allows referencing any property. */
    String ALLOW_REFERENCING_ALL_PROPS = "/*ALLOW_REFERENCING_ANY_PROPERTY*/ ";

    /**
     * Execute query against database.
     * @param query the query
     * @param graphName the name of the graph
     * @param schema the schema of graph if there is any
     * @param properties the properties of request
     * @return enhanced result set of the query
     * @throws PgqlException if underlying implementation throws exception
     * @throws SQLException if underlying implementation throws exception
     */
    EnhancedResultSet query(@Nonnull String query, String graphName, @Nullable String schema,
            Map<String, Object> properties) throws PgqlException, SQLException;

    /**
     * Execute modify operation against database.
     * @param query the query of the modification
     * @param graphName the name of the graph
     * @param properties the properties of request
     * @return id of the executed statement
     * @throws PgqlException if underlying implementation throws exception
     * @throws SQLException if underlying implementation throws exception
     */
    String modify(@Nonnull String query, String graphName,
                  Map<String, Object> properties) throws PgqlException, SQLException;

    /**
     * Create graph in the database.
     * @param query the query of the create function
     * @param properties the properties of request
     * @return id of the executed statement
     * @throws PgqlException if underlying implementation throws exception
     * @throws SQLException if underlying implementation throws exception
     */
    default String create(@Nonnull String query,
                          Map<String, Object> properties) throws PgqlException, SQLException {
        // Drivers that cannot create graphs inherit this, so callers must expect an unchecked
        // UnsupportedOperationException rather than the declared PgqlException or SQLException.
        throw new UnsupportedOperationException();
    }

    /**
     * Drop graph from the database.
     * @param query the query of the drop function
     * @param properties the properties of request
     * @return id of the executed statement
     * @throws PgqlException if underlying implementation throws exception
     * @throws SQLException if underlying implementation throws exception
     */
    default String drop(@Nonnull String query,
                        Map<String, Object> properties) throws PgqlException, SQLException {
        // Same contract as create: without an override, dropping fails with an unchecked
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
    /**
     * Get all the graph names from the database.
     * @param properties the properties of request
     * @return all the graph names from the database
     * @throws SQLException if underlying implementation throws exception
     * @throws PgqlException if underlying implementation throws exception
     */
    Collection<GraphName> getGraphs(Map<String, Object> properties) throws SQLException, PgqlException;

    /**
     * Get graph information.
     * @param schema The schema name of the graph in the database. It is null if there
     *               is no schema.
     * @param graphName The name of the graph in the database
     * @param properties the properties of request
     * @return graph information for the specified graph
     * @throws SQLException if underlying implementation throws exception
     * @throws PgqlException if underlying implementation throws exception
     */
    @Nonnull
    GraphInformation getGraph(@Nullable String schema, @Nonnull String graphName, Map<String, Object> properties) throws SQLException, PgqlException;

    /**
     * Indicates whether the mechanism is able to send nodeids via pgql to fetch a subgraph
     * @return true if the mechanism can send a list of nodeids or false if not
     */
    default boolean isDirectedSupported(){
        // Defaults to true, so a driver that cannot send node ids must override this or callers
        // will assume it can.
        return true;
    }

    /**
     * Indicates whether the mechanism is able to support multiple iterations over the results in a single query execution
     * @return true if support multiple iterations or false if not
     */
    default boolean supportsMultipleIterations() {
        // Defaults to true; a driver whose results can be walked only once must override this.
        return true;
    }

    /**
     * Execute server side graphviz service request against database.
     *
     * @param query    the query
     * @param schema   the schema of graph if there is any
     * @param graphUri the uri of graph
     * @param properties the properties of request
     * @return the result of the query, if there is any
     * @throws PgqlException if underlying implementation throws exception
     * @throws SQLException  if underlying implementation throws exception
     */
    Optional<Result> execute(String query, String schema, String graphUri, Map<String, Object> properties)
            throws PgqlException, SQLException, IOException;

    /**
     * Execute server side graphviz service request against database without waiting for results
     * @param query the query
     * @param schema   the schema of graph if there is any
     * @param graphUri graphUri the uri of graph
     * @param properties the properties of request
     * @return a future of the result of the query
     * @throws PgqlException if underlying implementation throws exception
     * @throws SQLException if underlying implementation throws exception
     */
    Future<Optional<Result>> executeAsync(String query, String schema, String graphUri, Map<String, Object> properties)
        throws PgqlException, SQLException, IOException;

    /**
     * Failures here are reported as CursorException, not as the PgqlException or SQLException used
     * by query and execute.
     */
    CursorWrapper createCursorWrapper(String connectionId, String query, Map<String, Object> properties)
            throws CursorException;

    /**
     * The throws clause covers only failures before the Future is returned; later failures come
     * out of Future.get as an ExecutionException.
     */
    Future<CursorWrapper> createCursorWrapperAsync(String connectionId, String query, Map<String, Object> properties)
            throws CursorException;

    /**
     * Get version of the database.
     * @param properties the properties of request
     * @return version of the database
     */
    String getVersion(Map<String, Object> properties) throws SQLException;

    GraphSchema getGraphSchema(String schema, String graphName, Map<String, Object> properties) throws GetGraphSchemaException;

    ResultBoth expandGraph(@Nullable String schema, String graphName, String[] nodeIds, int depth,
                           DynamicForms dynamicForms, Map<String, Object> properties) throws VisualizationException;

    /**
     * Unlike expandGraph, this returns a String instead of a ResultBoth.
     */
    String smartExpandGraph(@Nullable String schema, String graphName, String[] nodeIds,
                            ExpandTemplate expandTemplate, DynamicForms dynamicForms, Map<String, Object> properties) throws VisualizationException;


    /**
     * Arguments come as (graphName, schema), the reverse of getGraph. The return type is the gvt
     * models class, fully qualified because this package has its own GraphInformation.
     */
    oracle.gvt.models.GraphInformation getGraphInformation(String graphName, @Nullable String schema, Map<String, Object> properties)
            throws GetGraphInformationException;
}
