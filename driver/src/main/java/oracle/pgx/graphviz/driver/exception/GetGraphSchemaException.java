package oracle.pgx.graphviz.driver.exception;

/**
 * The schema of a graph could not be read.
 */
public class GetGraphSchemaException extends Exception {
    public GetGraphSchemaException(Throwable cause) {
        super(cause);
    }
}
