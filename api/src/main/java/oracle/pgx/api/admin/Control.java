package oracle.pgx.api.admin;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.beta.annotation.BetaApi;
import oracle.pgx.common.MemoryUnit;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.auth.PgxGenericPermission;
import oracle.pgx.common.pojo.admin.CacheStatistics;
import oracle.pgx.common.pojo.admin.GraphInfo;
import oracle.pgx.common.pojo.admin.MemoryInfo;
import oracle.pgx.common.pojo.admin.PoolInfo;
import oracle.pgx.common.pojo.admin.ResourceElasticityStatus;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.PgxConfigBuilder;

/**
 * This interface controls the PGX server. It is used to control the PGX server from an embedded / non-remote session.
 */
public interface Control {

    /**
     * Access future map with this key
     */
    String FUTURE_MAP_KEY = "FUTURE_MAP";

    /**
     * Access property proxy map with this key
     */
    String PROPERTY_PROXY_MAP_KEY = "PROPERTY_PROXY_MAP";

    /**
     * Access all paths proxy map with this key
     */
    String ALL_PATHS_PROXY_MAP_KEY = "ALL_PATHS_PROXY_MAP";

    /**
     * Access collection proxy map with this key
     */
    String COLLECTION_PROXY_MAP_KEY = "COLLECTION_PROXY_MAP";

    /**
     * Access components proxy map with this key
     */
    String COMPONENTS_PROXY_MAP_KEY = "COMPONENTS_PROXY_MAP";

    /**
     * Access map proxy map with this key
     */
    String MAP_PROXY_MAP_KEY = "MAP_PROXY_MAP";

    /**
     * Access PGQL result cache map with this key
     */
    String PGQL_RESULTS_KEY = "PGQL_RESULTS_MAP";

    /**
     * Returns the version of the PGX engine.
     * 
     * @return the PGX version.
     */
    PgxFuture<String> getVersion();

    /**
     * Returns information about the PGX version, git commit and build time.
     * 
     * @return PGX version information.
     */
    PgxFuture<VersionInfo> getExtendedVersion();

    /**
     * Returns the current PGX configuration. Returned map will contain mapping from {@link PgxConfig.Field} to
     * configuration value.
     * 
     * @return the current configuration.
     */
    PgxFuture<Map<PgxConfig.Field, Object>> getPgxConfig();

    /**
     * Returns the current PGX configuration as a {@link PgxConfig} object.
     * 
     * @return the current configuration.
     */
    default PgxFuture<PgxConfig> getPgxConfigObject() {
        // The map from getPgxConfig is turned into a PgxConfig only after that future completes.
        // If the lookup fails, the builder never runs and the failure is carried by the returned
        // future. If the builder throws on the map, that exception also surfaces through the
        // returned future rather than at this call. Each call builds a fresh PgxConfig from the
        // current values, so later changes made through updatePgxConfig show up only on a new
        // call.
        return getPgxConfig().thenApply(values -> new PgxConfigBuilder(values).build());
    }

    /**
     * Starts the PGX server.
     * 
     * @return a future
     */
    PgxFuture<Void> start();

    /**
     * Starts the PGX server with the given configuration options.
     * 
     * @return a future
     */
    default PgxFuture<Void> start(PgxConfig config) {
        // Only the values set explicitly on config are forwarded, not its defaults. The map
        // overload layers them over the default configuration, so any field left unset in config
        // falls back to the server default. A null config throws NullPointerException here, before
        // any start request is made.
        return start(config.getValuesWithoutDefaults());
    }

    /**
     * Starts the PGX server with the given configuration options. The given map will be concatenated with the default
     * configuration. Default values can be overwritten.
     * 
     * @param configMap  map configuration
     * @return a future
     */
    PgxFuture<Void> start(Map<PgxConfig.Field, Object> configMap);

