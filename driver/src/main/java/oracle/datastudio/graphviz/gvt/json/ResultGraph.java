/*
 * Holds the graph part of a NETWORK result. GvtFormatter fills it with each vertex and edge once
 * per distinct id, in the order the rows first show them, Jackson writes it under "graph", and
 * ResultBoth reads it back.
 */
package oracle.datastudio.graphviz.gvt.json;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The graph of a NETWORK result: its vertices and edges.
 */
public class ResultGraph {
    /**
     * Starts empty, so a graph whose lists are never set still writes empty arrays, not null.
     */
    private List<Vertex> vertices = new ArrayList<>();
    private List<Edge> edges = new ArrayList<>();

    public List<Vertex> getVertices() {
        return vertices;
    }

    public void setVertices(List<Vertex> vertices) {
        this.vertices = vertices;
    }

    public List<Edge> getEdges() {
        return edges;
    }

    public void setEdges(List<Edge> edges) {
        this.edges = edges;
    }

    /**
     * A vertex or an edge: its id, labels and property values by name.
     */
    public abstract static class Element {
        /**
         * Kept as text; GvtFormatter tells elements apart by this string, so two ids that print
         * the same count as one.
         */
        private String id;
        private List<String> labels;
        /**
         * GvtFormatter stores numbers and booleans as they are and anything else as text, and
         * leaves out null values.
         */
        private Map<String, Object> properties;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public List<String> getLabels() {
            return labels;
        }

        public void setLabels(List<String> labels) {
            this.labels = labels;
        }

        public Map<String, Object> getProperties() {
            return properties;
        }

        public void setProperties(Map<String, Object> properties) {
            this.properties = properties;
        }
    }

    public static class Vertex extends Element {
    }

    /**
     * An edge, from the vertex with id source to the vertex with id target.
     */
    @JsonPropertyOrder({"id", "source", "target", "labels", "properties"})
    public static class Edge extends Element {
        // Swapped with target when an edge matched in either direction turns out to be reversed in
        // its row.
        private String source;
        private String target;

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }
}
