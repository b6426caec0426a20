package oracle.pgx.api.internal;

/**
 * An edge as sent on the wire, json {@code {"id": ..}}.
 */
public class Edge {

    private Object id;

    public Object getId() {
        return id;
    }
}
