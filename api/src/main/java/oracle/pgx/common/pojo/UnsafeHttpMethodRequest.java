package oracle.pgx.common.pojo;

/**
 * Body of a state-changing request; it carries the CSRF token that the server checks against its
 * {@code _csrf_token} cookie.
 */
public class UnsafeHttpMethodRequest {

    public String csrfToken;
}
