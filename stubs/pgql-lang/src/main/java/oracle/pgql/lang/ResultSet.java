// Stand-in for the PGQL parser library (see README "Stand-ins"): written from its callers here.
package oracle.pgql.lang;

import java.util.List;

/**
 * The rows of a PGQL SELECT, read forward once, as the visualization formatter reads them.
 */
public interface ResultSet {

    /**
     * @return the column names, in SELECT order
     */
    List<String> getColumnNames() throws PgqlException;

    /**
     * Moves to the next row.
     *
     * @return false when there is no further row
     */
    boolean next() throws PgqlException;

    /**
     * @param columnIdx the 1-based column index
     * @return the value of that column in the current row, or null
     */
    Object getObject(int columnIdx) throws PgqlException;
}
