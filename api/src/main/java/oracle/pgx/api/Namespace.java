package oracle.pgx.api;

/**
 * Where a graph's name lives: the session's own graphs or the graphs published to all sessions.
 */
public enum Namespace {
    PRIVATE,
    PUBLIC
}
