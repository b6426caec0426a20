package oracle.pgx.api;

/**
 * A vertex of a graph, known by its id.
 *
 * @param <ID> the vertex id type
 */
public class PgxVertex<ID> {

    private final ID id;

    public PgxVertex(ID id) {
        this.id = id;
    }

    /**
     * @return the form in which Core takes the vertex: its id
     */
    public Object serialize() {
        return id;
    }
}
