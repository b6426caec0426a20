/*
 * Turns control and administration calls into HTTP requests against the server's REST endpoints
 * and hands each result back as a PgxFuture. Most operations create an anonymous ControlRequest
 * whose request(HttpRequestExecutor) chooses the HTTP verb, headers and body. The marshaler given
 * to that ControlRequest decodes the reply, and the endpoint URL comes from a LinkTemplate
 * resolved against baseUri. The two version calls skip ControlRequest and run a fluent Apache HTTP
 * Executor on the context's executor service instead. All shared state is set once in the
 * constructor and never reassigned. A few operations are not available remotely and either throw
 * at once or return a failed future.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.admin.internal.AbstractControl;
import oracle.pgx.api.admin.internal.InternalControl;
import oracle.pgx.api.internal.ClientSessionContext;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.MemoryUnit;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.auth.PgxGenericPermission;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.pojo.CacheStatisticsRequest;
import oracle.pgx.common.pojo.ControlConfigUpdateRequest;
import oracle.pgx.common.pojo.ControlSessionMaxMemoryRequest;
import oracle.pgx.common.pojo.ControlShutdownRequest;
import oracle.pgx.common.pojo.ControlStartRequest;
import oracle.pgx.common.pojo.PoolRequest;
import oracle.pgx.common.pojo.SetSessionIdleTimeoutRequest;
import oracle.pgx.common.pojo.admin.AddRemoveHostRequest;
import oracle.pgx.common.pojo.admin.CacheStatistics;
import oracle.pgx.common.pojo.admin.GraphInfo;
import oracle.pgx.common.pojo.admin.MaxAttainableResourcesRequest;
import oracle.pgx.common.pojo.admin.MemoryInfo;
import oracle.pgx.common.pojo.admin.PoolInfo;
import oracle.pgx.common.pojo.admin.ResourceElasticityStatus;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.common.pojo.admin.UnpinGraphRequest;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.config.PgxConfig;

import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.fluent.Executor;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.client5.http.fluent.Response;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static oracle.pgx.common.util.ErrorMessages.requireNonNull;

/**
 * This class implements PgxControl methods for remote invocations by
 * translating them to HTTP requests to the PGX REST API.
 */
public class RemoteControlImpl extends AbstractControl {

    /**
     * Used only by the constructor, to log the base URL the client will talk to.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RemoteControlImpl.class);

    /**
     * Session context with a null session id and a null sticky cookie. Both ControlRequest
     * constructors pass it, so control calls are not tied to any user session.
     */
    private static final SessionContext REMOTE_CONTROL_SESSION_CONTEXT = new SessionContext() {
        @Override
        public String getSessionId() {
            return null;
        }

        @Override
        public String getStickyCookieValue() {
            return null;
        }
    };
    /**
     * Cleaned base URL from the client config. It is handed to every ControlRequest and to the
     * ad-hoc executors, and it is the domain for the cookies built in getSessionInfo.
     */
    private final String baseUrl;
    /**
     * Derived by plain string concatenation, so a base of X becomes X/version; this relies on the
     * cleaned URL having no trailing slash.
     */
    private final String versionUrl;
    /**
     * Supplies the config, HTTP client, executor service, CSRF token and client sticky cookie used
     * by every request.
     */
    private final ClientContext context;
    /**
     * Read once at construction and used only for the cookie store built in getSessionInfo. The
     * version calls instead re-read the token from the context at call time.
     */
    private final String csrfToken;
    /**
     * Parsed from the same string as baseUrl; every LinkTemplate builds its endpoint URL relative
     * to this URI.
     */
    private final URI baseUri;

    /**
     * Single funnel for ControlRequest instances: execute(), inherited from AbstractAsyncRequest,
     * starts the call and returns its future.
     */
    private <T> PgxFuture<T> request(ControlRequest<T> request) {
        return request.execute();
    }

    /**
     * Inner, non-static class, so it can read the outer context and baseUrl when calling the
     * superclass constructor. Subclasses only supply the single HTTP call, and the marshaler
     * decodes whatever that call returns.
     */
    private abstract class ControlRequest<T> extends AbstractAsyncRequest<T> {
        /**
         * Default form, which uses the CONTROL status context; most operations in this class take
         * this path.
         */
        ControlRequest(Marshaler<T> marshaler) {
            super(
                    context,
                    marshaler,
                    baseUrl,
                    REMOTE_CONTROL_SESSION_CONTEXT,
                    AsyncStatus.Context.CONTROL
            );
        }

