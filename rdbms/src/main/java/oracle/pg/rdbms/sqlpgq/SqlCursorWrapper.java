package oracle.pg.rdbms.sqlpgq;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.pgx.graphviz.driver.CursorWrapper;
import oracle.pgx.graphviz.formatter.Table;

/**
 * A SQL/PGQ query's result table and its DBMS_SQL cursor, kept open on their own connection until
 * {@link #close()}.
 */
public class SqlCursorWrapper implements CursorWrapper {

  private static final String CLOSE_CURSOR_QUERY = "BEGIN DBMS_SQL.CLOSE_CURSOR(?); END;";

  private final String connectionId;
  private final Connection connection;
  private Table resultTable;
  private Integer cursorId;
  private boolean hasOneRowPerStep;

  /**
   * @param connectionId the id of the client connection the cursor is read for
   * @param connection the connection the wrapper takes over and closes
   */
  public SqlCursorWrapper(String connectionId, Connection connection) throws IOException {
    this.connectionId = connectionId;
    this.connection = connection;
  }

  public void setResultTable(Table resultTable) {
    this.resultTable = resultTable;
  }

  public void setCursorId(Integer cursorId) {
    this.cursorId = cursorId;
  }

  public void setHasOneRowPerStep(boolean hasOneRowPerStep) {
    this.hasOneRowPerStep = hasOneRowPerStep;
  }

  /**
   * Closes the cursor, when one was opened, and the connection.
   */
  public void close() throws SQLException {
    try (Connection conn = connection) {
      if (cursorId != null) {
        try (CallableStatement cs = conn.prepareCall(CLOSE_CURSOR_QUERY)) {
          cs.setInt(1, cursorId);
          cs.execute();
        }
      }
    }
  }
}
