package oracle.pgx.api.frames.schema.datatypes.collection;

import oracle.pgx.api.frames.schema.datatypes.DataType;

/**
 * The type of columns holding sets of values of one type.
 */
public class SetType extends DataType {

    public SetType(DataType valueType) {
    }
}
