package oracle.pgx.graphviz.library;

import java.util.List;

import oracle.pgql.lang.ResultSet;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.library.enhancer.Enhancement;

/**
 * The rows of an enhanced query, shown as a graph and a table. The rows are read once, whether
 * or not the driver supports more iterations.
 */
public class VisualResultSet implements EnhancedResultSet {
    private final ResultSet resultSet;
    private final Enhancement enhancement;
    private final String schema;
    private final List<String> header;

    public VisualResultSet(ResultSet resultSet, Enhancement enhancement, String schema, List<String> header,
            boolean isDirectedSupported, boolean supportsMultipleIterations) {
        this.resultSet = resultSet;
        this.enhancement = enhancement;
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

    /**
     * @return the graph the enhanced query runs on
     */
    @Override
    public String getGraphName() {
        return enhancement.getGraphName();
    }

    @Override
    public Enhancement getEnhancement() {
        return enhancement;
    }
}
