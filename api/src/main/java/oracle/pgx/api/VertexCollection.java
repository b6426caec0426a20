package oracle.pgx.api;

/**
 * A collection of vertices of a graph, held by the server.
 *
 * @param <ID> the vertex id type
 */
public class VertexCollection<ID> {
}
