package oracle.pgx.api.frames.schema.datatypes.temporal;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of timestamp columns.
 */
public class TimestampType extends DataType {
}
