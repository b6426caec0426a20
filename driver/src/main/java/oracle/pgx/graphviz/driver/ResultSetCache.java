package oracle.pgx.graphviz.driver;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSet;

/**
 * A copy of every row of a result set, made while its connection is open, so that the rows can
 * be read after the connection is closed.
 */
public class ResultSetCache implements ResultSet {
    private final List<String> columnNames;
    private final List<Object[]> rows = new ArrayList<>();
    private int current = -1;

    /**
     * Reads all rows of resultSet now.
     *
     * @param resultSet  the rows to copy
     * @param connection the open connection the rows are read over
     */
    public ResultSetCache(ResultSet resultSet, Connection connection) throws PgqlException {
        columnNames = resultSet.getColumnNames();
        while (resultSet.next()) {
            Object[] row = new Object[columnNames.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = resultSet.getObject(i + 1);
            }
            rows.add(row);
        }
    }

    @Override
    public List<String> getColumnNames() {
        return columnNames;
    }

    @Override
    public boolean next() {
        if (current < rows.size()) {
            current++;
        }
        return current < rows.size();
    }

    @Override
    public Object getObject(int columnIdx) {
        return rows.get(current)[columnIdx - 1];
    }
}
