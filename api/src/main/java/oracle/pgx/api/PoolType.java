package oracle.pgx.api;

/**
 * Thread pools of the engine: the one running analyses and the one loading and storing data.
 */
public enum PoolType {
    ANALYSIS, IO
}
