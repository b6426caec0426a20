package oracle.pgx.api.frames.schema.datatypes.temporal;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of timestamp with time zone columns.
 */
public class TimestampWithTimezoneType extends DataType {
}