    /**
     * Starts the PGX server with options of the given input stream. The configuration data will be concatenated with
     * the default configuration. Default values can be overwritten.
     * 
     * @param configStream  configuration provided as input stream
     * @return a future
     */
    PgxFuture<Void> start(InputStream configStream);

    /**
     * Starts the PGX server with options of the given file. The configuration data will be concatenated with the
     * default configuration. Default values can be overwritten.
     * 
     * @param configFile  configuration file
     * @return a future
     */
    PgxFuture<Void> start(String configFile);

    /**
     * Starts secure PGX server with the given key store.
     * 
     * @param keyStoreResourceLocation  key store resource location
     * @param keyStoreAlias  key store alias
     * @param keyStorePassword  key store password
     *
     * @return a future
     */
    PgxFuture<Void> start(String keyStoreResourceLocation, String keyStoreAlias, char[] keyStorePassword);

    /**
     * Checks if the PGX server is running.
     * 
     * @return Whether the PGX server is running
     */
    PgxFuture<Boolean> isRunning();

    /**
     * Checks if the PGX engine is ready. This may depend on the memory configuration and whether graph preloading has
     * completed. If <code>false</code> is returned, this might be an indicator of the PGX engine being overloaded.
     * 
     * @return <code>true</code> if the PGX engine is ready, <code>false</code> otherwise
     */
    PgxFuture<Boolean> isReady();

    /**
     * Checks if all preloaded graphs are available in PGX, see also {@link #isReady()}.
     *
     * @return <code>true</code> if all preloaded graphs are available, <code>false</code> otherwise.
     */
    PgxFuture<Boolean> isGraphPreloadingDone();

    /**
     * Triggers asynchronous shutdown of the PGX engine if it is running.
     * 
     * @return a future
     */
    PgxFuture<Void> shutdownNowIfRunning();

    /**
     * Shuts down the PGX engine with the given timeout. The future returns <code>true</code> if successful
     * <code>false</code> otherwise.
     * 
     * @param timeout  The maximum time to wait for the PGX engine to fully shutdown
     * @param unit  The time unit of the timeout argument
     * @return <code>true</code> if successful <code>false</code> otherwise
     */
    PgxFuture<Boolean> shutdown(long timeout, TimeUnit unit);

    /**
     * Shuts down PGX server and waits until the shutdown is completed.
     * 
     * @return a future
     */
    PgxFuture<Void> shutdownNow();

    /**
     * Returns information about sessions.
     * 
     * @return the session information
     * @deprecated
     */
    @Deprecated
    PgxFuture<Collection<SessionInfo>> getSessionInfos();

    /**
     * Returns information about the graphs loaded into PGX.
     * 
     * @return the graph information
     * @deprecated
     */
    @Deprecated
    PgxFuture<Collection<GraphInfo>> getGraphInfos();

    /**
     * Removes graphs from PGX that have no properties. If nodeStates or edgeStates are allocated, they will not be
     * freed.
     * 
     * @return the modified graphs cache info.
     */
    PgxFuture<CacheStatistics> freeCachedMemory();

    /**
     * Removes graphs from PGX that have no properties. If nodeStates or edgeStates are allocated, they will not be
     * freed.
     *
     * @param cutoffRatio  the cutoff ratio in the range from 0.0 to 1.0 indicating the desired target cache size
     *            relative to the total amount of memory available to PGX
     * @return the modified graphs cache info
     */
    PgxFuture<CacheStatistics> freeCachedMemory(double cutoffRatio);

    /**
     * Unpin a graph in the shared repository from memory, but keep it available for using in new sessions. The graph
     * will not be removed from storage and therefore can be reloaded into memory any time in a new session.
     *
     * @param graphName the name of a graph that should be unpinned from memory.
     * @return a future
     */
    PgxFuture<Void> unpinGraph(String graphName);

