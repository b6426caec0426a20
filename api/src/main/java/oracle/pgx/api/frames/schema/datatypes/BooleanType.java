package oracle.pgx.api.frames.schema.datatypes;

/**
 * The type of boolean columns.
 */
public class BooleanType extends DataType {
}
