/*
 * Holds what a remote Control or Core needs after the handshake: config, pooled HTTP client,
 * executor, CSRF token and instance sticky cookie. All fields are final and set once in the
 * constructor, and the getters return the same references, so the HTTP client and executor stay
 * shared.
 */
package oracle.pgx.api;

import java.util.concurrent.ExecutorService;

import oracle.pgx.config.ClientConfig;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

public class ClientContext {
    private final ClientConfig config;
    private final CloseableHttpClient httpClient;
    private final ExecutorService executorService;
    private final String csrfToken;
    /**
     * Can be null when the realm client had no cached cookie and is not a PgxRealmClient.
     */
    private final Cookie clientStickyCookie;

    public ClientContext(ClientConfig config, CloseableHttpClient httpClient, ExecutorService executorService,
                         String csrfToken, Cookie clientStickyCookie) {
        this.config = config;
        this.httpClient = httpClient;
        this.executorService = executorService;
        this.csrfToken = csrfToken;
        this.clientStickyCookie = clientStickyCookie;
    }

    public ClientConfig getConfig() {
        return config;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    public Cookie getClientStickyCookie() {
        return clientStickyCookie;
    }
}
