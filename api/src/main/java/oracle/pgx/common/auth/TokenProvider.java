package oracle.pgx.common.auth;

/**
 * Supplies the current access token, or null when there is none.
 */
@FunctionalInterface
public interface TokenProvider {

    String getToken();
}
