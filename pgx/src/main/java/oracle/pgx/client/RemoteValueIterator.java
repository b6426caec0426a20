/*
 * Turns each page of JSON fetched by the inherited remote iteration into a typed collection of
 * values. The constructor hands the HTTP executor, URL, proxy id and prefetch size to the base
 * class and keeps the value type and wrapped-entities flag. parseResults reads both on every page
 * to pick the element class Jackson deserializes into: the vertex or edge wrapper, or the value
 * type's own class.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.Type;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.JsonUtil;

import org.apache.hc.client5.http.fluent.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RemoteValueIterator<K> extends AbstractRemoteIterator<K> {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteValueIterator.class);

    private final Type valueType;
    /**
     * Boxed, so it may be null; only TRUE selects wrapped entities, and null behaves like false.
     */
    private final Boolean wrappedEntities;

    public RemoteValueIterator(Executor httpExecutor, String requestUrl, String proxyId, int prefetchSize, Type valueType, Boolean wrappedEntities) {
        super(httpExecutor, requestUrl, proxyId, prefetchSize);
        this.valueType = valueType;
        this.wrappedEntities = wrappedEntities;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Collection<K> parseResults(String jsonString) throws JsonParseException, JsonMappingException, IOException {
        if (valueType != null) {
            JavaType collectionClass;
            // Boolean.TRUE.equals avoids unboxing a null flag, which would throw a
            // NullPointerException.
            if (Boolean.TRUE.equals(wrappedEntities)) {
                if (valueType == PropertyType.VERTEX) {
                    collectionClass = JsonUtil.getTypeFactory().constructCollectionType(ArrayList.class, Vertex.class);
                } else if (valueType == PropertyType.EDGE) {
                    collectionClass = JsonUtil.getTypeFactory().constructCollectionType(ArrayList.class, Edge.class);
                } else {
                    // Wrapped entities exist only for vertex and edge types, so any other value
                    // type fails here instead of being read as the wrong class.
                    throw new IllegalStateException(ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", valueType));
                }
            } else {
                collectionClass = JsonUtil.getTypeFactory().constructCollectionType(ArrayList.class, valueType.getTypeClass());
            }
            JsonNode node = JsonUtil.readTopLevelJsonToTree(jsonString);
            // Values are read from the "items" field of the top-level object, not from the root
            // itself.
            JsonParser items = JsonUtil.getValues(node, "items");
            // Unchecked: it only holds if the caller's K matches the element class chosen from
            // valueType above.
            return JsonUtil.readValue(items, collectionClass);
        } else {
            // No value type is taken to mean the list is empty => we return an empty list
            LOG.warn("valueType is null, I assume this means there was no entries in the List. Returning empty List.");
            // Collections.emptyList is immutable, so callers cannot add to this result.
            return Collections.emptyList();
        }
    }
}
