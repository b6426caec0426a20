package oracle.pgx.api;

import java.util.Objects;

import oracle.pgx.api.internal.ClientSessionContext;

/**
 * Only the session ID is required. The sticky cookie value stays null unless set. The builder can
 * be reused, and later setter calls affect the next build.
 */
public class SessionContextBuilder {
    private String sessionId = null;
    private String stickyCookieValue = null;

    /**
     * Sets a custom session ID to associate an {@link AnalyticInstance}
     * with an existing server session. The session ID is required by {@link #build()}.
     *
     * @param sessionId session id
     * @return self
     */
    public SessionContextBuilder setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /**
     * Sets the sticky cookie value of the session on the client, thereby
     * associating an {@link AnalyticInstance} with an
     * existing server session.
     *
     * @param stickyCookieValue sticky cookie value
     * @return self
     */
    public SessionContextBuilder setStickyCookieValue(String stickyCookieValue) {
        this.stickyCookieValue = stickyCookieValue;
        return this;
    }

    public SessionContext build() {
        // Fails with a NullPointerException whose message is "sessionId" if setSessionId was never
        // called or was given null.
        Objects.requireNonNull(sessionId, "sessionId");
        return new ClientSessionContext(sessionId, stickyCookieValue);
    }
}
