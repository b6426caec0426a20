package oracle.pgx.api.internal;

/**
 * Paths from one source vertex to every vertex, held by the server.
 */
public interface AllPathsProxy {

    String getId();

    /**
     * Returns the path to the given destination (a vertex id or a {@link Vertex}).
     */
    PathProxy getPath(Object dst);
}
