package oracle.pgx.graphviz.driver.exception;

/**
 * A query could not be visualized.
 */
public class VisualQueryException extends Exception {
    public VisualQueryException(Throwable cause) {
        super(cause);
    }

    public VisualQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
