package oracle.pg.rdbms.sqlpgq;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.pg.rdbms.sqlpgq.exception.SqlPgqVisualizationException;
import oracle.pgx.graphviz.formatter.Table;

/**
 * A table over an open JDBC result set. The rows are read from the result set as they are
 * iterated, so they can be read once.
 */
public class SqlPgqResultSetTable implements Table {

  private final ResultSet resultSet;
  private final List<String> header;

  public SqlPgqResultSetTable(ResultSet resultSet, List<String> header) {
    this.resultSet = resultSet;
    this.header = header;
  }

  @Override
  public List<String> getHeader() {
    return header;
  }

  @Override
  public Iterable<List<Object>> getRows() {
    return () -> new Iterator<List<Object>>() {
      private Boolean hasNext;

      @Override
      public boolean hasNext() {
        try {
          if (hasNext == null) {
            hasNext = resultSet.next();
          }
          return hasNext;
        } catch (SQLException e) {
          throw new SqlPgqVisualizationException(e);
        }
      }

      @Override
      public List<Object> next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        hasNext = null;
        List<Object> row = new ArrayList<>(header.size());
        try {
          for (int i = 1; i <= header.size(); i++) {
            Object value = resultSet.getObject(i);
            // CLOB cells (such as JSON text) are read as strings
            row.add(value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value);
          }
        } catch (SQLException e) {
          throw new SqlPgqVisualizationException(e);
        }
        return row;
      }
    };
  }
}
