package oracle.pgx.api.frames.schema.datatypes.temporal;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of date columns.
 */
public class LocalDateType extends DataType {
}
