package oracle.pgx.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

/**
 * The value of a vector property; its json is the array of its components.
 *
 * @param <T> the component type
 */
public class PgxVect<T> {

    private final List<T> values;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public PgxVect(List<T> values) {
        this.values = values;
    }

    @JsonValue
    public List<T> getValues() {
        return values;
    }
}
