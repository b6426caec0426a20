package oracle.pgx.api.internal;

/**
 * A vertex as sent on the wire, json {@code {"id": ..}}.
 */
public class Vertex {

    private Object id;

    public Vertex() {
    }

    public Vertex(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Vertex[" + id + "]";
    }
}
