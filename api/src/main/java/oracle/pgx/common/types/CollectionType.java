package oracle.pgx.common.types;

/**
 * Kinds of collections: unordered sets of distinct elements, or sequences.
 */
public enum CollectionType {
    SET, SEQUENCE
}
