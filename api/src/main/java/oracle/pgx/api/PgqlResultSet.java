/*
 * Wraps a PgqlResult as a forward-only cursor: next moves a row index, and getObject reads a
 * 1-based column of the current row.
 */
package oracle.pgx.api;

import java.util.List;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSet;
import oracle.pgx.api.internal.PgqlResult;

/**
 * The rows of a PGQL query run on the server, read forward.
 */
public class PgqlResultSet implements ResultSet {

    private final PgqlResult result;
    /**
     * Starts before the first row, so next must be called before any getObject.
     */
    private int row = -1;

    public PgqlResultSet(PgqlResult result) {
        this.result = result;
    }

    @Override
    public List<String> getColumnNames() {
        return result.columnNames;
    }

    @Override
    public boolean next() {
        return ++row < result.rows.size();
    }

    @Override
    public Object getObject(int columnIdx) throws PgqlException {
        // Rejects reads before next, past the last row, or outside columns 1 to the column count;
        // the message gives the row 1-based.
        if (row < 0 || row >= result.rows.size() || columnIdx < 1 || columnIdx > result.columnNames.size()) {
            throw new PgqlException("No value at row " + (row + 1) + ", column " + columnIdx);
        }
        return result.rows.get(row).get(columnIdx - 1);
    }
}
