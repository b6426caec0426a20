package oracle.pgx.api.frames.schema.datatypes.spatial;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of columns holding 2D points.
 */
public class Point2dType extends DataType {
}
