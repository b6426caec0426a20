package oracle.pgx.api.internal;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A path found by the server: whether it exists, its cost and its vertex and edge ids in order.
 */
public class PathProxy {

    @JsonProperty("exists")
    private boolean exists;
    private double cost;
    private List<Object> vertices;
    private List<Object> edges;

    public PathProxy() {
    }

    public PathProxy(boolean exists, double cost, List<Object> vertices, List<Object> edges) {
        this.exists = exists;
        this.cost = cost;
        this.vertices = vertices;
        this.edges = edges;
    }

    public boolean exists() {
        return exists;
    }

    public double getCost() {
        return cost;
    }

    public List<Object> getVertices() {
        return vertices;
    }

    public List<Object> getEdges() {
        return edges;
    }
}
