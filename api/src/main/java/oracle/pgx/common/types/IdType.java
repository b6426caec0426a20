package oracle.pgx.common.types;

/**
 * Types of vertex and edge ids.
 */
public enum IdType implements Type {
    INTEGER(Integer.class),
    LONG(Long.class),
    STRING(String.class);

    private final Class<?> typeClass;

    IdType(Class<?> typeClass) {
        this.typeClass = typeClass;
    }

    @Override
    public Class<?> getTypeClass() {
        return typeClass;
    }

    /**
     * Returns the id type whose values are of the given class.
     *
     * @throws IllegalArgumentException if no id type has that class
     */
    public static IdType getTypeFor(Class<?> clazz) {
        for (IdType type : values()) {
            if (type.typeClass == clazz) {
                return type;
            }
        }
        throw new IllegalArgumentException("no id type for " + clazz.getName());
    }
}
