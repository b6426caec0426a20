package oracle.pgx.api.internal;

import java.util.Iterator;
import java.util.function.Function;

import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.api.VertexCollection;
import oracle.pgx.common.PgxId;

/**
 * The components of a graph partition held by the server.
 */
public interface ComponentsProxy {

    String getId();

    /**
     * Returns the namespace of the component collections.
     */
    PgxId getComponentNamespace();

    <ID> Iterator<VertexCollection<ID>> getVertexCollectionIterator(PgxGraph graph,
            Function<ID, PgxVertex<ID>> vertexConstructor);

    /**
     * Returns the number of components.
     */
    long size();

    /**
     * Returns the id of the vertex property holding each vertex's component.
     */
    PgxId getPropertyId();

    /**
     * Returns the component of the given vertex (an id or a {@link Vertex}).
     */
    long getComponentIdForNode(Object node);
}
