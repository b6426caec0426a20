package oracle.pgx.api.mllib;

import java.util.List;
import java.util.Map;

import oracle.pgx.api.PgxGraph;

/**
 * Explanation of a vertex's embedding by an UnsupervisedGraphWise model.
 *
 * @param <ID> the vertex id type
 */
public class UnsupervisedGnnExplanation<ID> extends GnnExplanation<ID> {

    public UnsupervisedGnnExplanation(Map<String, Double> vertexFeatureImportance, PgxGraph importanceGraph,
            String vertexImportanceProperty, List<Double> embedding) {
        super(vertexFeatureImportance, importanceGraph, vertexImportanceProperty, embedding);
    }
}
