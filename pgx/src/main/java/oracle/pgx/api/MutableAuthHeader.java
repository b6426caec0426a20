package oracle.pgx.api;

import oracle.pgx.common.PgxSensitiveDataLogger;
import oracle.pgx.common.auth.TokenProvider;

import org.apache.hc.core5.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamically sets the "Authorization" header of a http request by reading a short-lived
 * token.
 */
public class MutableAuthHeader implements Header {

    private static final Logger LOG = LoggerFactory.getLogger(MutableAuthHeader.class);

    private final TokenProvider authTokenProvider;

    /**
     * Called on every getValue, because the header is installed as a default header on the shared
     * HTTP client. Each request therefore sees the current token.
     */
    MutableAuthHeader(TokenProvider authTokenProvider) {
        this.authTokenProvider = authTokenProvider;
    }

    @Override
    public String getName() {
        return "Authorization";
    }

    /**
     * Assumption: the value returned here is valid for a short time only.
     * A new value will be requested again by the http client, potentially in a different thread, for subsequent requests.
     * Do not cache the value.
     */
    @Override
    public String getValue() {
        final String token = authTokenProvider.getToken();
        // A null token yields a null value instead of "Bearer null".
        if (token == null) {
            return null;
        }
        String ret = "Bearer " + token;
        PgxSensitiveDataLogger.trace(LOG, "setting {} header to {}", getName(), ret);
        return ret;
    }

    /**
     * Marked sensitive, matching that the value is logged only through the sensitive-data logger.
     */
    @Override
    public boolean isSensitive() {
        return true;
    }
}
