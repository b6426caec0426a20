package oracle.pgx.api.internal;

import java.util.List;

import oracle.pgx.api.Namespace;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.internal.mllib.GnnExplanationResult;
import oracle.pgx.api.internal.mllib.UnsupervisedGnnExplainerConfig;
import oracle.pgx.api.internal.mllib.UnsupervisedGraphWiseModelMetadata;

/**
 * The operations of a PGX server on sessions, graphs, PGQL, frames and models. Every call but
 * {@link #createSession} runs in the session of its {@link SessionContext}; failures complete the
 * future exceptionally with the server's exception.
 */
public interface Core {

    /**
     * Creates a session.
     *
     * @param source a description of who asks
     * @return the new session's id
     */
    PgxFuture<String> createSession(String source);

    /**
     * @return whether the server holds the session of the context
     */
    PgxFuture<Boolean> sessionExists(SessionContext sessionContext);

    PgxFuture<Void> closeSession(SessionContext sessionContext);

    /**
     * Limits the threads the session's analyses use.
     */
    PgxFuture<Void> setMaxNumThreads(SessionContext sessionContext, int numThreads);

    /**
     * @return the names of the graphs of the namespace that the session can see
     */
    PgxFuture<List<String>> getGraphs(SessionContext sessionContext, Namespace namespace);

    PgxFuture<Graph> getGraph(SessionContext sessionContext, Namespace namespace, String graphName);

    PgxFuture<GraphMetaData> getGraphMetaData(SessionContext sessionContext, String graphId);

    /**
     * @return the creation timestamps of the graph's snapshots
     */
    PgxFuture<List<Long>> getAvailableSnapshots(SessionContext sessionContext, String graphId);

    /**
     * Makes the session see the snapshot created at the timestamp; -1 is the latest one.
     */
    PgxFuture<Void> setSnapshot(SessionContext sessionContext, String graphId, long creationTimestamp,
            boolean force);

    /**
     * Runs a PGQL query.
     *
     * @param graphId the graph to query, or null for the graph the query names
     * @param bindVariables the values for the query's placeholders
     */
    PgxFuture<PgqlResult> queryPgql(SessionContext sessionContext, String graphId, String query,
            List<BindVariable> bindVariables);

    /**
     * Runs a PGQL modify, CREATE or DROP statement.
     */
    PgxFuture<Void> executePgql(SessionContext sessionContext, String statement);

    /**
     * @return the columns and rows of the frame with this name
     */
    PgxFuture<PgqlResult> readFrame(SessionContext sessionContext, String frameName);

    PgxFuture<Graph> createGraphFromFrames(SessionContext sessionContext,
            GraphFrameDeclaration graphFrameDeclaration);

    PgxFuture<UnsupervisedGraphWiseModelMetadata> createUnsupervisedGraphWiseModel(SessionContext sessionContext,
            UnsupervisedGraphWiseModelMetadata metadata);

    PgxFuture<UnsupervisedGraphWiseModelMetadata> fitUnsupervisedGraphWiseModel(SessionContext sessionContext,
            String modelName, String graphId);

    PgxFuture<UnsupervisedGraphWiseModelMetadata> fitUnsupervisedGraphWiseModel(SessionContext sessionContext,
            String modelName, String trainGraphId, String valGraphId);

    /**
     * @return the name of a frame with the loss of each epoch
     */
    PgxFuture<String> getTrainingLogUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName);

    /**
     * @param vertices the ids of the vertices to embed
     * @return the name of a frame with one row of id and embedding per vertex
     */
    PgxFuture<String> inferEmbeddingsUnsupervisedGraphWiseModel(SessionContext sessionContext, String modelName,
            String graphId, List<Object> vertices);

    PgxFuture<GnnExplanationResult> inferAndGetExplanationUnsupervisedGraphWiseModel(
            SessionContext sessionContext, String modelName, String graphId, Object vertex,
            UnsupervisedGnnExplainerConfig config);

    /**
     * Stores the model to a file; fails when the file exists and overwrite is false.
     */
    PgxFuture<Void> storeModel(SessionContext sessionContext, String modelName, String path, String key,
            boolean overwrite);
}
