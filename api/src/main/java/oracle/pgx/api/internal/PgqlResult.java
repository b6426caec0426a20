package oracle.pgx.api.internal;

import java.util.List;

/**
 * The rows of a PGQL query (or of a frame) as Core returns them.
 */
public class PgqlResult {

    public List<String> columnNames;
    public List<List<Object>> rows;

    public PgqlResult() {
    }

    public PgqlResult(List<String> columnNames, List<List<Object>> rows) {
        this.columnNames = columnNames;
        this.rows = rows;
    }
}
