package oracle.pgx.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * Identifier of an object held by the server; json is its plain string.
 */
public final class PgxId {

    private final String id;

    @JsonCreator
    public PgxId(String id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    @JsonValue
    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PgxId && id.equals(((PgxId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
