/*
 * Runs PGQL queries for visualization and returns them as formatted result strings. When
 * setPgxGraph has given a graph, queries run as prepared statements on that graph, binding the
 * list passed to setParameters. Otherwise they go through the driver's execute. On the prepared
 * path the QueryEnhancer decides the route: a visualizable query runs in its enhanced form and is
 * formatted as a VisualResultSet; any other query is reparsed and formatted as a
 * TableOnlyResultSet. initDriver rebuilds the enhancer so it uses the driver and formatter that
 * initialization set.
 */
package oracle.pgx.graphviz.driver;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSet;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgx.api.PgqlResultSet;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxPreparedStatement;
import oracle.pgx.graphviz.driver.exception.VisualQueryException;
import oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters.Parameter;
import oracle.pgx.graphviz.formatter.Pair;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.library.QueryEnhancer;
import oracle.pgx.graphviz.library.QueryEnhancerUtils;
import oracle.pgx.graphviz.library.TableOnlyResultSet;
import oracle.pgx.graphviz.library.VisualResultSet;
import oracle.pgx.graphviz.library.enhancer.Enhancement;
import oracle.pgx.graphviz.library.enhancer.Enhancer;
import oracle.pgx.graphviz.library.misc.MalformedQueryException;

/**
 * PreparedStatement Query visualizer class
 */
public class PgxVisualQuery extends VisualQuery{
    /**
     * When null, executeAndVisualizeQuery takes the driver path instead of prepared statements.
     */
    private PgxGraph pgxGraph;
    private List<Parameter<?>> parameters;

    /**
     * Built from the inherited fields at construction and replaced in initDriver, so it follows
     * whatever driver and formatter that call sets.
     */
    private QueryEnhancer queryEnhancer = new QueryEnhancer(driver, gvtFormatter);

    public PgxVisualQuery() throws PgqlException, VisualQueryException {
        super();
    }

    public PgxVisualQuery(Map<String, Object> properties) throws PgqlException, VisualQueryException {
        super(properties);
    }

    /**
     * A driver passed under CUSTOM_DRIVER is reused as is. Otherwise a new PgxDriver is built.
     */
    protected Driver createDriver(Map<String, Object> driverProperties) throws PgqlException {
        // Get custom driver to use it instead of create a new one
        Driver driver = (Driver) driverProperties.get(PgxDriver.CUSTOM_DRIVER);
        // The object under CUSTOM_DRIVER must implement Driver, or the cast above fails.
        if (driver != null) {
            return driver;
        }
        else {
            return new PgxDriver(driverProperties);
        }

    }

    /**
     * The graph's own name is used as the graph name, and schema stays null. Enhancer creation
     * failures are split: a PgqlException is reported as a parse failure of the original query,
     * and an SQLException is wrapped unchanged.
     */
    protected Result preparedStatementQuery(PgxGraph graph, String queryString, List<Parameter<?>> parameters, Map<String, Object> properties) throws Exception {
        String graphName = graph.getName();
        String schema = null;

        Enhancer enhancer;

        // Create query enhancer
        try {
            enhancer = queryEnhancer.createEnhancer(queryString, null, graphName, properties);
        } catch (PgqlException e) {
            throw new VisualQueryException(String.format("Failed to parse the query: %s", queryString), e);
        } catch (SQLException e) {
            throw new VisualQueryException(e);
        }

        List<String> header = enhancer.getOriginalHeader();
        Pair<Boolean, String> canViz = enhancer.checkIfVisualizable();

        // Enhanced query if it is visualizable
        if (canViz.getFirst()) {
            Enhancement enhancement = enhancer.enhance();
            // The same parameters are bound to the enhanced text, so it must keep the placeholders
            // the caller's list expects.
            String enhancedQuery = "/*ALLOW_REFERENCING_ANY_PROPERTY*/ " + enhancement.getQuery().toString();
            try {
                ResultSet queryResultSet = executePreparedStatementQuery(graph, enhancedQuery, parameters, properties);
                // resultSet is a visual query result, already parsed, using enhancer
                return gvtFormatter.format(
                    new VisualResultSet(
                        queryResultSet, enhancement, schema, header, driver.isDirectedSupported(),
                        driver.supportsMultipleIterations()
                    ),
                    properties
                );
            } catch (PgqlException e) {
                throw new VisualQueryException(String.format("Failed to execute the query: %s", queryString), e);
            } catch (IOException e) {
                throw new VisualQueryException("Error occurs while formating the query result", e);
            }
        }

        // Parse the query to get the graph query
        GraphQuery query;
        try {
            // The executed text is regenerated from the parsed GraphQuery by toString, not taken
            // verbatim from the caller.
            query = QueryEnhancerUtils.parseQuery(queryString, null, graphName);
        } catch (MalformedQueryException | PgqlException  e) {
            throw new VisualQueryException(String.format("Failed to excute the query: %s", queryString), e);
        }
        String parsedQueryString = query.toString();

        try {
            ResultSet queryResultSet = executePreparedStatementQuery(graph, parsedQueryString, parameters, properties);
            // resultSet is a regular vertex table query result
            return gvtFormatter.format(
                new TableOnlyResultSet(
                    queryResultSet, graphName, null, header, driver.supportsMultipleIterations()
                ),
                properties
            );
        } catch (PgqlException e) {
            throw new VisualQueryException(String.format("Failed to parse the query: %s", queryString), e);
        } catch (IOException e) {
            throw new VisualQueryException("Error occurs while formating the query result", e);
        }
    }