    /**
     * Returns information about the given session.
     * 
     * @param sessionId  the identifier of the session for which we want information .
     * @return the session information.
     * @deprecated
     */
    @Deprecated
    PgxFuture<SessionInfo> getSessionInfo(String sessionId);

    /**
     * Returns information about the given session.
     * 
     * @param sessionContext  the session context for which we want information .
     * @return the session information.
     * @deprecated
     */
    @Deprecated
    default PgxFuture<SessionInfo> getSessionInfo(SessionContext sessionContext) {
        // Delegates to the identifier-based overload, so both variants return the same information
        // for the same session. A null sessionContext throws NullPointerException synchronously
        // here instead of failing the returned future. The context is used only for its session
        // id; nothing else from it reaches the lookup.
        return getSessionInfo(sessionContext.getSessionId());
    }

    /**
     * Returns information about the given graph.
     * 
     * @param graphName  the name of the graph for which we want information .
     * @return the graph information.
     * @deprecated
     */
    @Deprecated
    PgxFuture<GraphInfo> getGraphInfo(String graphName);

    /**
     * Returns information about the given graph.
     *
     * @param graphName  the name of the graph for which we want information .
     * @param ownerName  the owner of the graph for which we want information.
     * @return the graph information.
     * @deprecated
     */
    @Deprecated
    PgxFuture<GraphInfo> getGraphInfo(String graphName, String ownerName);

    /**
     * Returns memory information on heap and off heap memory usage.
     * 
     * @return memory information.
     * @deprecated
     */
    @Deprecated
    PgxFuture<MemoryInfo> getMemoryInfo();

    /**
     * Returns information about a given thread pool.
     * 
     * @param poolType  the type of the thread pool for which we want information.
     * @return the thread pool information.
     * @deprecated
     */
    @Deprecated
    PgxFuture<PoolInfo> getThreadPoolInfo(PoolType poolType);

    /**
     * Returns the current state of the PGX server. For an embedded PGX server the state will contain the "status" and
     * "version" fields. A remote PGX server contains additional fields like the "grizzly" version, "git.commit" or the
     * "licence.valid-until" time.
     *
     * @return the current state of the PGX server.
     */
    @BetaApi
    PgxFuture<JsonNode> getServerState();

    /**
     * Returns information regarding server memory usage. Currently, server memory usage is represented solely by the
     * total amount of usable memory allocated to PGX. It may contain the "cluster" or "single" field.
     *
     * @return server memory usage information
     */
    @BetaApi
    PgxFuture<JsonNode> getServerMemoryUsage();

    /**
     * Returns information about all sessions on the server.
     * The resulting {@code JsonNode} contains, for each active session, fields about session properties like
     * creation time and time of last activity. Some fields of {@code JsonNode} are visible to all callers, but
     * some are only visible to site administrators, or users with permission to read the session.
     *
     * @return a future
     */
    @BetaApi
    PgxFuture<JsonNode> getUsersSessionsInfo();

    /**
     * Returns information about all graphs loaded on the server.
     * The resulting {@code JsonNode} contains, for each loaded graph, fields about size,
     * memory usage, partitioned, stale, load time, graph properties and other graph information.
     * Some fields of {@code JsonNode} are visible to all callers, but some are only visible to
     * site administrators, or users with permission to read the graph.
     *
     * @return a future
     */
    @BetaApi
    PgxFuture<JsonNode> getUsersGraphsInfo();

    /**
     * Kills the session with the given ID.
     * 
     * @param sessionId  the ID of the session to kill.
     * @return a future
     */
    PgxFuture<Void> killSession(String sessionId);

    /**
     * Modifies the session idle timeout value of the given session to the given value.
     * 
     * @param sessionId  the session ID
     * @param timeout  the amount of time after which the session will be destroyed if idle
     * @param timeUnit  Time unit for <code>timeout</code>
     * @return a future
     */
    PgxFuture<Void> setSessionIdleTimeout(String sessionId, long timeout, TimeUnit timeUnit);

