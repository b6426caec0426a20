package oracle.pgx.common;

/**
 * Progress of a future on the server.
 */
public enum Progress {
    PENDING, RUNNING, SUCCEEDED, FAILED, ABORTED
}
