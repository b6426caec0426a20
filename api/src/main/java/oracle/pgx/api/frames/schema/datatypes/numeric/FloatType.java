package oracle.pgx.api.frames.schema.datatypes.numeric;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of float columns.
 */
public class FloatType extends DataType {
}
