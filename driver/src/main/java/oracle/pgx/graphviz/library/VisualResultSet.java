package oracle.pgx.graphviz.library;

import java.util.List;

import oracle.pgql.lang.ResultSet;
import oracle.pgx.graphviz.library.enhancer.Enhancement;

/**
 * The rows of an enhanced query, shown as a graph and a table, on the graph the enhanced query
 * runs on. The rows are read once, whether or not the driver supports more iterations.
 */
public class VisualResultSet extends TableOnlyResultSet {
    private final Enhancement enhancement;

    public VisualResultSet(ResultSet resultSet, Enhancement enhancement, String schema, List<String> header,
            boolean isDirectedSupported, boolean supportsMultipleIterations) {
        super(resultSet, enhancement.getGraphName(), schema, header, supportsMultipleIterations);
        this.enhancement = enhancement;
    }

    @Override
    public Enhancement getEnhancement() {
        return enhancement;
    }
}
