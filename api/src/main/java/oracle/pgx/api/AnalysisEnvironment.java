package oracle.pgx.api;

import java.util.concurrent.ExecutionException;

/**
 * The settings of a session's analyses.
 */
public class AnalysisEnvironment {

    private final PgxSession session;

    AnalysisEnvironment(PgxSession session) {
        this.session = session;
    }

    /**
     * Limits the threads each analysis of the session uses.
     */
    public void setMaxNumThreads(int numThreads) throws ExecutionException, InterruptedException {
        session.core.setMaxNumThreads(session.getSessionContext(), numThreads).get();
    }
}
