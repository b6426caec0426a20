/*
 * Tells a client about a graph: where it lives, and the label and property names of its vertices
 * and of its edges. Subclasses add the owning database schema or the in-memory vertex and edge
 * counts.
 */
package oracle.gvt.models;

import java.util.List;

/**
 * What a client is told about a graph: where it lives, its labels and property names.
 */
public class GraphInformation {
    private GraphState state;
    private List<String> edgeLabels;
    /**
     * Flat lists of names; nothing here ties a property to its label, unlike GraphSchema.
     */
    private List<String> edgeProperties;
    private List<String> vertexLabels;
    private List<String> vertexProperties;

    public GraphState getState() {
        return state;
    }

    public void setState(GraphState state) {
        this.state = state;
    }

    public List<String> getEdgeLabels() {
        return edgeLabels;
    }

    public void setEdgeLabels(List<String> edgeLabels) {
        this.edgeLabels = edgeLabels;
    }

    public List<String> getEdgeProperties() {
        return edgeProperties;
    }

    public void setEdgeProperties(List<String> edgeProperties) {
        this.edgeProperties = edgeProperties;
    }

    public List<String> getVertexLabels() {
        return vertexLabels;
    }

    public void setVertexLabels(List<String> vertexLabels) {
        this.vertexLabels = vertexLabels;
    }

    public List<String> getVertexProperties() {
        return vertexProperties;
    }

    public void setVertexProperties(List<String> vertexProperties) {
        this.vertexProperties = vertexProperties;
    }
}
