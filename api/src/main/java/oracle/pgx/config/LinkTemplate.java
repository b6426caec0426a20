/*
 * Maps each server REST endpoint to a path under the base URL, grouped under control, cluster and
 * core prefixes. generateUrl joins the base and the path and substitutes URL-encoded ids for the
 * placeholders.
 */
package oracle.pgx.config;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Paths of the server's REST resources, relative to the base URL; each {@code {id}} is filled by
 * {@link #generateUrl(URI, String...)}.
 */
public enum LinkTemplate {
    PGX_CONFIG("control/v1/config"),
    START_ENGINE("control/v1/start"),
    ENGINE_IS_RUNNING("control/v1/isRunning"),
    ENGINE_IS_READY("control/v1/isReady"),
    IS_GRAPH_PRELOADING_DONE("control/v1/isGraphPreloadingDone"),
    SHUTDOWN_ENGINE("control/v1/shutdown"),
    SESSIONS_INFOS("control/v1/sessions"),
    SESSION_SELF("control/v1/session"),
    SHARED_GRAPHS("control/v1/graphs"),
    SHARED_GRAPH_INFO("control/v1/sharedGraph"),
    GRAPH_INFO("control/v1/graph"),
    MEMORY_CLEANUP("control/v1/memoryCleanup"),
    ADMIN_UNPIN("control/v1/unpinGraph"),
    MEMORY_INFO("control/v1/memoryInfo"),
    THREAD_POOL_INFO("control/v1/threadPoolInfo"),
    SERVER_STATE("control/v1/serverState"),
    SERVER_MEMORY_USAGE("control/v1/serverMemoryUsage"),
    USERS_SESSIONS_INFO("control/v1/usersSessionsInfo"),
    USERS_GRAPHS_INFO("control/v1/usersGraphsInfo"),
    UPDATE_PGX_CONFIG("control/v1/updateConfig"),
    MAX_SESSION_MEMORY_LIMIT("control/v1/sessionMaxMemory"),
    CURRENT_USER_NAME("control/v1/user/name"),
    CURRENT_USER_ROLES("control/v1/user/roles"),
    CURRENT_USER_SYSTEM_PERMISSIONS("control/v1/user/permissions"),
    UPDATE_MAX_ATTAINABLE_RESOURCES("cluster/v1/maxAttainableResources"),
    ADD_HOST("cluster/v1/hosts/add"),
    REMOVE_HOST("cluster/v1/hosts/remove"),
    GET_RESOURCE_ELASTICITY_STATUS("cluster/v1/elasticityStatus"),
    COLLECTION_PROXY_SELF("core/v1/collectionProxy"),
    /**
     * Only ALLPATH_PROXY_SELF, COMPONENTS_PROXY_SELF and CORE_CALL have a placeholder; every other
     * path takes no ids.
     */
    ALLPATH_PROXY_SELF("core/v1/allPathsProxies/{id}"),
    ALLPATH_PROXY_PATH_SELF("core/v1/allPathsProxy/path"),
    COMPONENTS_PROXY_SELF("core/v1/componentsProxies/{id}"),
    COMPONENTS_FOR_ID("core/v1/componentsProxy/componentId"),
    CORE_CALL("core/v1/call/{id}");

    private final String path;

    LinkTemplate(String path) {
        this.path = path;
    }

    /**
     * Returns the URL of this resource under the given base, with the ids filling the
     * {@code {id}} placeholders in order (URL-encoded).
     */
    public String generateUrl(URI baseUri, String... ids) {
        // The limit of -1 keeps trailing empty parts, so core/v1/call/{id} splits into
        // "core/v1/call/" and "" and parts[i + 1] exists for its one id.
        String[] parts = path.split("\\{id}", -1);
        String base = baseUri.toString();
        // A slash is added only when the base lacks one, so a base with or without a trailing
        // slash gives the same URL.
        StringBuilder url = new StringBuilder(base.endsWith("/") ? base : base + "/").append(parts[0]);
        // The id count must match the placeholders: an extra id makes parts[i + 1] throw
        // ArrayIndexOutOfBoundsException, and with too few the unfilled placeholder and the text
        // after it are dropped.
        for (int i = 0; i < ids.length; i++) {
            // URLEncoder encodes for forms and turns a space into "+"; replacing that with %20
            // suits a path, e.g. "my graph" becomes my%20graph, while a literal "+" is already
            // encoded as %2B and stays unchanged.
            url.append(URLEncoder.encode(ids[i], StandardCharsets.UTF_8).replace("+", "%20")).append(parts[i + 1]);
        }
        return url.toString();
    }
}
