package oracle.pgx.graphviz.driver.exception;

/**
 * The information on a graph could not be read.
 */
public class GetGraphInformationException extends Exception {
    public GetGraphInformationException(Throwable cause) {
        super(cause);
    }

    public GetGraphInformationException(String message, Throwable cause) {
        super(message, cause);
    }
}
