package oracle.pgx.api.frames.schema.datatypes.graph;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of columns holding edges.
 */
public class EdgeType extends DataType {
}
