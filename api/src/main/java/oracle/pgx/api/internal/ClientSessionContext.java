package oracle.pgx.api.internal;

import oracle.pgx.api.SessionContext;

/**
 * Session context of a client: the session id and the session's sticky cookie value.
 */
public class ClientSessionContext implements SessionContext {

    private final String sessionId;
    private final String stickyCookieValue;

    public ClientSessionContext(String sessionId, String stickyCookieValue) {
        this.sessionId = sessionId;
        this.stickyCookieValue = stickyCookieValue;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getStickyCookieValue() {
        return stickyCookieValue;
    }
}
