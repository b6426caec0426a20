package oracle.pgx.api.mllib;

import java.util.List;
import java.util.Map;

import oracle.pgx.api.PgxGraph;

/**
 * Why a GraphWise model embeds a vertex as it does.
 *
 * @param <ID> the vertex id type
 */
public class GnnExplanation<ID> {

    private final Map<String, Double> vertexFeatureImportance;
    private final PgxGraph importanceGraph;
    private final String vertexImportanceProperty;
    private final List<Double> embedding;

    public GnnExplanation(Map<String, Double> vertexFeatureImportance, PgxGraph importanceGraph,
            String vertexImportanceProperty, List<Double> embedding) {
        this.vertexFeatureImportance = vertexFeatureImportance;
        this.importanceGraph = importanceGraph;
        this.vertexImportanceProperty = vertexImportanceProperty;
        this.embedding = embedding;
    }

    /**
     * @return the importance of each feature of the vertex
     */
    public Map<String, Double> getVertexFeatureImportance() {
        return vertexFeatureImportance;
    }

    /**
     * @return the vertex's neighbourhood
     */
    public PgxGraph getImportanceGraph() {
        return importanceGraph;
    }

    /**
     * @return the name of the importance graph's vertex property holding each vertex's importance
     */
    public String getVertexImportanceProperty() {
        return vertexImportanceProperty;
    }

    public List<Double> getEmbedding() {
        return embedding;
    }
}
