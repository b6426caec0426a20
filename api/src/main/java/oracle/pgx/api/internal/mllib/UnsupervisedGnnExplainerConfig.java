package oracle.pgx.api.internal.mllib;

/**
 * Settings of an explanation of an UnsupervisedGraphWise model's embedding.
 */
public class UnsupervisedGnnExplainerConfig {

    private int numClusters = 50;

    /**
     * @return the number of clusters the embeddings are grouped in
     */
    public int getNumClusters() {
        return numClusters;
    }

    public void setNumClusters(int numClusters) {
        this.numClusters = numClusters;
    }
}
