// Stand-in for the PGQL parser library (see README "Stand-ins"): written from its callers here.
package oracle.pgql.lang;

/**
 * A PGQL query could not be parsed, translated or executed.
 */
public class PgqlException extends Exception {

    public PgqlException(String message) {
        super(message);
    }

    public PgqlException(String message, Throwable cause) {
        super(message, cause);
    }

    public PgqlException(Throwable cause) {
        super(cause);
    }
}
