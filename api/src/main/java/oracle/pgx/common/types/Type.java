package oracle.pgx.common.types;

/**
 * A data type with the Java class its values are read as.
 */
public interface Type {

    Class<?> getTypeClass();
}
