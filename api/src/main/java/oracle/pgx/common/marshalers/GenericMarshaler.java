/*
 * Reads json into a Jackson type fixed at construction and writes through the Marshaler default.
 */
package oracle.pgx.common.marshalers;

import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;

import oracle.pgx.common.util.JsonUtil;

/**
 * Reads values of a given (possibly generic) type with {@link JsonUtil}.
 */
public class GenericMarshaler<T> implements Marshaler<T> {

    private final JavaType type;

    public GenericMarshaler(Class<T> clazz) {
        // Wraps a plain class as a JavaType; generic types such as Set<String> need the other
        // constructor.
        this(JsonUtil.getTypeFactory().constructType(clazz));
    }

    public GenericMarshaler(JavaType type) {
        this.type = type;
    }

    @Override
    public T unmarshal(String json) throws IOException {
        return JsonUtil.fromJson(json, type);
    }
}
