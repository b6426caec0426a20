package oracle.pgx.api.frames.schema.datatypes.graph;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of columns holding vertices.
 */
public class VertexType extends DataType {
}
