package oracle.gvt.models;

import java.util.List;

/**
 * The template of a smart expand request: how many hops to expand and which labels to follow.
 * A null or empty label list follows every label.
 */
public class ExpandTemplate {
    private List<String> vertexLabels;
    private List<String> edgeLabels;
    private int hops = 1;

    public List<String> getVertexLabels() {
        return vertexLabels;
    }

    public void setVertexLabels(List<String> vertexLabels) {
        this.vertexLabels = vertexLabels;
    }

    public List<String> getEdgeLabels() {
        return edgeLabels;
    }

    public void setEdgeLabels(List<String> edgeLabels) {
        this.edgeLabels = edgeLabels;
    }

    public int getHops() {
        return hops;
    }

    public void setHops(int hops) {
        this.hops = hops;
    }
}
