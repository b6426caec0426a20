package oracle.pgx.client;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.LoggerFunctionalInterface;

import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.fluent.Executor;
import org.apache.hc.client5.http.fluent.Response;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.StatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote utils of the PGX client.
 */
public class RemoteUtils {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteUtils.class);

    /**
     * Signals an HTTP 202 Accepted response. It carries no message or cause, because the request
     * has simply not finished yet.
     */
    public static class RequestPendingException extends Exception {}

    /**
     * Strips the trailing slash (if existing) of the given string.
     *
     * @param s
     *            String to process
     *
     * @return the given string without the trailing slash
     */
    public static String stripTrailingSlash(String s) {
        // Removes at most one slash, so "a//" becomes "a/". A null input is returned unchanged.
        if (s != null && s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * A 401 always becomes an IllegalArgumentException, whatever the body holds. A non-JSON body
     * becomes an IOException, and a JSON body is unmarshalled into the server's exception.
     */
    static ExecutionException parseExceptionalResponse(
            int status,
            HttpResponse httpResponse,
            HttpEntity entity,
            String json
    ) throws IOException {
        Throwable exception;
        if (status == HttpStatus.SC_UNAUTHORIZED) {
            exception = new IllegalArgumentException(
                    ErrorMessages.getMessage("UNAUTHORIZED_RESPONSE"));
        } else {
            // Only the MIME type is compared below, so "application/json; charset=UTF-8" is
            // accepted as JSON.
            ContentType contentType = ContentType.parse(entity.getContentType());
            String mimeType = contentType != null ? contentType.getMimeType() : null;
            // ignore charset; a response without a Content-Type header is not JSON:
            if (!ContentType.APPLICATION_JSON.getMimeType().equals(mimeType)) {
                LOG.error(ErrorMessages.getMessage("WRONG_CONTENT_TYPE", mimeType, ContentType.APPLICATION_JSON.getMimeType()));
                exception =
                        new IOException(ErrorMessages.getMessage("FAIL_TO_PARSE_CONTENT", new StatusLine(httpResponse), mimeType,
                                ContentType.APPLICATION_JSON.getMimeType()));
            } else {
                exception = Marshalers.EXCEPTION_MARSHALER.unmarshal(json);
            }
        }
        // Unchecked exceptions are thrown here directly. Only checked ones are wrapped and
        // returned, for the caller to throw.
        if (exception instanceof RuntimeException) {
            throw (RuntimeException) exception;
        }
        return new ExecutionException(exception);
    }

    /**
     * Returns the content of the given http response and logs it at debug level.
     * <p>
     * If status of the http response is &gt; 399, we assume the http response is of content type
     * application json and thus we try to interpret the content as exception.
     * </p>
     * <p>
     * If the http status code is 202 Accepted, a {@link RequestPendingException} is thrown.
     * </p>
     *
     * @param response
     *            http response
     * @return string representation of the http content
     * @throws ExecutionException
     *             http response does not indicate success or future isn't ready yet
     * @throws RequestPendingException
     *             request is accepted but not finished yet.
     */
    public static String getResponseContent(Response response)
            throws ExecutionException, RequestPendingException, IOException {
        return getResponseContent(response, Logger::debug);
    }

    /**
     * Returns the content of the given http response and logs it using the given logger.
     * <p>
     * If status of the http response is &gt; 399, we assume the http response is of content type
     * application json and thus we try to interpret the content as exception.
     * </p>
     * <p>
     * If the http status code is 202 Accepted, a {@link RequestPendingException} is thrown.
     * </p>
     *
     * @param response
     *            http response
     * @param logger
     *            logger used to log the http response content
     * @return string representation of the http content
     * @throws ExecutionException
     *             http response does not indicate success or future isn't ready yet
     * @throws RequestPendingException
     *             request is accepted but not finished yet.
     */
    public static String getResponseContent(Response response, LoggerFunctionalInterface logger)
            throws IOException, ExecutionException, RequestPendingException {
        HttpEntity entity = null;
        try {
            // The cast gives access to getEntity, which the status checks below need.
            ClassicHttpResponse httpResponse = (ClassicHttpResponse) response.returnResponse();
            int status = httpResponse.getCode();
            logger.log(LOG, "received HTTP status {}", status);
            // The 202 check comes before reading the entity, so a pending request never has its
            // body read or parsed.
            if (status == HttpStatus.SC_ACCEPTED) {
                // Accepted
                throw new RequestPendingException();
            }
            entity = httpResponse.getEntity();
            String json = httpEntityToString(entity);
            // Long bodies are cut for logging, so a 3000-character body logs only its first 2500
            // characters. The full text is still returned.
            if (LOG.isDebugEnabled()) {
                logger.log(LOG, json.length() < 2500 ? json : json.substring(0, 2500));
            }

            // Only 4xx and 5xx are treated as errors. Every other status, including 3xx, returns
            // the body as content.
            if (status >= HttpStatus.SC_CLIENT_ERROR) {
                throw parseExceptionalResponse(status, httpResponse, entity, json);
            }
            return json;

        } finally {
            // Runs on every path, including the exception paths above, so the response entity is
            // always consumed.
            EntityUtils.consume(entity);
        }
    }

    /**
     * Parse the response and return the unmarshaled content.
     *
     * @param response
     *            response to parse
     * @param marshaler
     *            marshaler to use for unmarshalling
     * @param <T>
     *            the type of the unmarshalled object
     * @return the unmarshalled object
     * @throws IOException
     *             if parsing the response failed
     * @throws ExecutionException
     *             http response does not indicate success or future isn't ready yet
     * @throws RequestPendingException
     *             request is accepted but not finished yet.
     */
    public static <T> T parse(Response response, Marshaler<T> marshaler)
            throws IOException, ExecutionException, RequestPendingException {
        String json = getResponseContent(response);
        return marshaler.unmarshal(json);
    }

    /**
     * Parses the response and returns an {@link AsyncStatus} instance, which describes the current state of a future on the server.
     *
     * @param response
     *            response to parse
     * @return the unmarshaled async status
     * @throws IOException
     *             if parsing the response failed
     * @throws ExecutionException
     *             http response does not indicate success or future isn't ready yet
     * @throws RequestPendingException
     *             request is accepted but not finished yet.
     */
    public static AsyncStatus parseAsyncStatus(Response response)
            throws IOException, ExecutionException, RequestPendingException {
        // Uses trace rather than debug, so status responses are quieter than the default content
        // logging.
        String json = RemoteUtils.getResponseContent(response, Logger::trace);
        return Marshalers.ASYNC_STATUS_MARSHALER.unmarshal(json);
    }

    /**
     * Creates a new HTTP executor for use with the PGX server.
     *
     * @return new HTTP executor
     */
    public static Executor newHttpExecutor(CloseableHttpClient client, String baseUrl, SessionContext sessionContext, String csrfToken, Cookie clientStickyCookie) {
        // Each executor gets a fresh cookie store, so cookies are not shared between executors
        // created here.
        return Executor
            .newInstance(client)
            .use(createCookieStore(baseUrl, sessionContext, csrfToken, clientStickyCookie));
    }

    /**
     * The session sticky cookie is only added together with a session ID. The CSRF cookie and the
     * client sticky cookie are added independently of the session.
     */
    public static CookieStore createCookieStore(String baseUrl, SessionContext sessionContext,
            String csrfToken, Cookie clientStickyCookie) {
        CookieStore cookieStore = new BasicCookieStore();
        if (sessionContext != null && sessionContext.getSessionId() != null) {
            String sessionId = sessionContext.getSessionId();
            LOG.debug("create session cookie");
            cookieStore.addCookie(createCookie(baseUrl, "SID", sessionId));
            addStickySessionCookie(baseUrl, sessionContext, cookieStore);
        }

        if (csrfToken != null) {
            LOG.debug("create csrf token cookie");
            cookieStore.addCookie(createCookie(baseUrl, "_csrf_token", csrfToken));
        }

        if (clientStickyCookie != null) {
            LOG.debug("create client sticky cookie (value = {})", clientStickyCookie.getValue());
            cookieStore.addCookie(clientStickyCookie);
        }

        return cookieStore;
    }

    private static void addStickySessionCookie(String baseUrl, SessionContext sessionContext, CookieStore cookieStore) {
        String cookieValue = sessionContext.getStickyCookieValue();
        if (cookieValue != null) {
            LOG.debug("create sticky cookie");
            // The value is checked before it is stored. A value that does not match throws
            // IllegalArgumentException, and no cookie store is returned.
            validateStickyCookieValue(cookieValue);
            final Cookie stickyCookie = createCookie(baseUrl, "PGX_SESSION_STICKY_COOKIE", cookieValue);
            cookieStore.addCookie(stickyCookie);
        } else {
            LOG.debug("no value for the sticky cookie given");
        }
    }

    /**
     * If several cookies share the name, any one of them may be returned. Objects.equals also
     * matches a null name.
     */
    public static Optional<Cookie> findCookie(String cookieName, CookieStore cookieStore) {
        return cookieStore.getCookies().stream()
                .filter(cookie -> Objects.equals(cookie.getName(), cookieName))
                .findAny();
    }

    /**
     * Create a cookie with the given name and value, valid for the domain {@code baseUrl}.
     *
     * @param baseUrl
     *            url base to extract the domain from (must be non-null)
     * @param name
     *            cookie name (must be non-null)
     * @param value
     *            cookie value (must be non-null)
     * @return the cookie
     */
    public static Cookie createCookie(String baseUrl, String name, String value) {
        // These asserts only run when assertions are enabled.
        assert baseUrl != null;
        assert name != null;
        assert value != null;
        final BasicClientCookie cookie = new BasicClientCookie(name, value);

        try {
            String host = new URL(baseUrl).getHost();
            if (!Strings.isNullOrEmpty(host)) {
                cookie.setDomain(host);
                return cookie;
            } else {
                // A URL that parses but has no host, such as "file:/tmp", is rejected here.
                throw new IllegalArgumentException(ErrorMessages.getMessage("PARAMETER_IS_REQUIRED", "domain"));
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("cannot set domain of cookie", e);
        }
    }

    static RemoteResponse buildRemoteResponse(HttpResponse httpResponse, URI remoteFutureLocation) {
        // Both headers must be present. The Location value itself is not read here; the location
        // comes from remoteFutureLocation.
        if (httpResponse.getFirstHeader(HttpHeaders.LOCATION) == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("COULD_NOT_RETRIEVE_HTTP_HEADER", HttpHeaders.LOCATION));
        }
        if (httpResponse.getFirstHeader("x-future-id") == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("COULD_NOT_RETRIEVE_HTTP_HEADER", "x-future-id"));
        }
        String futureUuid = httpResponse.getFirstHeader("x-future-id").getValue();
        return new RemoteResponse(remoteFutureLocation, futureUuid);
    }

    /**
     * Runs the given request asynchronously and returns an uncompleted {@link PgxFuture}, which is completed when the request is complete. The result of the
     * returned future is the result of the request supplier. An {@link InterruptedException} thrown by the request is rethrown by the function {@link PgxFuture#get}.
     *
     * @param executorService
     *            the executor service which executes the request
     * @param request
     *            the blocking request that shall be executed asynchronously
     * @param <T>
     *            the result type of the request
     * @return an uncompleted future, which is completed when the parameter {@code request} finished
     */
    public static <T> PgxFuture<T> asyncRequest(ExecutorService executorService, PgxRemoteRequest<T> request) {
        // Returned before the request runs. It is completed on an executor thread.
        final PgxFuture<T> promise = new PgxFuture<>();
        executorService.execute(() -> {
            try {
                T result = request.request();
                promise.complete(result);
            } catch (ExecutionException e) {
                // The wrapper is stripped, so get on the future reports the original cause rather
                // than a nested ExecutionException.
                promise.completeExceptionally(e.getCause());
            } catch (InterruptedException e) {
                // Restores the interrupt flag on the worker thread before passing the interruption
                // to the future.
                Thread.currentThread().interrupt();
                promise.completeExceptionally(e);
            } catch (Throwable e) {
                // Catches Errors too, so the future is never left incomplete when the request
                // fails.
                promise.completeExceptionally(e);
            }
        });
        return promise;
    }

    static String httpEntityToString(HttpEntity entity) throws IOException {
        try {
            return EntityUtils.toString(entity);
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    static void validateStickyCookieValue(String stickyCookieValue) {
        // matches() requires the whole value to fit the pattern, not just a substring.
        if (!Constants.STICKY_COOKIE_SANITIZATION_REGEX_PATTERN.matcher(stickyCookieValue).matches()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_STICKY_COOKIE_VALUE", stickyCookieValue));
        }
    }
}
