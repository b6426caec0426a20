package oracle.pgx.graphviz.driver.exception;

/**
 * A cursor over a query's results could not be created.
 */
public class CursorException extends Exception {
    public CursorException(String message) {
        super(message);
    }

    public CursorException(Throwable cause) {
        super(cause);
    }
}
