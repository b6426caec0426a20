package oracle.pgx.api.frames.schema.datatypes.temporal;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of time with time zone columns.
 */
public class TimeWithTimezoneType extends DataType {
}
