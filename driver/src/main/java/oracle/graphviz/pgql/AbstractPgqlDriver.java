package oracle.graphviz.pgql;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Future;

import oracle.datastudio.graphviz.gvt.GvtFormatter;
import oracle.gvt.models.GraphSchema;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSet;
import oracle.pgx.graphviz.driver.Driver;
import oracle.pgx.graphviz.driver.exception.GetGraphSchemaException;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;
import oracle.pgx.graphviz.library.QueryEnhancer;
import oracle.pgx.graphviz.library.TableOnlyResultSet;
import oracle.pgx.graphviz.library.VisualResultSet;
import oracle.pgx.graphviz.library.enhancer.Enhancement;
import oracle.pgx.graphviz.library.enhancer.Enhancer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the drivers that run PGQL: runs a statement by its kind and formats what it returns.
 */
public abstract class AbstractPgqlDriver implements Driver {
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractPgqlDriver.class);

    protected final ObjectMapper mapper = new ObjectMapper();

    /**
     * Each call brings its own properties; the driver keeps none of these.
     */
    public AbstractPgqlDriver(Map<String, Object> properties) {
    }

    /**
     * Wraps the rows of a query: as a graph and table when it could be visualized (the
     * enhancement and original header are then in properties), else as a table.
     */
    protected EnhancedResultSet getEnhancedResultSet(ResultSet resultSet, String schema, String graphName,
            boolean canVisualize, boolean isDirectedSupported, boolean supportsMultipleIterations,
            Map<String, Object> properties) {
        @SuppressWarnings("unchecked")
        List<String> header = (List<String>) properties.get(ORIGINAL_HEADER);
        if (canVisualize) {
            return new VisualResultSet(resultSet, (Enhancement) properties.get(ENHANCEMENT), schema, header,
                    isDirectedSupported, supportsMultipleIterations);
        }
        return new TableOnlyResultSet(resultSet, graphName, schema, header, supportsMultipleIterations);
    }

    /**
     * Runs a query, modification, CREATE or DROP PROPERTY GRAPH. The graph is graphUri, else the
     * one the statement names. A query gives a NETWORK or TABLE result, the others their message
     * as TEXT, or nothing when the message is empty.
     */
    @Override
    public Optional<Result> execute(String query, String schema, String graphUri, Map<String, Object> properties)
            throws PgqlException, SQLException, IOException {
        properties = new HashMap<>(properties);
        QueryEnhancer queryEnhancer = (QueryEnhancer) properties.computeIfAbsent(QUERY_ENHANCER,
                key -> new QueryEnhancer(this, new GvtFormatter()));
        Enhancer enhancer = queryEnhancer.createEnhancer(query, schema, graphUri, properties);
        properties.put(ENHANCER, enhancer);
        String graphName = enhancer.getGraphName();
        String message;
        switch (enhancer.getStatement().kind) {
            case QUERY:
                EnhancedResultSet resultSet = query(query, graphName, schema, properties);
                return Optional.of(queryEnhancer.getFormatter().format(resultSet, properties));
            case MODIFY:
                message = modify(query, graphName, properties);
                break;
            case CREATE_GRAPH:
                message = create(query, properties);
                break;
            default:
                message = drop(query, properties);
        }
        LOG.debug("Statement executed: {}", message);
        return message.isEmpty() ? Optional.empty() : Optional.of(new Result(ResultType.TEXT, message));
    }

    @Override
    public Future<Optional<Result>> executeAsync(String query, String schema, String graphUri,
            Map<String, Object> properties) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return execute(query, schema, graphUri, properties);
            } catch (PgqlException | SQLException | IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public GraphSchema getGraphSchema(String schema, String graphName, Map<String, Object> properties)
            throws GetGraphSchemaException {
        throw new UnsupportedOperationException("This operation is only available for SQL property graphs.");
    }
}
