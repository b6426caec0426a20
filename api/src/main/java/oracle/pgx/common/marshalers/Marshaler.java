package oracle.pgx.common.marshalers;

import java.io.IOException;

import oracle.pgx.common.util.JsonUtil;

/**
 * Converts values of one type from and to their json form on the wire.
 */
public interface Marshaler<T> {

    T unmarshal(String json) throws IOException;

    default String marshal(T value) throws IOException {
        return JsonUtil.toJson(value);
    }
}
