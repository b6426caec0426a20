/*
 * Gives access to a session's analysis settings; each call wraps the same session anew.
 */
package oracle.pgx.api;

/**
 * Where a session's work runs.
 */
public class ExecutionEnvironment {

    private final PgxSession session;

    ExecutionEnvironment(PgxSession session) {
        this.session = session;
    }

    public AnalysisEnvironment getAnalysisEnvironment() {
        return new AnalysisEnvironment(session);
    }
}
