package oracle.pgx.api;

/**
 * Names the server session a call belongs to.
 */
public interface SessionContext {

    /**
     * Returns the session id, or null outside any session.
     */
    String getSessionId();

    /**
     * Returns the value of the cookie that pins the session to one server, or null.
     */
    String getStickyCookieValue();
}
