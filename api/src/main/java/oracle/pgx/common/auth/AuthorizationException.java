package oracle.pgx.common.auth;

/**
 * Thrown when the user lacks the permission for an operation.
 */
public class AuthorizationException extends Exception {

    public AuthorizationException(String message) {
        super(message);
    }
}
