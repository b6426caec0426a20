package oracle.pgx.api.admin.internal;

import oracle.pgx.api.PgxFuture;

/**
 * Control operations used inside PGX, beyond the public {@link oracle.pgx.api.admin.Control}.
 */
public interface InternalControl {

    /**
     * Called once the preloaded graphs are loaded after a deferred start.
     */
    interface DeferredPreloadedGraphLoadedCallback {
    }

    /**
     * Starts the engine with the configuration {@code json}.
     *
     * @param keystorePath key store location, or null
     * @param keystorePassword key store password, or null
     * @param runPostStart whether the post-start phase runs right away
     * @param callback called when deferred preloading finished, or null
     */
    PgxFuture<Void> start(String json, String keystorePath, char[] keystorePassword, boolean runPostStart,
            DeferredPreloadedGraphLoadedCallback callback);

    PgxFuture<Boolean> hasSessions();
}
