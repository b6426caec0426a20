/*
 * Maps each vertex label and each edge label to the names of the properties it carries.
 */
package oracle.gvt.models;

import java.util.List;
import java.util.Map;

/**
 * The labels of a graph, each with the names of its properties.
 */
public class GraphSchema {
    /**
     * Null until set; keys are label names.
     */
    private Map<String, List<String>> vertexLabels;
    private Map<String, List<String>> edgeLabels;

    public Map<String, List<String>> getVertexLabels() {
        return vertexLabels;
    }

    public void setVertexLabels(Map<String, List<String>> vertexLabels) {
        this.vertexLabels = vertexLabels;
    }

    public Map<String, List<String>> getEdgeLabels() {
        return edgeLabels;
    }

    public void setEdgeLabels(Map<String, List<String>> edgeLabels) {
        this.edgeLabels = edgeLabels;
    }
}
