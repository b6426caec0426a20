package oracle.pgx.api.admin.internal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.admin.Control;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.PgxConfig;

/**
 * Implements the {@link Control} variants that come down to {@link #start(String, String, char[],
 * boolean, DeferredPreloadedGraphLoadedCallback)} or {@link #updatePgxConfig(String)} with the
 * configuration as json.
 */
public abstract class AbstractControl implements Control, InternalControl {

    @Override
    public PgxFuture<Void> start() {
        return start(Collections.emptyMap());
    }

    @Override
    public PgxFuture<Void> start(Map<PgxConfig.Field, Object> configMap) {
        return startWithJson(JsonUtil.toJson(configMap), null, null);
    }

    @Override
    public PgxFuture<Void> start(InputStream configStream) {
        try {
            return startWithJson(new String(configStream.readAllBytes(), StandardCharsets.UTF_8), null, null);
        } catch (IOException e) {
            return PgxFuture.exceptionallyCompletedFuture(e);
        }
    }

    @Override
    public PgxFuture<Void> start(String configFile) {
        try {
            return startWithJson(Files.readString(Paths.get(configFile)), null, null);
        } catch (IOException e) {
            return PgxFuture.exceptionallyCompletedFuture(e);
        }
    }

    /**
     * Starts with the default configuration and the given key store. The start request carries
     * the key store location and password; the alias is not part of it.
     */
    @Override
    public PgxFuture<Void> start(String keyStoreResourceLocation, String keyStoreAlias, char[] keyStorePassword) {
        return startWithJson(JsonUtil.toJson(Collections.emptyMap()), keyStoreResourceLocation, keyStorePassword);
    }

    private PgxFuture<Void> startWithJson(String json, String keystorePath, char[] keystorePassword) {
        return start(json, keystorePath, keystorePassword, true, null);
    }

    @Override
    public PgxFuture<Void> shutdownNowIfRunning() {
        return isRunning().thenCompose(running -> running ? shutdownNow() : CompletableFuture.completedFuture(null));
    }

    @Override
    public PgxFuture<Void> updatePgxConfig(InputStream newCfg) {
        try {
            return updatePgxConfig(new String(newCfg.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return PgxFuture.exceptionallyCompletedFuture(e);
        }
    }
}
