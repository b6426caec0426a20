package oracle.pgx.api.frames.schema.datatypes.temporal;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of time columns.
 */
public class TimeType extends DataType {
}
