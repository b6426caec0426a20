package oracle.pgx.graphviz.library;

import java.util.List;

import oracle.pgql.lang.ResultSet;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.library.enhancer.Enhancement;

/**
 * The rows of a query that is shown as a table only. The rows are read once, whether or not
 * the driver supports more iterations.
 */
public class TableOnlyResultSet implements EnhancedResultSet {
    private final ResultSet resultSet;
    private final String graphName;
    private final String schema;
    private final List<String> header;

    public TableOnlyResultSet(ResultSet resultSet, String graphName, String schema, List<String> header,
            boolean supportsMultipleIterations) {
        this.resultSet = resultSet;
        this.graphName = graphName;
        this.schema = schema;
        this.header = header;
    }

    @Override
    public ResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public List<String> getHeader() {
        return header;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public String getGraphName() {
        return graphName;
    }

    @Override
    public Enhancement getEnhancement() {
        return null;
    }
}
