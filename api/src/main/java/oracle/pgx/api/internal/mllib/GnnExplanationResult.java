package oracle.pgx.api.internal.mllib;

import java.util.List;
import java.util.Map;

import oracle.pgx.api.internal.Graph;

/**
 * An explanation of one vertex's embedding as Core returns it.
 */
public class GnnExplanationResult {

    /** importance of each feature (numeric property) of the vertex */
    public Map<String, Double> vertexFeatureImportance;
    /** the vertex's neighbourhood */
    public Graph importanceGraph;
    /** the vertex property of the importance graph that holds each vertex's importance */
    public String vertexImportanceProperty;
    public List<Double> embedding;
}
