package oracle.pgx.api.frames.schema.datatypes.numeric;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of long columns.
 */
public class LongType extends DataType {
}
