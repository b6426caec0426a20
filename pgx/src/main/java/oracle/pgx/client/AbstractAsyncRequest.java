/*
 * Turns a subclass's request() call into a future that polls the server for the final value. The
 * constructor copies the CSRF token, thread pool, retry interval and interaction mode from the
 * client context. It also builds one HTTP executor bound to the base URL, session and sticky
 * cookie. That executor is shared by the HttpRequestExecutor and every remote future this request
 * creates. Subclasses call execute(), which calls request() once and reports any failure through
 * the returned future instead of throwing.
 */
package oracle.pgx.client;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.config.InteractionMode;

import org.apache.hc.client5.http.fluent.Executor;

/**
 * Request whose result is delivered through a remote future.
 */
public abstract class AbstractAsyncRequest<T> implements PgxRemoteRequest<RemoteResponse> {

    private final Marshaler<T> marshaler;
    private final String csrfToken;
    private final ExecutorService executorService;
    private final Executor httpExecutor;
    private final int remoteFuturePendingRetryInterval;
    private final InteractionMode interactionMode;
    private final HttpRequestExecutor httpRequestExecutor;

    public AbstractAsyncRequest(
            ClientContext context,
            Marshaler<T> marshaler,
            String baseUrl,
            SessionContext sessionContext,
            AsyncStatus.Context urlContext
    ) {
        this.marshaler = marshaler;
        csrfToken = context.getCsrfToken();
        executorService = context.getExecutorService();
        httpExecutor = RemoteUtils.newHttpExecutor(context.getHttpClient(), baseUrl, sessionContext,
                context.getCsrfToken(), context.getClientStickyCookie());
        remoteFuturePendingRetryInterval = context.getConfig().getRemoteFuturePendingRetryInterval();
        interactionMode = context.getConfig().getClientServerInteractionMode();
        // Reuses the HTTP executor built above, so the initial call and later future polling share
        // the same session cookie and CSRF setup.
        httpRequestExecutor = new HttpRequestExecutor(httpExecutor, csrfToken, urlContext, baseUrl);
    }

    protected Executor getHttpExecutor() {
        return httpExecutor;
    }

    protected final PgxFuture<T> execute() {
        try {
            RemoteResponse response = request();
            // The response supplies both the location and the id of the server-side future, so
            // polling can start right away.
            return new PgxRemoteFuture<>(
                    httpExecutor,
                    executorService,
                    csrfToken,
                    response.getRemoteFutureLocation(),
                    response.getFutureUuid(),
                    marshaler,
                    remoteFuturePendingRetryInterval,
                    true,
                    interactionMode
            );
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so the future fails with the server-side cause, not
            // the wrapper.
            return PgxFuture.exceptionallyCompletedFuture(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // up the stack still see the interruption.
            Thread.currentThread().interrupt();
            return PgxFuture.exceptionallyCompletedFuture(e);
        } catch (Throwable e) {
            // Any other error, including runtime ones, also ends up in the future, so execute
            // itself never throws.
            return PgxFuture.exceptionallyCompletedFuture(e);
        }
    }

    protected HttpRequestExecutor getHttpRequestExecutor() {
        return httpRequestExecutor;
    }
}