    /**
     * Bind parameters and execute the query
     */
    public PgqlResultSet executePreparedStatementQuery(PgxGraph graph, String query, List<Parameter<?>> parameters, Map<String, Object> properties) throws PgqlException{
        PgxPreparedStatement pgxPreparedStatement = graph.preparePgql(query);
        for (Parameter<?> parameter: parameters) {
            // Each parameter binds itself onto the statement in list order; an empty list runs the
            // statement with nothing bound.
            parameter.bindValue(pgxPreparedStatement);
        }

        return pgxPreparedStatement.executeQuery();
    }

    /**
     * Set the graph that queries are run against through the prepared statement API
     */
    public void setPgxGraph(PgxGraph graph){
        this.pgxGraph = graph;
    }

    public void setParameters(List<Parameter<?>> parameters){
        this.parameters = parameters;
    }

    @Override
    public void initDriver(Map<String, Object> driverProperties) throws SQLException, PgqlException {
        super.initDriver(driverProperties);
        // Rebuilt after the base initialization so the enhancer uses the newly initialized driver
        // and formatter.
        this.queryEnhancer = new QueryEnhancer(driver, gvtFormatter);
    }

    @Override
    protected String executeAndVisualizeQuery(String query, Map<String, Object> properties) throws VisualQueryException {
        Optional<Result> optionalResult;
        try {
            // Mutates the caller's map before either path runs. The "schema" and "graphName"
            // entries are used only on the driver path.
            properties.put("query_enhancer",queryEnhancer);
            String graphOwner = (String) properties.get("schema");
            String graphName = (String) properties.get("graphName");

            //if the graph was provided, use the preparedStatement api
            if(pgxGraph!= null){
                // A missing parameter list is treated as empty rather than failing.
                List<Parameter<?>> paramsToUse = parameters != null ? parameters : new ArrayList<>();
                Optional<Result> result = Optional.of(preparedStatementQuery(pgxGraph, query, paramsToUse, properties));
                return resultToString(result);
            }else{
                optionalResult = driver.execute(query, graphOwner, graphName, properties);
            }

        }
        catch (Exception e) {
            // Any failure, including a VisualQueryException from preparedStatementQuery, is
            // wrapped again with the underlying message in the text.
            throw new VisualQueryException(String.format("Error occurs while visualizing the query: %s", e.getMessage()), e);
        }
        return resultToString(optionalResult);
    }

    @Override
    public String queryPgql(String query) throws VisualQueryException {
        // Both overloads delegate to the inherited visualizeQuery.
        return super.visualizeQuery(query);
    }

    @Override
    public String queryPgql(String query, Map<String, Object> queryProperties) throws VisualQueryException {
        return super.visualizeQuery(query, queryProperties);
    }
}
