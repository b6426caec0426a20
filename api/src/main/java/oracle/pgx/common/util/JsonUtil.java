/*
 * Holds one static Jackson ObjectMapper, configured when the class loads, and exposes it for
 * writing values to strings, reading from strings, trees and parsers, and building JavaTypes
 * through its TypeFactory. Generic targets such as lists need such a JavaType, so callers build it
 * with getTypeFactory and pass it to fromJson or readValue.
 */
package oracle.pgx.common.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The one Jackson mapper of client and server: unknown properties are ignored and enum names are
 * read in any case.
 */
public final class JsonUtil {

    /**
     * Disabling FAIL_ON_UNKNOWN_PROPERTIES lets a payload carry fields the target class lacks
     * without failing the read.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .build();

    private JsonUtil() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Write errors become unchecked so callers need no throws clause; the read methods
            // instead propagate IOException.
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJson(String json, JavaType type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    public static TypeFactory getTypeFactory() {
        return MAPPER.getTypeFactory();
    }

    public static JsonNode readTopLevelJsonToTree(String json) throws IOException {
        return MAPPER.readTree(json);
    }

    /**
     * Returns a parser over the given field of the node (a missing field reads as null).
     */
    public static JsonParser getValues(JsonNode node, String fieldName) {
        // path never returns null, so an absent field still yields a parser; passing the mapper
        // makes it the parser's codec, so readValueAs works on it.
        return node.path(fieldName).traverse(MAPPER);
    }

    public static <T> T readValue(JsonParser parser, JavaType type) throws IOException {
        return MAPPER.readValue(parser, type);
    }

    public static <T> T fromJsonNode(JsonNode node, Class<T> clazz) throws IOException {
        // Tree conversion applies the same unknown-field and enum-case rules as reading from a
        // string.
        return MAPPER.treeToValue(node, clazz);
    }
}
