/*
 * Holds, as shared stateless constants, one marshaler per value type exchanged between client and
 * server. Most wrap a GenericMarshaler around a JavaType, built from TYPES when the type is a
 * generic collection or map; the rest are lambdas that read the json tree themselves. Every
 * marshaler but EXCEPTION_MARSHALER writes through the Marshaler default, JsonUtil.toJson.
 */
package oracle.pgx.common.marshalers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.Self;
import oracle.pgx.common.auth.PgxGenericPermission;
import oracle.pgx.common.pojo.admin.CacheStatistics;
import oracle.pgx.common.pojo.admin.GraphInfo;
import oracle.pgx.common.pojo.admin.MemoryInfo;
import oracle.pgx.common.pojo.admin.PoolInfo;
import oracle.pgx.common.pojo.admin.ResourceElasticityStatus;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.PgxConfig;

/**
 * The marshalers of the values that client and server exchange.
 */
public final class Marshalers {

    /**
     * Erasure keeps a Class from naming Set<String>, so the generic marshalers below get their
     * full element and key types as JavaTypes built here.
     */
    private static final TypeFactory TYPES = JsonUtil.getTypeFactory();

    /** Ignores the body and yields null. */
    public static final Marshaler<Void> VOID_MARSHALER = json -> null;

    public static final Marshaler<Boolean> BOOLEAN_MARSHALER = new GenericMarshaler<>(Boolean.class);

    /** A json string, e.g. {@code "1.0.0"}. */
    public static final Marshaler<String> STRING_MARSHALER = new GenericMarshaler<>(String.class);

    /** A string wrapped in an object, {@code {"value": "scott"}}. */
    public static final Marshaler<String> WRAPPED_STRING_MARSHALER =
            json -> JsonUtil.readTopLevelJsonToTree(json).path("value").asText(null);

    public static final Marshaler<Set<String>> STRING_SET_MARSHALER =
            new GenericMarshaler<>(TYPES.constructCollectionType(Set.class, String.class));

    public static final Marshaler<AsyncStatus> ASYNC_STATUS_MARSHALER = new GenericMarshaler<>(AsyncStatus.class);

    /**
     * An exception as {@code {"type": "<class name>", "message": "<message>"}}. The exception is
     * rebuilt as its own class when that is a {@link Throwable} with a (String) constructor, else
     * as a RuntimeException with message {@code "<type>: <message>"}.
     */
    public static final Marshaler<Throwable> EXCEPTION_MARSHALER = new Marshaler<Throwable>() {
        @Override
        public Throwable unmarshal(String json) throws IOException {
            JsonNode node = JsonUtil.readTopLevelJsonToTree(json);
            // A missing type gives the empty string, which Class.forName cannot load, so the
            // fallback is used.
            String type = node.path("type").asText();
            // A missing message gives null rather than the empty string.
            String message = node.path("message").asText(null);
            try {
                // Passing false loads the class without running its static initializers; the
                // lookup goes through the class loader of Marshalers.
                Class<?> clazz = Class.forName(type, false, Marshalers.class.getClassLoader());
                if (Throwable.class.isAssignableFrom(clazz)) {
                    // Needs a public one-argument String constructor; without one
                    // NoSuchMethodException sends the case to the fallback.
                    Constructor<?> constructor = clazz.getConstructor(String.class);
                    // Abstract classes or a throwing constructor also end in the fallback, as
                    // their errors are ReflectiveOperationExceptions.
                    return (Throwable) constructor.newInstance(message);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // not a class here: falls back below
            }
            // Example: type x.y.Gone with message no graph, when that class cannot be loaded here,
            // becomes RuntimeException "x.y.Gone: no graph".
            return new RuntimeException(type + ": " + message);
        }

        @Override
        public String marshal(Throwable value) {
            ObjectNode node = JsonNodeFactory.instance.objectNode();
            // Only the class name and message are sent; stack trace and cause are dropped.
            node.put("type", value.getClass().getName());
            // A null message is written as json null, which unmarshal reads back as null.
            node.put("message", value.getMessage());
            return JsonUtil.toJson(node);
        }
    };

    /**
     * Values stay untyped, so Jackson reads them as maps, lists, strings, numbers or booleans as
     * the json holds them.
     */
    public static final Marshaler<Map<PgxConfig.Field, Object>> PGX_CONFIG_MARSHALER =
            new GenericMarshaler<>(TYPES.constructMapType(Map.class, PgxConfig.Field.class, Object.class));

    public static final Marshaler<Collection<SessionInfo>> SESSION_INFO_COLLECTION_MARSHALER =
            new GenericMarshaler<>(TYPES.constructCollectionType(Collection.class, SessionInfo.class));

    public static final Marshaler<Collection<GraphInfo>> GRAPH_INFO_COLLECTION_MARSHALER =
            new GenericMarshaler<>(TYPES.constructCollectionType(Collection.class, GraphInfo.class));

    public static final Marshaler<SessionInfo> SESSION_INFO_MARSHALER = new GenericMarshaler<>(SessionInfo.class);

    public static final Marshaler<GraphInfo> GRAPH_INFO_MARSHALER = new GenericMarshaler<>(GraphInfo.class);

    public static final Marshaler<CacheStatistics> CACHE_STATISTICS_MARSHALER =
            new GenericMarshaler<>(CacheStatistics.class);

    public static final Marshaler<MemoryInfo> MEMORY_INFO_MARSHALER = new GenericMarshaler<>(MemoryInfo.class);

    public static final Marshaler<PoolInfo> POOL_INFO_MARSHALER = new GenericMarshaler<>(PoolInfo.class);

    /**
     * Gives the parsed tree itself with no binding to a class.
     */
    public static final Marshaler<JsonNode> JSON_NODE_MARSHALER = JsonUtil::readTopLevelJsonToTree;

    /**
     * Each json string becomes a PgxGenericPermission through its creator; repeated names collapse
     * since equality is by name.
     */
    public static final Marshaler<Set<PgxGenericPermission>> GENERIC_PERMISSION_SET_MARSHALER =
            new GenericMarshaler<>(TYPES.constructCollectionType(Set.class, PgxGenericPermission.class));

    public static final Marshaler<ResourceElasticityStatus> RESOURCE_ELASTICITY_STATUS_MARSHALER =
            new GenericMarshaler<>(ResourceElasticityStatus.class);

    public static final Marshaler<PathProxy> PATH_PROXY_MARSHALER = new GenericMarshaler<>(PathProxy.class);

    public static final Marshaler<Self> SELF_MARSHALER = new GenericMarshaler<>(Self.class);

    /**
     * Not instantiable; the class is used only through its constants.
     */
    private Marshalers() {
    }
}
