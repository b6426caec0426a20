package oracle.pgx.graphviz.library.misc;

/**
 * A query was read but is not one that can be run as a visualization query.
 */
public class MalformedQueryException extends Exception {
    public MalformedQueryException(String message) {
        super(message);
    }
}
