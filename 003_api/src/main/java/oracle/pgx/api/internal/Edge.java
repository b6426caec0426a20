package oracle.pgx.api.internal;

/**
 * An edge as sent on the wire, json {@code {"id": ..}}.
 */
public class Edge {

    private Object id;

    public Edge() {
    }

    public Edge(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Edge[" + id + "]";
    }
}
