package oracle.pg.rdbms.sqlpgq.exception;

/**
 * A SQL/PGQ query could not be run or turned into a visualization result by the database.
 */
public class SqlPgqVisualizationException extends RuntimeException {

  public SqlPgqVisualizationException(Throwable cause) {
    super(cause);
  }
}