        /**
         * Lets an operation pick its own status context. The host and resource-elasticity
         * operations pass CLUSTER here.
         */
        ControlRequest(Marshaler<T> marshaler, AsyncStatus.Context urlContext) {
            super(
                    context,
                    marshaler,
                    baseUrl,
                    REMOTE_CONTROL_SESSION_CONTEXT,
                    urlContext
            );
        }

        /**
         * Final, so no subclass can skip the shared step of fetching the executor from
         * getHttpRequestExecutor before delegating to the abstract overload.
         */
        @Override
        public final RemoteResponse request() throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException {
            return request(getHttpRequestExecutor());
        }

        /**
         * Implemented by each operation to perform exactly one HTTP call and return its raw
         * response for the marshaler.
         */
        abstract RemoteResponse request(HttpRequestExecutor http)
                throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;
    }

    /**
     * context must be non-null, since it is dereferenced immediately. A malformed base URL makes
     * URI.create throw IllegalArgumentException, so construction fails before any request is sent.
     */
    public RemoteControlImpl(ClientContext context) {
        this.context = context;
        this.csrfToken = context.getCsrfToken();

        String url = context.getConfig().getCleanedBaseUrl();
        LOG.info("initializing PGX client with base URL {}", url);
        baseUri = URI.create(url);
        this.baseUrl = url;
        this.versionUrl = url + "/version";
    }


    @Override
    public PgxFuture<String> getVersion() {
        // Plain GET on versionUrl, decoded with the string marshaler and sent through
        // doSyncRequest rather than ControlRequest.
        return doSyncRequest(Request.get(versionUrl), Marshalers.STRING_MARSHALER);
    }

    @Override
    public PgxFuture<VersionInfo> getExtendedVersion() {
        // Runs asynchronously on the context's executor service and builds a new fluent Executor
        // for each call, using the context's current CSRF token and client sticky cookie.
        return RemoteUtils.asyncRequest(context.getExecutorService(), () -> {
            GenericMarshaler<VersionInfo> versionMarshaler = new GenericMarshaler<>(VersionInfo.class);
            Executor http = RemoteUtils.newHttpExecutor(context.getHttpClient(), baseUrl, null, context.getCsrfToken(), context.getClientStickyCookie());
            Response response;
            try {
                // Adds a single query parameter, so the request goes to versionUrl followed by
                // ?extendedInfo=true.
                URIBuilder builder = new URIBuilder(this.versionUrl);
                builder.addParameter("extendedInfo", "true");
                Request request = Request.get(builder.build());
                response = http.execute(request);
            } catch (URISyntaxException e) {
                // URISyntaxException is not an IOException, so it is rethrown as
                // MalformedURLException, which is one, to fit the I/O failures the lambda already
                // raises.
                throw new MalformedURLException("Error " + e.getMessage());
            }
            // The reply is decoded straight into VersionInfo by a GenericMarshaler built for this
            // call only.
            return RemoteUtils.parse(response, versionMarshaler);
        });
    }

