package oracle.pgx.graphviz.formatter;

import java.util.List;

import javax.annotation.Nullable;

import oracle.pgql.lang.ResultSet;
import oracle.pgx.graphviz.library.enhancer.Enhancement;

/**
 * The rows of a query together with what the formatter needs to show them.
 */
public interface EnhancedResultSet {

    /**
     * @return the rows; their first columns are those of {@link #getHeader()}
     */
    ResultSet getResultSet();

    /**
     * @return the column names as the user wrote them
     */
    List<String> getHeader();

    @Nullable String getSchema();

    String getGraphName();

    /**
     * @return where the rows hold the selected vertices and edges, or null for a table only
     */
    @Nullable Enhancement getEnhancement();
}
