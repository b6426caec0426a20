package oracle.pgx.api;

import java.util.concurrent.ExecutionException;

import oracle.pgx.api.internal.ClientSessionContext;
import oracle.pgx.api.internal.Core;

/**
 * A PGX server, reached through its Core: makes and finds sessions.
 */
public class ServerInstance {

    private final Core core;

    public ServerInstance(Core core) {
        this.core = core;
    }

    /**
     * @param source a description of who asks
     */
    public PgxSession createSession(String source) throws ExecutionException, InterruptedException {
        return new PgxSession(core, new ClientSessionContext(core.createSession(source).get(), null));
    }

    /**
     * @return the session with this id, or null when the server holds none
     */
    public PgxSession getSession(String sessionId) throws ExecutionException, InterruptedException {
        SessionContext sessionContext = new ClientSessionContext(sessionId, null);
        return core.sessionExists(sessionContext).get() ? new PgxSession(core, sessionContext) : null;
    }
}
