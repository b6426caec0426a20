package oracle.pgx.api.frames.schema.datatypes.numeric;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of integer columns.
 */
public class IntegerType extends DataType {
}