    @Override
    public PgxFuture<Map<PgxConfig.Field, Object>> getPgxConfig() {
        // GET on the config endpoint. The reply is decoded into a map keyed by PgxConfig.Field.
        return request(new ControlRequest<Map<PgxConfig.Field, Object>>(Marshalers.PGX_CONFIG_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                return http.get(LinkTemplate.PGX_CONFIG.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> start(String json, String keystorePath, char[] keystorePassword, boolean runPostStart, InternalControl.DeferredPreloadedGraphLoadedCallback callback) {
        // The remote start accepts neither a post-start choice nor a callback: both are only
        // asserted, not sent, so they go unchecked when assertions are disabled.
        assert runPostStart;
        assert callback == null;
        // Checked on the caller's thread before any request object is built; keystorePath and
        // keystorePassword are not checked.
        requireNonNull(json, "json");
        return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                ControlStartRequest request = new ControlStartRequest();
                request.json = json;
                request.keystorePath = keystorePath;
                request.keystorePassword = keystorePassword;
                // Marks the body as carrying the config in the json field. This mirrors the flag
                // updatePgxConfig sets.
                request.startWithJson = true;
                return http.post(request, LinkTemplate.START_ENGINE.generateUrl(baseUri));
            }
        });
    }

    public PgxFuture<Void> postStart(InternalControl.DeferredPreloadedGraphLoadedCallback callback) {
        // Fails through the returned future instead of throwing; the remote start call never
        // passes the post-start step to the client.
        return PgxFuture.exceptionallyCompletedFuture(new UnsupportedOperationException("should not be called"));
    }

    @Override
    public PgxFuture<Boolean> isRunning() {
        // Same GET-and-decode-Boolean pattern as isReady and isGraphPreloadingDone, each on its
        // own endpoint.
        return request(new ControlRequest<Boolean>(Marshalers.BOOLEAN_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                return http.get(LinkTemplate.ENGINE_IS_RUNNING.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Boolean> isReady() {
        return request(new ControlRequest<Boolean>(Marshalers.BOOLEAN_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                return http.get(LinkTemplate.ENGINE_IS_READY.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Boolean> isGraphPreloadingDone() {
        return request(new ControlRequest<Boolean>(Marshalers.BOOLEAN_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                return http.get(LinkTemplate.IS_GRAPH_PRELOADING_DONE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Boolean> shutdown(long timeout, TimeUnit unit) {
        // Both arguments are checked before the request is built; the values travel in the POST
        // body as strings.
        requireNonNull(timeout, "timeout");
        requireNonNull(unit, "unit");
        return request(new ControlRequest<Boolean>(Marshalers.BOOLEAN_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                ControlShutdownRequest request = new ControlShutdownRequest();
                // For example, a timeout of 30 with TimeUnit.SECONDS is sent as "30" and
                // "SECONDS".
                request.timeout = String.valueOf(timeout);
                request.timeUnit = String.valueOf(unit);
                return http.post(request, LinkTemplate.SHUTDOWN_ENGINE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> shutdownNow() {
        // Posts to the same endpoint as shutdown(). Only forceShutdown is set and the timeout
        // fields are left unset, and the reply is decoded as Void instead of Boolean.
        return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                ControlShutdownRequest request = new ControlShutdownRequest();
                request.forceShutdown = true;
                return http.post(request, LinkTemplate.SHUTDOWN_ENGINE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Collection<SessionInfo>> getSessionInfos() {
        // GET on the sessions endpoint, decoded into a collection of SessionInfo.
        return request(new ControlRequest<Collection<SessionInfo>>(Marshalers.SESSION_INFO_COLLECTION_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                return http.get(LinkTemplate.SESSIONS_INFOS.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Collection<GraphInfo>> getGraphInfos() {
        // GET on the shared-graphs endpoint. Compare getGraphInfo(sessionId, graphName), which
        // uses the session-scoped GRAPH_INFO template.
        return request(new ControlRequest<Collection<GraphInfo>>(Marshalers.GRAPH_INFO_COLLECTION_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                return http.get(LinkTemplate.SHARED_GRAPHS.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<SessionInfo> getSessionInfo(String sessionId) {
        // Wraps the plain id in a ClientSessionContext whose second argument is null and delegates
        // to the context-based overload.
        return getSessionInfo(new ClientSessionContext(sessionId, null));
    }

    @Override
    public PgxFuture<SessionInfo> getSessionInfo(SessionContext sessionContext) {
        // The context and its session id are checked up front; the sticky cookie may be null, and
        // a null cookie simply skips the cookie branch below.
        requireNonNull(sessionContext, "sessionContext");
        requireNonNull(sessionContext.getSessionId(), "sessionId");

        return request(new ControlRequest<SessionInfo>(Marshalers.SESSION_INFO_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException {
                String sessionId = sessionContext.getSessionId();
                String stickyCookieValue = sessionContext.getStickyCookieValue();
                // When the session carries a sticky cookie, it is validated and added as
                // PGX_SESSION_STICKY_COOKIE to a new cookie store. That store is installed on the
                // executor before the GET runs, so the request carries that cookie. The store is
                // seeded with the client sticky cookie and the CSRF token from construction.
                if (stickyCookieValue != null) {
                    RemoteUtils.validateStickyCookieValue(stickyCookieValue);
                    CookieStore cookieStore = RemoteUtils.createCookieStore(baseUrl, null, csrfToken, context.getClientStickyCookie());
                    cookieStore.addCookie(RemoteUtils.createCookie(baseUrl, "PGX_SESSION_STICKY_COOKIE", stickyCookieValue));
                    getHttpExecutor().use(cookieStore);
                }

                // The session is named by the x-session-id header, not by the URL. killSession and
                // setSessionIdleTimeout address the same SESSION_SELF endpoint the same way.
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-session-id", sessionId);
                return http.get(headers, LinkTemplate.SESSION_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<GraphInfo> getGraphInfo(String graphName) {
        // Shared-graph lookup: the name goes in the x-graph-name header and no session header is
        // sent.
        requireNonNull(graphName, "graphName");
        return request(new ControlRequest<GraphInfo>(Marshalers.GRAPH_INFO_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-name", graphName);
                return http.get(headers, LinkTemplate.SHARED_GRAPH_INFO.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<GraphInfo> getGraphInfo(String sessionId, String graphName) {
        // Session-scoped lookup sends both the graph-name and session-id headers to the GRAPH_INFO
        // endpoint, not the shared-graph one.
        requireNonNull(sessionId, "sessionId");
        requireNonNull(graphName, "graphName");
        return request(new ControlRequest<GraphInfo>(Marshalers.GRAPH_INFO_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                List<NameValuePair> headers = new HeaderBuilder()
                        .addHeader("x-graph-name", graphName)
                        .addHeader("x-session-id", sessionId)
                        .build();
                return http.get(headers, LinkTemplate.GRAPH_INFO.generateUrl(baseUri));
            }
        });
    }


    @Override
    public PgxFuture<CacheStatistics> freeCachedMemory() {
        // Posts a default-constructed CacheStatisticsRequest to the same cleanup endpoint as the
        // threshold overload.
        return request(new ControlRequest<CacheStatistics>(Marshalers.CACHE_STATISTICS_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                CacheStatisticsRequest request = new CacheStatisticsRequest();
                return http.post(request, LinkTemplate.MEMORY_CLEANUP.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<CacheStatistics> freeCachedMemory(double threshold) {
        // The threshold is passed to the request body unchanged; no range is checked here.
        return request(new ControlRequest<CacheStatistics>(Marshalers.CACHE_STATISTICS_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                CacheStatisticsRequest request = new CacheStatisticsRequest(threshold);
                return http.post(request, LinkTemplate.MEMORY_CLEANUP.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> unpinGraph(String graphName) {
        // The graph name goes in the POST body; it is not null-checked before the request is
        // built.
        return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                UnpinGraphRequest request = new UnpinGraphRequest();
                request.graphName = graphName;
                return http.post(request, LinkTemplate.ADMIN_UNPIN.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<MemoryInfo> getMemoryInfo() {
        // GET on the memory-info endpoint, decoded into MemoryInfo.
        return request(new ControlRequest<MemoryInfo>(Marshalers.MEMORY_INFO_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                return http.get(LinkTemplate.MEMORY_INFO.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<PoolInfo> getThreadPoolInfo(PoolType type) {
        // The pool type is checked up front and sent in a POST body rather than as a URL
        // parameter.
        requireNonNull(type, "type");
        return request(new ControlRequest<PoolInfo>(Marshalers.POOL_INFO_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                PoolRequest request = new PoolRequest();
                request.poolType = type;
                return http.post(request, LinkTemplate.THREAD_POOL_INFO.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<JsonNode> getServerState() {
        // Sends the standard HTTP header Prefer: respond-async, asking the server to process the
        // request asynchronously. The three JSON methods that follow do the same, and each reply
        // is decoded into a raw JsonNode.
        return request(new ControlRequest<JsonNode>(Marshalers.JSON_NODE_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                return http.getWithHeaders(LinkTemplate.SERVER_STATE.generateUrl(baseUri), "Prefer", "respond-async");
            }
        });
    }

    @Override
    public PgxFuture<JsonNode> getServerMemoryUsage() {
        // Same Prefer: respond-async GET as getServerState, on the server memory usage endpoint.
        return request(new ControlRequest<JsonNode>(Marshalers.JSON_NODE_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                return http.getWithHeaders(LinkTemplate.SERVER_MEMORY_USAGE.generateUrl(baseUri), "Prefer", "respond-async");
            }
        });
    }

    @Override
    public PgxFuture<JsonNode> getUsersSessionsInfo() {
        // Same Prefer: respond-async GET as getServerState, on the users' sessions endpoint.
        return request(new ControlRequest<JsonNode>(Marshalers.JSON_NODE_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                return http.getWithHeaders(LinkTemplate.USERS_SESSIONS_INFO.generateUrl(baseUri), "Prefer", "respond-async");
            }
        });
    }

    @Override
    public PgxFuture<JsonNode> getUsersGraphsInfo() {
        // Same Prefer: respond-async GET as getServerState, on the users' graphs endpoint.
        return request(new ControlRequest<JsonNode>(Marshalers.JSON_NODE_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                return http.getWithHeaders(LinkTemplate.USERS_GRAPHS_INFO.generateUrl(baseUri), "Prefer", "respond-async");
            }
        });
    }

    @Override
    public PgxFuture<Void> killSession(String sessionId) {
        requireNonNull(sessionId, "sessionId");
        // A DELETE on the endpoint that getSessionInfo reads with a GET; the session-id header
        // selects the session.
        return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException, RemoteUtils.RequestPendingException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-session-id", sessionId);
                return http.delete(headers, LinkTemplate.SESSION_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> setSessionIdleTimeout(final String sessionId, long idleTimeout, TimeUnit unit) {
        // The unit is checked here because its name is only read later, inside the asynchronous
        // request body.
        requireNonNull(sessionId, "sessionId");
        requireNonNull(idleTimeout, "idleTimeout");
        requireNonNull(unit, "unit");

        return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException {
                // Uses unit.name(), so a timeout of 10 with TimeUnit.MINUTES is sent as 10 and
                // "MINUTES". It goes as a PATCH body with the session-id header.
                SetSessionIdleTimeoutRequest setSessionIdleTimeoutRequest = new SetSessionIdleTimeoutRequest(idleTimeout, unit.name());
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-session-id", sessionId);
                return http.patch(headers, setSessionIdleTimeoutRequest, LinkTemplate.SESSION_SELF.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> updatePgxConfig(String json) {
        requireNonNull(json, "json");
        // Sends the config as a JSON string: updateWithJson set to true tells the body to carry
        // json rather than mapConfig.
        return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException {
                ControlConfigUpdateRequest controlConfigUpdateRequest = new ControlConfigUpdateRequest();
                controlConfigUpdateRequest.updateWithJson = true;
                controlConfigUpdateRequest.json = json;

                return http.post(controlConfigUpdateRequest, LinkTemplate.UPDATE_PGX_CONFIG.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> updatePgxConfig(Map<PgxConfig.Field, Object> config) {
        requireNonNull(config, "config");
        // Map form of the same update: updateWithJson is false and the map travels in mapConfig to
        // the same endpoint.
        return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException {
                ControlConfigUpdateRequest controlConfigUpdateRequest = new ControlConfigUpdateRequest();
                controlConfigUpdateRequest.updateWithJson = false;
                controlConfigUpdateRequest.mapConfig = config;

                return http.post(controlConfigUpdateRequest, LinkTemplate.UPDATE_PGX_CONFIG.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> setSessionMaxMemorySize(String sessionId, int size, MemoryUnit unit) {
        requireNonNull(sessionId, "sessionId");
        // The size and the unit's toString() go in the POST body, and the target session is named
        // in the x-session-id header.
        return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException {
                ControlSessionMaxMemoryRequest controlSessionMaxMemoryRequest = new ControlSessionMaxMemoryRequest();

                controlSessionMaxMemoryRequest.size = size;
                controlSessionMaxMemoryRequest.memoryUnit = unit.toString();

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-session-id", sessionId);
                return http.post(headers, controlSessionMaxMemoryRequest, LinkTemplate.MAX_SESSION_MEMORY_LIMIT.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> updateMaxAttainableResources(int memorySize, MemoryUnit memoryUnit) {
        // Uses the CLUSTER status context. The PUT takes an empty header list, and its body comes
        // last, unlike in post().
        return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER, AsyncStatus.Context.CLUSTER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException {
                MaxAttainableResourcesRequest maxAttainableResourcesRequest = new MaxAttainableResourcesRequest();

                maxAttainableResourcesRequest.memorySize = memorySize;
                maxAttainableResourcesRequest.memoryUnit = memoryUnit.toString();

                return http.put(new ArrayList<>(), LinkTemplate.UPDATE_MAX_ATTAINABLE_RESOURCES.generateUrl(baseUri), maxAttainableResourcesRequest);
            }
        });
    }

    @Override
    public PgxFuture<String> getUsername() {
        // Decoded with the wrapped-string marshaler, not the plain one that getVersion uses.
        return request(new ControlRequest<String>(Marshalers.WRAPPED_STRING_MARSHALER) {
            @Override
            RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException {
                return http.get(LinkTemplate.CURRENT_USER_NAME.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Set<String>> getUserRoles() {
        // GET on the current user's roles, decoded into a set of strings.
        return request(new ControlRequest<Set<String>>(Marshalers.STRING_SET_MARSHALER) {
            @Override
            RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException {
                return http.get(LinkTemplate.CURRENT_USER_ROLES.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Set<PgxGenericPermission>> getSystemPermissions() {
        // GET on the current user's system permissions, decoded into a set of
        // PgxGenericPermission.
        return request(new ControlRequest<Set<PgxGenericPermission>>(Marshalers.GENERIC_PERMISSION_SET_MARSHALER) {
            @Override
            RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException {
                return http.get(LinkTemplate.CURRENT_USER_SYSTEM_PERMISSIONS.generateUrl(baseUri));
            }
        });
    }

    /**
     * Despite the name, runs on the context's executor service and returns a future. Each call
     * builds a new fluent Executor from the context's current CSRF token and client sticky cookie,
     * runs the given Request once and decodes the Response with the marshaler.
     */
    private <T> PgxFuture<T> doSyncRequest(Request request, Marshaler<T> marshaler) {
        return RemoteUtils.asyncRequest(context.getExecutorService(), () -> {
            Executor http = RemoteUtils.newHttpExecutor(context.getHttpClient(), baseUrl, null, context.getCsrfToken(), context.getClientStickyCookie());
            Response response = http.execute(request);
            return RemoteUtils.parse(response, marshaler);
        });
    }

    @Override
    public void addUserData(String sessionId, String key, Object data) {
        // Throws on the caller's thread, unlike postStart, which reports its lack of support
        // through a failed future.
        throw new RuntimeException("RemoteControlImpl does not support addUserData");
    }

    @Override
    public Object getUserData(SessionContext sessionContext, String key) {
        // Throws at once as well; no remote user data is read.
        throw new RuntimeException("RemoteControlImpl does not support getUserData");
    }

    @Override
    public PgxFuture<JsonNode> addHost(String hostname) {
        // Cluster operation: the hostname goes in the POST body and the reply is returned as raw
        // JSON.
        return request(new ControlRequest<JsonNode>(Marshalers.JSON_NODE_MARSHALER, AsyncStatus.Context.CLUSTER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException {
                AddRemoveHostRequest addRemoveHostRequest = new AddRemoveHostRequest();
                addRemoveHostRequest.hostname = hostname;
                return http.post(addRemoveHostRequest, LinkTemplate.ADD_HOST.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<JsonNode> removeHost(String hostname) {
        // Same body type and CLUSTER context as addHost, posted to the remove-host endpoint
        // instead.
        return request(new ControlRequest<JsonNode>(Marshalers.JSON_NODE_MARSHALER, AsyncStatus.Context.CLUSTER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException {
                AddRemoveHostRequest addRemoveHostRequest = new AddRemoveHostRequest();
                addRemoveHostRequest.hostname = hostname;
                return http.post(addRemoveHostRequest, LinkTemplate.REMOVE_HOST.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<ResourceElasticityStatus> getResourceElasticityStatus() {
        // GET in the CLUSTER status context, decoded into ResourceElasticityStatus.
        return request(new ControlRequest<ResourceElasticityStatus>(Marshalers.RESOURCE_ELASTICITY_STATUS_MARSHALER, AsyncStatus.Context.CLUSTER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor http) throws IOException, ExecutionException {
                return http.get(LinkTemplate.GET_RESOURCE_ELASTICITY_STATUS.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Boolean> hasSessions() {
        // Throws before any future is created, even though the method's signature returns a
        // future.
        throw new RuntimeException("RemoteControlImpl does not support hasSessions");
    }

}
