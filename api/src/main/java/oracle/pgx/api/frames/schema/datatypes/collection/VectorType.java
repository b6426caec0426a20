package oracle.pgx.api.frames.schema.datatypes.collection;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of columns holding vectors of a fixed dimension.
 */
public class VectorType extends DataType {

    public VectorType(DataType componentType, int dimension) {
    }
}
