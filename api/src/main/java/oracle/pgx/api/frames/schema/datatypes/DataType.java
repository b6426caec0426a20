package oracle.pgx.api.frames.schema.datatypes;

/**
 * The type of a frame column.
 */
public abstract class DataType {
}
