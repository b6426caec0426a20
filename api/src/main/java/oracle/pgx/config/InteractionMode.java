package oracle.pgx.config;

/**
 * How the client gets the value of a remote future: by polling its status first, or by asking
 * for the value at once.
 */
public enum InteractionMode {
    ASYNC_POLLING, BLOCKING
}
