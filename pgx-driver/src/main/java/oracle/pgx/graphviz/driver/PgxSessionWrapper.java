package oracle.pgx.graphviz.driver;

import oracle.pgx.api.PgxSession;

/**
 * Holds the session of one driver call: closes it at the end of the call when the driver created
 * it, keeps it open when it was given by the caller or found by its id.
 */
public class PgxSessionWrapper implements AutoCloseable {
    private final PgxSession session;
    private final boolean keepOpen;

    public PgxSessionWrapper(PgxSession session, boolean keepOpen) {
        this.session = session;
        this.keepOpen = keepOpen;
    }

    public PgxSession getSession() {
        return session;
    }

    @Override
    public void close() {
        if (!keepOpen) {
            session.close();
        }
    }

    /**
     * @return the session id, as named in the driver's messages
     */
    @Override
    public String toString() {
        return session.getSessionContext().getSessionId();
    }
}
