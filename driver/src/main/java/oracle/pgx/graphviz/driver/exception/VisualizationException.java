package oracle.pgx.graphviz.driver.exception;

/**
 * A visualization request (such as an expand) failed.
 */
public class VisualizationException extends Exception {
    public VisualizationException(String message) {
        super(message);
    }

    public VisualizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
