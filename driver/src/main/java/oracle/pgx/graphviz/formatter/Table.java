package oracle.pgx.graphviz.formatter;

import java.sql.SQLException;
import java.util.List;

/**
 * Rows of cells under a header.
 */
public interface Table {
    List<String> getHeader() throws SQLException;

    Iterable<List<Object>> getRows() throws SQLException;
}
