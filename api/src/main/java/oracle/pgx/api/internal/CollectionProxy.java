package oracle.pgx.api.internal;

import java.util.Iterator;

import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.PropertyType;

/**
 * A collection held by the server, iterated page by page.
 */
public interface CollectionProxy extends Iterable<Object> {

    String getId();

    int size();

    CollectionType getType();

    PropertyType getElementType();

    /**
     * Whether the elements are read as {@link Vertex} or {@link Edge} objects rather than ids.
     */
    boolean containsWrappedElement();

    @Override
    Iterator<Object> iterator();
}
