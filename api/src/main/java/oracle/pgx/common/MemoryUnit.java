package oracle.pgx.common;

/**
 * Units of memory sizes.
 */
public enum MemoryUnit {
    BYTE, KILOBYTE, MEGABYTE, GIGABYTE, TERABYTE
}
