package oracle.pgx.client;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import oracle.pgx.api.PgxVect;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.Entry;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;

import org.apache.hc.client5.http.fluent.Executor;

/**
 * Iterates over a collection of PGX entries (e.g. pgx
 * vector elements). Subclasses can provide specific types for keys and values.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public abstract class AbstractRemoteEntryIterator<K, V> extends AbstractRemoteIterator<Map.Entry<K, V>> {

    // Can be null in case of vector without keys.
    private final PropertyType keyType;
    private final IdType keyNodeEdgeValueType;
    private final PropertyType valueType;
    private final IdType valueNodeEdgeValueType;
    private final int dimension;

    public AbstractRemoteEntryIterator(
            Executor httpExecutor,
            String requestUrl,
            String proxyId,
            int prefetchSize,
            PropertyType keyType,
            IdType keyNodeEdgeValueType,
            PropertyType valueType,
            IdType valueNodeEdgeValueType

    ) {
        // Dimension 0 means values are scalars, not vectors.
        this(httpExecutor, requestUrl, proxyId, prefetchSize, keyType, keyNodeEdgeValueType, valueType,
                valueNodeEdgeValueType, 0);
    }

    /**
     * valueType must be non-null. keyType may be null for vectors without keys. In that case
     * keyNodeEdgeValueType must be set, because the key class is then taken from it. Any positive
     * dimension makes every value deserialize as PgxVect.
     */
    public AbstractRemoteEntryIterator(
            Executor httpExecutor,
            String requestUrl,
            String proxyId,
            int prefetchSize,
            PropertyType keyType,
            IdType keyNodeEdgeValueType,
            PropertyType valueType,
            IdType valueNodeEdgeValueType,
            int dimension
    ) {
        super(httpExecutor, requestUrl, proxyId, prefetchSize);
        if (valueType == null) {
            throw new IllegalArgumentException("value type cannot be null");
        }
        this.keyType = keyType;
        this.keyNodeEdgeValueType = keyNodeEdgeValueType;
        this.valueType = valueType;
        this.valueNodeEdgeValueType = valueNodeEdgeValueType;
        this.dimension = dimension;
    }

    /**
     * Parses a PGX JSON response to a list of {@link Entry} elements.
     *
     * @param jsonString The PGX JSON response to
     *                   parse.
     * @return a {@link Collection} of the parsed PGX JSON response.
     */
    @Override
    protected Collection<Map.Entry<K, V>> parseResults(String jsonString)
            throws JsonParseException, JsonMappingException, IOException {
        JsonNode node = JsonUtil.readTopLevelJsonToTree(jsonString);

        // a wrapped key is read as a vertex or an edge
        JsonNode isKeyWrappedNode = node.get("keyWrapped");
        boolean isKeyWrapped = false;
        if (isKeyWrappedNode != null) {
            // A missing flag, a JSON null or false all leave the key unwrapped.
            isKeyWrapped = Boolean.TRUE.equals(JsonUtil.fromJsonNode(isKeyWrappedNode, Boolean.class));
        }

        // a wrapped value is read as a vertex or an edge
        JsonNode isValueWrappedNode = node.get("valueWrapped");
        boolean isValueWrapped = false;
        if (isValueWrappedNode != null) {
            isValueWrapped = Boolean.TRUE.equals(JsonUtil.fromJsonNode(isValueWrappedNode, Boolean.class));
        }

        // Keys always pass dimension 0, so a key never resolves to PgxVect, even when the values
        // are vectors.
        Class keyTypeClass = getTypeClass(isKeyWrapped, keyType, keyNodeEdgeValueType, 0);
        Class valueTypeClass = getTypeClass(isValueWrapped, valueType, valueNodeEdgeValueType, dimension);

        // build the entry and collection types explicitly from the resolved classes
        TypeFactory typeFactory = JsonUtil.getTypeFactory();
        // K and V are erased at runtime, so the Entry type is built from the resolved classes.
        // This lets Jackson create the right key and value objects.
        JavaType entryClass = typeFactory.constructParametricType(Entry.class, keyTypeClass, valueTypeClass);
        JavaType collectionClass = typeFactory.constructCollectionType(ArrayList.class, entryClass);

        JsonParser items = JsonUtil.getValues(node, "items");
        return JsonUtil.readValue(items, collectionClass);
    }

    /**
     * The checks run in a fixed order: wrapped first, then vector dimension, then a missing type,
     * then node/edge properties. With a wrapped value, only VERTEX gives Vertex; every other type,
     * including null, gives Edge.
     */
    private Class getTypeClass(
            boolean isWrapped,
            PropertyType type,
            IdType nodeEdgeIdType,
            int dimension
    ) {
        if (isWrapped) {
            if (type == PropertyType.VERTEX) {
                return Vertex.class;
            } else {
                return Edge.class;
            }
        }
        if (dimension > 0) {
            return PgxVect.class;
        } else if (type == null) {
            // With no property type, the id type decides the class, so it must not be null here.
            return nodeEdgeIdType.getTypeClass();
        }
        // Node and edge properties are read as their id type, not as Vertex or Edge objects.
        return type.isNodeOrEdge() ? nodeEdgeIdType.getTypeClass() : type.getTypeClass();
    }

}
