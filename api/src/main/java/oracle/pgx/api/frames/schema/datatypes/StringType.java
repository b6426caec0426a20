package oracle.pgx.api.frames.schema.datatypes;

/**
 * The type of string columns.
 */
public class StringType extends DataType {
}
