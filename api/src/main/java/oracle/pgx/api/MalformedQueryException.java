package oracle.pgx.api;

/**
 * Thrown when the server rejects a query as malformed.
 */
public class MalformedQueryException extends Exception {

    public MalformedQueryException(String message) {
        super(message);
    }
}