    /**
     * Adds associated data to the session information.
     *
     * @param sessionId  the session ID
     * @param key  the key of the map
     * @param value  the value of the map
     */
    void addUserData(String sessionId, String key, Object value);

    /**
     * Returns the data that has been associated with a given session with a the provided String value.
     *
     * @param sessionContext  the session context
     * @param key  the key of the map
     * @return The previous user data associated with the key or <code>null</code> if no such value exists.
     */
    Object getUserData(SessionContext sessionContext, String key);

    /**
     * Adds the given host to the list of execution hosts.
     * 
     * @param hostName  the hostname of the host to be added.
     * @return a future
     */
    PgxFuture<JsonNode> addHost(String hostName);

    /**
     * Removes the given host from the list of execution hosts. If the host was not cleanly removed, then the result
     * will contain a <code>cleanRemoval</code> Boolean indicating a disrupted removal.
     * 
     * @param hostName  the hostname of the host to be removed.
     * @return a future
     */
    PgxFuture<JsonNode> removeHost(String hostName);

    /**
     * Updates the configuration of the PGX server while it is running.
     * 
     * @param newCfg  the new configuration.
     * @return a future
     */
    default PgxFuture<Void> updatePgxConfig(PgxConfig newCfg) {
        // As with start(PgxConfig), only explicitly set values are forwarded. The map overload
        // merges them with the default configuration, so fields not set in newCfg are applied as
        // their defaults, not kept at their current running values. A null newCfg throws
        // NullPointerException here, before any update is sent.
        return updatePgxConfig(newCfg.getValuesWithoutDefaults());
    }

    /**
     * Updates the configuration of the PGX server while it is running. The given map will be concatenated with the
     * default configuration. Default values can be overwritten.
     * 
     * @param newCfg  the new configuration.
     * @return a future
     */
    PgxFuture<Void> updatePgxConfig(Map<PgxConfig.Field, Object> newCfg);

    /**
     * Updates the configuration of the PGX server while it is running. The configuration data will be concatenated with
     * the default configuration. Default values can be overwritten.
     * 
     * @param newCfg  the new configuration.
     * @return a future
     */
    PgxFuture<Void> updatePgxConfig(InputStream newCfg);

    /**
     * Updates the configuration of the PGX server while it is running. The configuration data will be concatenated with
     * the default configuration. Default values can be overwritten.
     * 
     * @param newCfg  the new configuration.
     * @return a future
     */
    PgxFuture<Void> updatePgxConfig(String newCfg);

    /**
     * Modifies the session max memory size of the given session to the given value.
     * 
     * @param sessionId  the session ID
     * @param size the maximum memory size of the session
     * @param memoryUnit the unit of memory
     * @return a future
     */
    PgxFuture<Void> setSessionMaxMemorySize(String sessionId, int size, MemoryUnit memoryUnit);

    /**
     * Updates the maximum attainable memory size limit of a session of this server
     * @param size  total memory size in memoryUnit to set to the limit
     * @param memoryUnit memory unit
     * @return a future
     */
    PgxFuture<Void> updateMaxAttainableResources(int size, MemoryUnit memoryUnit);

    /**
     * Returns the name of the user associated with the current session.
     * 
     * @return the name of the user associated with the current session.
     */
    PgxFuture<String> getUsername();

    /**
     * Returns the roles granted to the user associated with the current session.
     * 
     * @return the roles of the user associated with the current session.
     */
    PgxFuture<Set<String>> getUserRoles();

    /**
     * Returns the system permissions granted to the user associated with the current session.
     *
     * @return the system permissions granted to the user associated with the current session.
     */
    PgxFuture<Set<PgxGenericPermission>> getSystemPermissions();

    /**
     * Returns the status of resource elasticity.
     * 
     * @return the status of resource elasticity.
     */
    PgxFuture<ResourceElasticityStatus> getResourceElasticityStatus();

}
