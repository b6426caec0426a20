package oracle.pgx.api;

import oracle.pgx.common.PgxId;

/**
 * The vertices of one component of a graph's partition into components.
 *
 * @param <ID> the vertex id type
 */
public class ComponentCollection<ID> extends VertexCollection<ID> {

    public ComponentCollection(PgxGraph graph, PgxId componentNamespace, int index) {
    }
}
