package oracle.pgx.api.mllib;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.api.internal.mllib.UnsupervisedGnnExplainerConfig;

/**
 * Explains the embeddings of an UnsupervisedGraphWise model.
 */
public class UnsupervisedGnnExplainer {

    private final UnsupervisedGraphWiseModel model;
    private final UnsupervisedGnnExplainerConfig config = new UnsupervisedGnnExplainerConfig();

    public UnsupervisedGnnExplainer(UnsupervisedGraphWiseModel model) {
        this.model = model;
    }

    /**
     * @param numClusters the number of clusters the embeddings are grouped in; at least 2
     */
    public UnsupervisedGnnExplainer numClusters(int numClusters) {
        config.setNumClusters(numClusters);
        return this;
    }

    public <ID> PgxFuture<UnsupervisedGnnExplanation<ID>> inferAndExplainAsync(PgxGraph graph, PgxVertex<ID> vertex) {
        return model.inferAndExplainWithConfigAsync(graph, vertex, config);
    }
}
