package oracle.pgx.common.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * A system permission granted to a user, named by the server; json is the name.
 */
public final class PgxGenericPermission {

    private final String name;

    @JsonCreator
    public PgxGenericPermission(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PgxGenericPermission && name.equals(((PgxGenericPermission) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
