package oracle.pg.rdbms.pgql;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSet;

/**
 * The rows of a PGQL query run by {@link PgqlStatement}. Each PGQL column is two SQL columns: the
 * value's number (when numeric) and its text; a value is its number if there is one, else its
 * text.
 */
public class PgqlResultSet implements ResultSet, AutoCloseable {

  private final Statement statement;
  private final java.sql.ResultSet resultSet;
  private final List<String> columnNames;

  PgqlResultSet(Statement statement, java.sql.ResultSet resultSet, List<String> columnNames) {
    this.statement = statement;
    this.resultSet = resultSet;
    this.columnNames = columnNames;
  }

  @Override
  public List<String> getColumnNames() {
    return columnNames;
  }

  @Override
  public boolean next() throws PgqlException {
    try {
      return resultSet.next();
    } catch (SQLException e) {
      throw new PgqlException(e);
    }
  }

  /**
   * @return a Long for a whole number, a Double for another number, else a String or null
   */
  @Override
  public Object getObject(int columnIdx) throws PgqlException {
    try {
      Object number = resultSet.getObject(2 * columnIdx - 1);
      if (number == null) {
        return resultSet.getString(2 * columnIdx);
      }
      BigDecimal decimal = new BigDecimal(number.toString());
      try {
        return decimal.longValueExact();
      } catch (ArithmeticException e) {
        return decimal.doubleValue();
      }
    } catch (SQLException e) {
      throw new PgqlException(e);
    }
  }

  /**
   * Closes the rows and their SQL statement.
   */
  @Override
  public void close() throws SQLException {
    statement.close();
  }
}
