package oracle.pgx.api.internal;

import oracle.pgx.common.types.PropertyType;

/**
 * A value bound to the {@code ?} placeholder at a 1-based index of a prepared PGQL statement.
 */
public class BindVariable {

    public int index;
    public PropertyType type;
    public Object value;

    public BindVariable() {
    }

    public BindVariable(int index, PropertyType type, Object value) {
        this.index = index;
        this.type = type;
        this.value = value;
    }
}
