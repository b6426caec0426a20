/*
 * Sends the PGX client's HTTP calls through one shared executor and turns every reply into a
 * RemoteResponse. POST, PATCH and PUT write the CSRF token into an UnsafeHttpMethodRequest and
 * send it as a JSON body. DELETE has no body, so it puts the token in the _csrf_token query
 * parameter, and GET sends no token. Every variant ends in executeRequest, which reads the body,
 * throws for status 400 and above, and otherwise attaches a futures location chosen by urlContext.
 * Trace logging masks the token in payloads.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.pojo.UnsafeHttpMethodRequest;
import oracle.pgx.common.util.JsonUtil;

import org.apache.hc.client5.http.fluent.Executor;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.client5.http.fluent.Response;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(HttpRequestExecutor.class);
    private final Executor httpExecutor;
    private final String csrfToken;
    /**
     * Selects which futures path executeRequest attaches to successful responses.
     */
    private final AsyncStatus.Context urlContext;
    /**
     * Prefix for the futures location; request URLs are passed in already complete.
     */
    private final String baseUrl;

    public HttpRequestExecutor(Executor httpExecutor, String csrfToken, AsyncStatus.Context urlContext, String baseUrl) {
        this.httpExecutor = httpExecutor;
        this.csrfToken = csrfToken;
        this.urlContext = urlContext;
        this.baseUrl = baseUrl;
    }

    public RemoteResponse post(UnsafeHttpMethodRequest payload, String url) throws IOException, ExecutionException {
        return post(Collections.emptyList(), payload, url);
    }

    public RemoteResponse post(List<NameValuePair> headers, String url) throws IOException, ExecutionException {
        // A fresh payload carries nothing but the CSRF token once post fills it in.
        return post(headers, new UnsafeHttpMethodRequest(), url);
    }

    public RemoteResponse post(List<NameValuePair> headers, UnsafeHttpMethodRequest payload, String url) throws IOException, ExecutionException {
        assert csrfToken != null;
        // The token is written into the caller's payload object before serializing, so the body
        // always carries it.
        payload.csrfToken = csrfToken;
        String jsonPayload = JsonUtil.toJson(payload);
        Request request = Request.post(url).bodyString(jsonPayload, ContentType.APPLICATION_JSON);
        // Trace wins over debug, and only trace logs the body, with the token masked.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Requesting {} with payload {}", request, maskCsrfToken(jsonPayload));
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("Requesting {}", request);
        }
        // Headers are added, not set, so two entries with the same name are both sent.
        headers.forEach(header -> request.addHeader(header.getName(), header.getValue()));
        return executeRequest(request);
    }

    public RemoteResponse patch(UnsafeHttpMethodRequest payload, String url) throws IOException, ExecutionException {
        assert csrfToken != null;
        payload.csrfToken = csrfToken;
        String jsonPayload = JsonUtil.toJson(payload);
        // Same flow as post, but without caller headers.
        Request request = Request.patch(url).bodyString(jsonPayload, ContentType.APPLICATION_JSON);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Requesting {} with payload {}", request, maskCsrfToken(jsonPayload));
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("Requesting {}", request);
        }
        return executeRequest(request);
    }

    public RemoteResponse patch(List<NameValuePair> headers, UnsafeHttpMethodRequest payload, String url) throws IOException, ExecutionException {
        payload.csrfToken = csrfToken;
        String jsonPayload = JsonUtil.toJson(payload);
        Request request = Request.patch(url).bodyString(jsonPayload, ContentType.APPLICATION_JSON);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Requesting {} with payload {}", request, maskCsrfToken(jsonPayload));
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("Requesting {}", request);
        }
        headers.forEach(header -> request.addHeader(header.getName(), header.getValue()));
        return executeRequest(request);

    }

    public RemoteResponse put(List<NameValuePair> headers, String url, UnsafeHttpMethodRequest payload) throws IOException, ExecutionException {
        assert csrfToken != null;
        payload.csrfToken = csrfToken;
        String jsonPayload = JsonUtil.toJson(payload);
        Request request = Request.put(url).bodyString(jsonPayload, ContentType.APPLICATION_JSON);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Requesting {} with payload {}", request, maskCsrfToken(jsonPayload));
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("Requesting {}", request);
        }
        headers.forEach(header -> request.addHeader(header.getName(), header.getValue()));
        return executeRequest(request);
    }

    public RemoteResponse delete(List<NameValuePair> headers, String url) throws IOException, ExecutionException {
        // Without extra parameters, the only query parameter is the CSRF token.
        return delete(headers, url, Collections.emptyList());
    }

    public RemoteResponse delete(List<NameValuePair> headers, String url, String name, String value) throws IOException, ExecutionException {
        return delete(headers, url, Collections.singletonList(new BasicNameValuePair(name, value)));
    }

    public RemoteResponse delete(List<NameValuePair> headers, String url, List<NameValuePair> queryParams) throws IOException, ExecutionException {
        assert (csrfToken != null);
        try {
            URIBuilder builder = new URIBuilder(url);
            // The token goes first, then the caller's parameters: for params name=x the query
            // becomes _csrf_token=<token>&name=x.
            builder.addParameter("_csrf_token", csrfToken);
            builder.addParameters(queryParams);

            Request request = Request.delete(builder.build());
            LOG.debug("Requesting {}", request);

            headers.forEach(header -> request.addHeader(header.getName(), header.getValue()));
            return executeRequest(request);
        } catch (URISyntaxException e) {
            // A malformed URL is wrapped in an ExecutionException, so callers handle it like a
            // failed operation.
            throw new ExecutionException(e);
        }
    }

    public RemoteResponse get(String url) throws IOException, ExecutionException {
        return get(url, Collections.emptyList());
    }

    public RemoteResponse get(String url, String paramName, String paramValue) throws IOException, ExecutionException {
        return get(url, Collections.singletonList(new BasicNameValuePair(paramName, paramValue)));
    }

    public RemoteResponse get(List<NameValuePair> headers, String url, String paramName, String paramValue) throws IOException, ExecutionException {
        return get(headers, url, Collections.singletonList(new BasicNameValuePair(paramName, paramValue)));
    }

    public RemoteResponse get(List<NameValuePair> headers, String url, List<NameValuePair> queryParams) throws IOException, ExecutionException {
        try {
            // GET requests carry no CSRF token; only the query parameters are appended to the URL.
            Request request = Request
                    .get(new URIBuilder(url).addParameters(queryParams).build());
            LOG.debug("Requesting {}", request);

            headers.forEach(header -> request.addHeader(header.getName(), header.getValue()));
            return executeRequest(request);
        } catch (URISyntaxException e) {
            throw new ExecutionException(e);
        }
    }

    public RemoteResponse get(String url, List<NameValuePair> queryParams) throws IOException, ExecutionException {
        try {
            Request request = Request
                    .get(new URIBuilder(url).addParameters(queryParams).build());

            LOG.debug("Requesting {}", request);

            return executeRequest(request);
        } catch (URISyntaxException e) {
            throw new ExecutionException(e);
        }
    }


    public RemoteResponse get(List<NameValuePair> headers, String url) throws IOException, ExecutionException {

        // The URL is used as given, without URIBuilder, so no URISyntaxException can occur here.
        Request request = Request.get(url);
        LOG.debug("Requesting {}", request);
        headers.forEach(header -> request.addHeader(header.getName(), header.getValue()));
        return executeRequest(request);
    }

    public RemoteResponse getWithHeaders(String url, String paramName, String paramValue) throws IOException, ExecutionException {
        return getWithHeaders(url, Collections.singletonList(new BasicNameValuePair(paramName, paramValue)));
    }

    public RemoteResponse getWithHeaders(String url, List<NameValuePair> headerParams) throws IOException, ExecutionException {
        try {
            Request request = Request.get(new URIBuilder(url).build());
            LOG.debug("Requesting {}", request);
            // setHeader replaces any header already present with that name, so if two pairs share
            // a name, the last one wins.
            headerParams.forEach(nameValuePair -> request.setHeader(nameValuePair.getName(), nameValuePair.getValue()));
            return executeRequest(request);
        } catch (URISyntaxException e) {
            throw new ExecutionException(e);
        }
    }

    /**
     * Hides the CSRF token in a payload that is written to the log.
     */
    private String maskCsrfToken(String jsonPayload) {
        // With no token there is nothing to hide, so the payload is logged unchanged.
        if (csrfToken == null || csrfToken.isEmpty()) {
            return jsonPayload;
        }
        // Replaces every occurrence of the token, wherever it appears in the payload.
        return jsonPayload.replace(csrfToken, "***");
    }

    /**
     * Each context has its own futures path under the base URL; any other constant throws
     * IllegalEnumConstantException.
     */
    private static String getRemoteFutureLocationForContext(AsyncStatus.Context urlContext) {
        switch (urlContext) {
            case CONTROL:
                return "/control/v1/futures/x-future-id/";
            case CLUSTER:
                return "/cluster/v1/futures/x-future-id/";
            case CORE:
                return "/core/v1/futures/x-future-id/";
            default:
                throw new IllegalEnumConstantException(urlContext);
        }
    }

    /**
     * Executes the given HTTP request and returns a {@link RemoteResponse}.
     *
     * @param r The request to execute.
     * @return The {@link RemoteResponse} read from the PGX HTTP
     * response.
     * @throws ExecutionException If the PGX asynchronous operation failed. The
     *                            cause of this exception contains the nested exception.
     */
    private RemoteResponse executeRequest(Request r) throws IOException, ExecutionException {
        Response response = httpExecutor.execute(r);
        HttpEntity entity = null;
        try {
            ClassicHttpResponse httpResponse = (ClassicHttpResponse) response.returnResponse();
            int status = httpResponse.getCode();

            LOG.debug("received HTTP status {}", status);

            entity = httpResponse.getEntity();
            // The body is read fully before the status check, so error responses can be parsed
            // from the same text.
            String json = RemoteUtils.httpEntityToString(entity);
            if (LOG.isDebugEnabled()) {
                // Debug output is capped at the first 2500 characters; a 10000-character body logs
                // only its first 2500.
                LOG.debug(json.length() < 2500 ? json : json.substring(0, 2500));
            }

            // Both client errors (4xx) and server errors (5xx) become exceptions built from the
            // status and body.
            if (status >= HttpStatus.SC_CLIENT_ERROR) {
                throw RemoteUtils.parseExceptionalResponse(status, httpResponse, entity, json);
            }

            // Example: with urlContext CORE the location is baseUrl followed by
            // /core/v1/futures/x-future-id/.
            URI remoteFutureLocation = URI.create(baseUrl + getRemoteFutureLocationForContext(urlContext));
            return RemoteUtils.buildRemoteResponse(httpResponse, remoteFutureLocation);
        } finally {
            if (entity != null) {
                // Consumed in finally so the stream is closed even when an error response is
                // thrown above.
                EntityUtils.consume(entity);
            }
        }
    }
}
