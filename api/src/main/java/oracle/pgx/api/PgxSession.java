package oracle.pgx.api;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.internal.BindVariable;
import oracle.pgx.api.internal.Core;

/**
 * A session on a PGX server; every call runs in it through Core.
 */
public class PgxSession implements AutoCloseable {

    final Core core;
    private final SessionContext sessionContext;

    public PgxSession(Core core, SessionContext sessionContext) {
        this.core = core;
        this.sessionContext = sessionContext;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    /**
     * @return the names of the graphs of the namespace that this session can see
     */
    public List<String> getGraphs(Namespace namespace) throws ExecutionException, InterruptedException {
        return core.getGraphs(sessionContext, namespace).get();
    }

    public PgxGraph getGraph(Namespace namespace, String name) throws ExecutionException, InterruptedException {
        return new PgxGraph(this, core.getGraph(sessionContext, namespace, name).get());
    }

    /**
     * @return the creation timestamps of the graph's snapshots
     */
    public List<Long> getAvailableSnapshots(PgxGraph graph) throws ExecutionException, InterruptedException {
        return core.getAvailableSnapshots(sessionContext, graph.getId()).get();
    }

    /**
     * Makes this session see the graph's snapshot created at the timestamp; -1 is the latest one.
     */
    public void setSnapshot(PgxGraph graph, long creationTimestamp) throws ExecutionException, InterruptedException {
        setSnapshot(graph, creationTimestamp, false);
    }

    public void setSnapshot(PgxGraph graph, long creationTimestamp, boolean force)
            throws ExecutionException, InterruptedException {
        core.setSnapshot(sessionContext, graph.getId(), creationTimestamp, force).get();
    }

    /**
     * Runs a PGQL query on the graph it names.
     */
    public PgqlResultSet queryPgql(String query) throws PgqlException {
        return query(null, query, Collections.emptyList());
    }

    /**
     * Runs a PGQL modify, CREATE or DROP statement.
     */
    public void executePgql(String statement) throws ExecutionException, InterruptedException {
        core.executePgql(sessionContext, statement).get();
    }

    public ExecutionEnvironment getExecutionEnvironment() {
        return new ExecutionEnvironment(this);
    }

    /**
     * Ends this session on the server.
     */
    @Override
    public void close() {
        core.closeSession(sessionContext).join();
    }

    /**
     * Runs a query; a failure on the server (a malformed query, say) becomes a PgqlException with
     * the server's exception as cause.
     */
    PgqlResultSet query(String graphId, String query, List<BindVariable> bindVariables) throws PgqlException {
        try {
            return new PgqlResultSet(core.queryPgql(sessionContext, graphId, query, bindVariables).get());
        } catch (ExecutionException e) {
            throw new PgqlException(e.getCause().getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PgqlException(e);
        }
    }
}
