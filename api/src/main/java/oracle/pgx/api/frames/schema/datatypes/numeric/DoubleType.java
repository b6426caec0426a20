package oracle.pgx.api.frames.schema.datatypes.numeric;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of double columns.
 */
public class DoubleType extends DataType {
}
