package oracle.pgx.api;

import oracle.pgx.common.PgxId;

/**
 * The vertices of one component of a graph's partition into components.
 *
 * @param <ID> the vertex id type
 */
public class ComponentCollection<ID> extends VertexCollection<ID> {

    /** the partition this component belongs to */
    private final PgxId componentNamespace;
    /** the component's index in its partition */
    private final int index;

    public ComponentCollection(PgxGraph graph, PgxId componentNamespace, int index) {
        super(graph);
        this.componentNamespace = componentNamespace;
        this.index = index;
    }
}
