/*
 * Builds remote Control and Core handles for a PGX client: it sets up a pooled HTTP client, then
 * runs a fixed handshake against the configured base URL. createClientContext sets the connection
 * pool, an optional token-based Authorization header and an optional debug proxy. It then gets an
 * instance sticky cookie, either from the realm client or by calling /isRunning, checks API
 * compatibility via /version, and fetches a CSRF token from /token. The version check and token
 * request run one after the other on one shared thread pool, and both send the sticky cookie when
 * there is one. The resulting ClientContext goes to the remote Control or Core wrapper, then to
 * optional tracing.
 */
package oracle.pgx.api;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.admin.Control;
import oracle.pgx.api.internal.ApiProvider;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.api.internal.ProxyServer;
import oracle.pgx.client.PgxRemoteRequest;
import oracle.pgx.client.RemoteControlImpl;
import oracle.pgx.client.RemoteCoreImpl;
import oracle.pgx.client.RemoteUtils;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.util.CcTrace;
import oracle.pgx.common.util.DaemonThreadFactory;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.Versions;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.StaticConfig;
import oracle.pgx.realm.client.RealmClient;

import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.fluent.Executor;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.ssl.SSLInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API provider for instantiating a remote PGX API from the client.
 */
public class ClientApiProvider implements ApiProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ClientApiProvider.class);

    /**
     * Holder class: the static pool is built when the holder is first used, at the first
     * asyncRequest or createClientContext completion. Because it is static, every context this
     * class creates shares it.
     */
    private static class ClientExecutorServiceHolder {
        public static final ExecutorService EXECUTOR_SERVICE;
        static {
            EXECUTOR_SERVICE = Executors.newCachedThreadPool(new DaemonThreadFactory("pgx-client-thread"));
        }
    }

    @Override
    public PgxFuture<Control> createControl(ClientConfig config, RealmClient realmClient) {
        // On Java 1.7, set https.protocols to the configured TLS version if not already set
        if (System.getProperty("java.version").startsWith("1.7.")) {
            String httpsProtocols = System.getProperty("https.protocols");
            if (httpsProtocols == null) {
                System.setProperty("https.protocols", config.getTlsVersion());
            }
        }
        // Setting https.protocols must happen before this call, because createConnectionManager
        // builds the system socket factory, which reads that property. The user's own value is
        // never overwritten.
        return createClientContext(config, realmClient)
            .thenApply(RemoteControlImpl::new)
            .thenApply(CcTrace.enableControlTracingIfConfigured(config));
    }

    @Override
    public PgxFuture<Core> createCore(ClientConfig config, RealmClient realmClient) {
        // Uses the same handshake as createControl but skips the Java 1.7 https.protocols step, so
        // only createControl sets that property.
        return createClientContext(config, realmClient)
            .thenApply(RemoteCoreImpl::new)
            .thenApply(CcTrace.enableCoreTracingIfConfigured(config));
    }

    @Override
    public ProxyServer createProxyServer() {
        throw new UnsupportedOperationException("ClientApiProvider does not support the creation of ProxyServer");
    }

    /**
     * The socket read timeout reuses the remote future timeout in milliseconds. The per-route and
     * total limits are both set to the max client connections, so a single server route can use
     * the whole pool.
     */
    private static final PgxFuture<ClientContext> createClientContext(ClientConfig config, RealmClient realmClient) {
        HttpClientConnectionManager conMgr = createConnectionManager()
                .setDefaultSocketConfig(
                    SocketConfig.custom().setSoTimeout(config.getRemoteFutureTimeout(), TimeUnit.MILLISECONDS).build()
                )
                .setMaxConnPerRoute(config.getMaxClientHttpConnections())
                .setMaxConnTotal(config.getMaxClientHttpConnections())
                .build();
        final HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().setConnectionManager(conMgr);

        try {
            if (!urlContainsUsernamePassword(config.getCleanedBaseUrl())) {
                // The header asks realmClient for the token each time its value is read, so a
                // refreshed token is used without rebuilding the client.
                final MutableAuthHeader mutableAuthHeader = new MutableAuthHeader(realmClient::getToken);
                httpClientBuilder.setDefaultHeaders(Collections.singleton(mutableAuthHeader));
            }
        } catch (MalformedURLException e) {
            return PgxFuture.exceptionallyCompletedFuture(
                    new IllegalArgumentException(ErrorMessages.getMessage("INVALID_URL_SYNTAX",
                            config.getCleanedBaseUrl()), e));
        }
        setProxy(config, httpClientBuilder);
        final CloseableHttpClient httpClient = httpClientBuilder.build();

        // This runs on the calling thread before any future exists. An IOException from /isRunning
        // therefore surfaces as an IllegalStateException thrown directly from createControl or
        // createCore, not as a failed future.
        final Cookie instanceStickyCookie = getInstanceStickyCookie(realmClient, config, httpClient);
        // thenCompose requests the token only after the version check succeeds. A mismatch fails
        // the returned future and /token is never called.
        return versionCheck(config, httpClient, instanceStickyCookie)
                .thenCompose(v -> getCsrfToken(config, httpClient, instanceStickyCookie))
                .thenApply(csrfToken -> new ClientContext(config, httpClient, ClientExecutorServiceHolder.EXECUTOR_SERVICE, csrfToken, instanceStickyCookie));
    }

    /**
     * Checks the realm client's cached cookie first. A realm client that is not a PgxRealmClient
     * and has no cookie gets null, and no /isRunning request is made. For a PgxRealmClient the
     * fetched cookie, which may be null, is stored back on it.
     */
    private static Cookie getInstanceStickyCookie(RealmClient realmClient, ClientConfig config, CloseableHttpClient httpClient) {
        Cookie cookie = realmClient.getPgxInstanceStickyCookie();
        if (cookie != null) {
            return cookie;
        }
        // Not a PgxRealmClient
        if (!(realmClient instanceof PgxRealmClient)) {
            return null;
        }
        // Request cookie from server
        cookie = getPgxInstanceStickyCookie(config, httpClient);
        // Cache sticky cookie
        ((PgxRealmClient) realmClient).setInstanceStickyCookie(cookie);

        return cookie;
    }

    private static Cookie getPgxInstanceStickyCookie(ClientConfig config, CloseableHttpClient httpClient) {
        // A fresh cookie store collects whatever the server sets on this one request. Only the
        // sticky cookie is kept from it, and the response status is not checked.
        final String isRunningUrl = config.getCleanedBaseUrl() + "/isRunning";
        CookieStore cookieStore = new BasicCookieStore();
        try {
            ClassicHttpResponse response = (ClassicHttpResponse) Executor.newInstance(httpClient)
                .use(cookieStore)
                .execute(Request.get(isRunningUrl))
                .returnResponse();
            // Consuming the body lets the pooled connection be released for reuse.
            EntityUtils.consume(response.getEntity());
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }

        return findStickyCookie(cookieStore);
    }

    /**
     * Returns the first cookie with that exact name, or null if the server set none.
     */
    private static Cookie findStickyCookie(CookieStore cookieStore) {
        Cookie stickyCookie = null;
        // Find the instance sticky cookie among the received cookies
        for (final Cookie cookie : cookieStore.getCookies()) {
            if (cookie.getName().equals("PGX_INSTANCE_STICKY_COOKIE")) {
                LOG.debug("reading client sticky cookie {} from request", cookie.getValue());
                stickyCookie = cookie;
                break;
            }
        }
        return stickyCookie;
    }

    private static boolean urlContainsUsernamePassword(String baseUrl) throws MalformedURLException {
        // getUserInfo is non-null only when the URL has a user part before '@'. The URL
        // constructor throws MalformedURLException for bad syntax or an unknown protocol.
        return new URL(baseUrl).getUserInfo() != null;
    }

    // setup support for ZAP http proxy, in case ZAP_HTTP_PROXY env var is set
    private static void setProxy(ClientConfig config, HttpClientBuilder httpClientBuilder) {
        // In release mode the environment variable is ignored entirely.
        if (StaticConfig.get().isRelease()) {
            return;  // disabled in release mode
        }
        if (System.getenv("ZAP_HTTP_PROXY") != null) {
            // URI.create throws IllegalArgumentException for a malformed variable value, and
            // nothing here catches it.
            URI zapProxyUri = URI.create(System.getenv("ZAP_HTTP_PROXY"));
            final HttpHost proxy = new HttpHost(zapProxyUri.getScheme(), zapProxyUri.getHost(), zapProxyUri.getPort());
            LOG.info("setting up zap http proxy: {}", zapProxyUri);
            httpClientBuilder.setProxy(proxy);
        }

    }

    /**
     * The system factory can fail to initialise, for example on a bad keystore property. The
     * default factory is then used instead.
     */
    private static final PoolingHttpClientConnectionManagerBuilder createConnectionManager() {
        SSLConnectionSocketFactory sslsf = null;
        try {
            // This factory honors "https.protocols" and "https.ciphersuites" system properties
            sslsf = SSLConnectionSocketFactory.getSystemSocketFactory();
        } catch (SSLInitializationException e) {
            // ignore; fall back to the default socket factory
        }
        return PoolingHttpClientConnectionManagerBuilder.create()
                                                                                     .setSSLSocketFactory(sslsf != null ? sslsf
                                                                                             : SSLConnectionSocketFactory
                                                                                                     .getSocketFactory());
    }

    /**
     * Runs on the shared pool. If the versions are incompatible, an IllegalArgumentException fails
     * the future. If they are compatible but the strings differ when compared ignoring case, only
     * a warning is logged. Returning null completes the Void future.
     */
    private static PgxFuture<Void> versionCheck(ClientConfig config, CloseableHttpClient httpClient, Cookie clientStickyCookie) {
        return asyncRequest(() -> {
            final VersionInfo clientVersionInfo = VersionInfo.getInstance("PGX_CLIENT");
            final String clientApiVersion = clientVersionInfo.getApiVersion();
            final VersionInfo serverVersionInfo = getServerVersionInfo(config, httpClient, clientStickyCookie);
            final String serverApiVersion = serverVersionInfo.getApiVersion();
            if (!Versions.isCompatible(clientApiVersion, serverApiVersion, StaticConfig.get().isEnablePluginVersionChecks())) {
                throw new IllegalArgumentException(ErrorMessages
                    .getMessage("VERSION_MISMATCH_SERVER", serverApiVersion, clientApiVersion));
            }
            // log warning message in case there are mismatches in the versions
            if (clientApiVersion != null && serverApiVersion != null
                    && !clientApiVersion.equalsIgnoreCase(serverApiVersion)) {
                LOG.warn("detected version mismatch between client (" + clientApiVersion
                        + ") and server (" + serverApiVersion + ") api versions");
            }
            return null;
        });
    }

    private static VersionInfo getServerVersionInfo(ClientConfig config, CloseableHttpClient httpClient,
                                                    Cookie clientStickyCookie)
        throws RemoteUtils.RequestPendingException, IOException {
        String versionUrl = config.getCleanedBaseUrl() + "/version?extendedInfo=true";
        LOG.debug("checking server version from {}", versionUrl);

        Executor executor = Executor.newInstance(httpClient);
        if (clientStickyCookie != null) {
            CookieStore cookieStore = new BasicCookieStore();
            cookieStore.addCookie(clientStickyCookie);
            executor.use(cookieStore);
        }
        // The body is read before the status is checked, so the error messages can include it. 202
        // maps to null, 200 with a JSON media type returns the body, and any other 200 or any
        // other status throws.
        String json = executor.execute(Request.get(versionUrl)).handleResponse(response -> {
            HttpEntity entity = response.getEntity();
            String jsonData = EntityUtils.toString(entity);
            ContentType contentType = ContentType.parse(entity.getContentType());
            final int status = response.getCode();
            if (status == HttpStatus.SC_ACCEPTED) {
                return null;
            } else if (status == HttpStatus.SC_OK) {
                if (contentType != null && contentType.getMimeType().equals(ContentType.APPLICATION_JSON.getMimeType())) {
                    return jsonData;
                } else {
                    throw new IllegalStateException(ErrorMessages
                        .getMessage("FAILED_TO_CONNECT_WRONG_CONTENT_TYPE", config.getCleanedBaseUrl(), contentType,
                            jsonData));
                }
            } else {
                throw new IllegalStateException(
                    ErrorMessages.getMessage("FAILED_TO_CONNECT_WRONG_STATUS", config
                        .getCleanedBaseUrl(), status, jsonData));
            }
        });

        // A 202 is turned into RequestPendingException rather than a parse attempt on an empty
        // result.
        if (json == null) {
            // server responding with accepted is also OK (in async mode)
            throw new RemoteUtils.RequestPendingException();
        }

        // Only JsonParseException is wrapped with the base URL and body. Other IOExceptions from
        // unmarshalling propagate as they are.
        try {
            GenericMarshaler<VersionInfo> marshaler = new GenericMarshaler<>(VersionInfo.class);
            return marshaler.unmarshal(json);
        } catch (JsonParseException e) {
            throw new IllegalStateException(ErrorMessages.getMessage("FAILED_TO_CONNECT", config.getCleanedBaseUrl(),
                json), e);
        }
    }

    private static PgxFuture<String> getCsrfToken(ClientConfig config, CloseableHttpClient httpClient,
                                                  Cookie instanceStickyCookie) {
        // The sticky cookie is added to the store before the request, so /token carries it. The
        // token is taken from the first cookie named _csrf_token that the response sets, and the
        // body is parsed only with the void marshaler. If no such cookie arrives, the future fails
        // with IllegalStateException.
        return asyncRequest(() -> {
            String tokenUrl = config.getCleanedBaseUrl() + "/token";
            LOG.debug("requesting CSRF token from {}", tokenUrl);
            final CookieStore cookieStore = new BasicCookieStore();
            if (instanceStickyCookie != null) {
                cookieStore.addCookie(instanceStickyCookie);
            }
            final Executor executor = Executor.newInstance(httpClient).use(cookieStore);
            RemoteUtils.parse(executor.execute(Request.get(tokenUrl)), Marshalers.VOID_MARSHALER);
            for (final Cookie cookie : cookieStore.getCookies()) {
                if (cookie.getName().equals("_csrf_token")) {
                    return cookie.getValue();
                }
            }
            throw new IllegalStateException("server did not set CSRF cookie");
        });
    }

    /**
     * All handshake requests share the holder's pool, the same executor later placed in
     * ClientContext.
     */
    private static <T> PgxFuture<T> asyncRequest(PgxRemoteRequest<T> pgxRemoteRequest) {
        return RemoteUtils.asyncRequest(ClientExecutorServiceHolder.EXECUTOR_SERVICE, pgxRemoteRequest);
    }
}
