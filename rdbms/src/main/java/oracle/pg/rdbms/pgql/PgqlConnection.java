package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A JDBC connection used for PGQL on the PG-view graphs it sees.
 */
public class PgqlConnection {

  private final Connection connection;

  private PgqlConnection(Connection connection) {
    this.connection = connection;
  }

  /**
   * @param connection the JDBC connection; the caller keeps it and closes it
   */
  public static PgqlConnection getConnection(Connection connection) {
    return new PgqlConnection(connection);
  }

  public PgqlStatement createStatement() throws SQLException {
    return new PgqlStatement(connection);
  }
}
