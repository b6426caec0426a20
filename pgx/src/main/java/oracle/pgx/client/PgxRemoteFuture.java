package oracle.pgx.client;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.FutureProgress;
import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.Progress;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.InteractionMode;

import org.apache.hc.client5.http.fluent.Executor;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.client5.http.fluent.Response;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link PgxFuture} relying on a remote server.
 * <p>
 * This future fetches its result from the PGX server in the given executor service. It either polls the status of the
 * analysis until completion before requesting the result, or (if {@link InteractionMode#BLOCKING} is set) requests
 * the result right away.
 * <p>
 * It has two URIs,
 * <ol>
 * <li>Polling the progress</li>
 * <li>Retrieving the result</li>
 * </ol>
 */
public class PgxRemoteFuture<T> extends PgxFuture<T> {
    private static final Logger LOG = LoggerFactory.getLogger(PgxRemoteFuture.class);

    private final Executor httpExecutor;

    private final ExecutorService executorService;

    private final String csrfToken;

    private final URI remoteFutureStatusLocation;

    private final URI remoteFutureProgressLocation;

    private final String futureUuid;

    private final Marshaler<T> marshaler;

    /**
     * Delay before retrying after the server answers 202. Only handleParsingExceptions uses it;
     * socket timeouts are retried with no delay.
     */
    private final int pendingRetryMillis;

    /**
     * Set when a fetch task is queued and cleared again by a successful cancel, so
     * startFetchRemote may run again after a cancel.
     */
    private boolean started; // protected by lock

    private boolean successfullyCancelled; // protected by lock


    public PgxRemoteFuture(Executor httpExecutor, ExecutorService executorService, String csrfToken,
            URI remoteFuturePath, String futureUuid, Marshaler<T> marshaler, int pendingRetryMillis,
                    boolean autostart, InteractionMode interactionMode) {
        this.httpExecutor = httpExecutor;
        this.executorService = executorService;
        this.csrfToken = csrfToken;
        // URI.resolve replaces the last path segment unless the path ends with a slash. For
        // .../future/abc/ this gives .../future/abc/status, but for .../future/abc it gives
        // .../future/status.
        this.remoteFutureStatusLocation = remoteFuturePath.resolve("status");
        this.remoteFutureProgressLocation = remoteFuturePath.resolve("progress");
        this.futureUuid = futureUuid;
        this.marshaler = marshaler;
        this.pendingRetryMillis = pendingRetryMillis;
        // Checked before any autostart, so no request is ever sent without the x-future-id header.
        if (futureUuid == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("PARAMETER_IS_REQUIRED", futureUuid));
        }

        this.started = false;
        this.successfullyCancelled = false;

        // Without autostart nothing is fetched until startFetchRemote is called. A mode other than
        // ASYNC_POLLING or BLOCKING is rejected only when autostart is set.
        if (autostart) {
            if (interactionMode == InteractionMode.ASYNC_POLLING) {
                fetchRemoteResultAsync();
            } else if (interactionMode == InteractionMode.BLOCKING) {
                fetchRemoteResult();
            } else {
                throw new IllegalEnumConstantException(interactionMode);
            }
        }
    }

    /**
     * Method to start fetching the remote result.
     * <p>
     * Only call this when no polling should occur.
     *
     * @throws IllegalStateException if the remote result has already been fetched or fetching is in progress
     */
    public synchronized void startFetchRemote() throws IllegalStateException {
        // Synchronized together with fetchRemoteResult, so checking and setting started cannot
        // interleave with another caller.
        if (started) {
            throw new IllegalStateException("We already started fetching the remote result.");
        }
        fetchRemoteResult();
    }

    /**
     * Blocks the calling thread until the value is parsed or the future is completed
     * exceptionally. A 202 answer is retried after pendingRetryMillis, a socket timeout is retried
     * at once, and any other failure ends the loop.
     */
    public void executeRequest(URI url) {
        Request request = prepareRequest(Request.get(url));

        while (true) {
            try {
                Response response = httpExecutor.execute(request);
                try {
                    T value = RemoteUtils.parse(response, marshaler);
                    complete(value);
                    return;
                } catch (Exception e) {
                    if (handleParsingExceptions(e)) {
                        continue;
                    }
                    break;
                }
            } catch (Exception e) {
                if (handleRequestExecutionExceptions(e, request)) {
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Requests the result value in the executor service without polling the status first. Sets {@link #started}.
     */
    private synchronized void fetchRemoteResult() {
        started = true;
        // Resolving against .../abc/status replaces the last segment, so the value is requested
        // from .../abc/value.
        executorService.execute(() -> executeRequest(remoteFutureStatusLocation.resolve("value")));
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // send cancel cmd to server
        try {
            // Resolving an empty reference drops the last segment, so .../abc/status becomes
            // .../abc/, and the DELETE targets that.
            URIBuilder builder = new URIBuilder(remoteFutureStatusLocation.resolve(""));
            builder.addParameter("_csrf_token", csrfToken);
            Request request = prepareRequest(Request.delete(builder.build()));

            // The server call runs while holding this object's lock, so isCancelled and
            // startFetchRemote wait until it returns.
            Response response = httpExecutor.execute(request);
            try {
                boolean wasCancelled = RemoteUtils.parse(response, Marshalers.BOOLEAN_MARSHALER);
                if (!wasCancelled) {
                    LOG.warn("Canceling the RemoteFuture returned false.");
                    return false;
                }
            } catch (RemoteUtils.RequestPendingException | IOException e) {
                LOG.error("HTTP response parsing error", e);
                return false;
            } catch (ExecutionException e) {
                LOG.error("received serialized exception", e.getCause());
                return false;
            }
        } catch (URISyntaxException e) {
            LOG.error("could not build URI to delete future", e);
            return false;
        } catch (IOException e) {
            LOG.error("HTTP/network error", e);
            return false;
        }

        // now cancel the state locally
        started = false;
        successfullyCancelled = true;

        LOG.debug("Remote future {} has been successfully cancelled", remoteFutureStatusLocation.resolve(""));
        return super.cancel(mayInterruptIfRunning);
    }

    @Override
    public synchronized boolean isCancelled() {
        // A confirmed cancel is cached, so later calls send no request.
        if (successfullyCancelled) {
            LOG.debug("Remote future {} has been successfully cancelled", remoteFutureStatusLocation.resolve(""));
            return true;
        } else {
            Request request = prepareRequest(Request.get(remoteFutureStatusLocation));

            boolean retry = false;
            do {
                try {
                    Response response = httpExecutor.execute(request);
                    try {
                        AsyncStatus asyncStatus = RemoteUtils.parseAsyncStatus(response);
                        retry = false;
                        LOG.debug("Future id {}", asyncStatus.getId());
                        // toUpperCase maps the server's progress text onto the enum constant
                        // names. An unknown value throws and is passed to handleParsingExceptions,
                        // which completes the future exceptionally.
                        Progress progress = Progress.valueOf(asyncStatus.getProgress().toUpperCase());
                        // continue jumps to the loop condition, where retry is false. So any
                        // progress other than ABORTED ends the loop and returns false without
                        // caching anything.
                        if (progress != Progress.ABORTED) {
                            continue;
                        }
                        this.successfullyCancelled = true;
                        return true;
                    } catch (Exception e) {
                        retry = handleParsingExceptions(e);
                    }
                } catch (Exception e) {
                    retry = handleRequestExecutionExceptions(e, request);
                }
            } while (retry);
        }
        return false;
    }

    /**
     * Polls the status in the executor service until the remote future is completed, then requests the result value.
     * Sets {@link #started}.
     */
    private synchronized void fetchRemoteResultAsync() {
        // started is set before the task is queued, so a concurrent startFetchRemote fails even if
        // the task has not run yet.
        started = true;

        executorService.execute(() -> {
            // The returned status is not used; polling only delays the value request until the
            // server reports completion.
            pollFutureStatus(remoteFutureStatusLocation);

            // now get the result
            URI valuePath = remoteFutureStatusLocation.resolve("value");
            executeRequest(valuePath);
        });
    }

    /**
     * Polls the future status / progress until it is completely done and returns the final, complete AsyncStatus.
     *
     * @param remoteFuturePath
     *            the full path pointing to the status of the remote future
     * @return the final AsyncStatus, or the last one received if polling stopped because of an error
     */
    private AsyncStatus pollFutureStatus(URI remoteFuturePath) {
        AsyncStatus asyncStatus = null;
        Request request = prepareRequest(Request.get(remoteFuturePath));

        while (true) {
            try {
                Response response = httpExecutor.execute(request);
                try {
                    asyncStatus = RemoteUtils.parseAsyncStatus(response);
                    boolean retry = !asyncStatus.getCompleted();
                    if (retry) {
                        try {
                            // The wait between polls comes from the server's status, not from
                            // pendingRetryMillis.
                            Thread.sleep(asyncStatus.getIntervalToPoll());
                        } catch (InterruptedException ie) {
                            LOG.error("Got interrupted while waiting for retry", ie);
                            // An interrupt ends polling and completes the future with the
                            // InterruptedException.
                            completeExceptionally(ie);
                            break;
                        }
                        continue;
                    }
                    break;
                } catch (Exception e) {
                    if (handleParsingExceptions(e)) {
                        continue;
                    }
                    break;
                }
            } catch (Exception e) {
                if (handleRequestExecutionExceptions(e, request)) {
                    continue;
                }
                break;
            }
        }
        return asyncStatus;
    }

    /**
     * Tracking the progress of PGX Analyses.
     *
     * @return An object on which operations for tracking progress/status can be called.
     */
    public FutureProgress getProgress() {
        // A single request with no retry: a 202 answer or any failure surfaces as
        // IllegalStateException.
        Request request = prepareRequest(Request.get(remoteFutureProgressLocation));
        try {
            Response response = httpExecutor.execute(request);
            return RemoteUtils.parse(response, new GenericMarshaler<>(FutureProgress.class));
        } catch (IOException | ExecutionException | RemoteUtils.RequestPendingException e) {
            throw new IllegalStateException(e);
        }
    }

    // -- Helpers

    private Request prepareRequest(Request request) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Requesting {}", request);
        }
        // Every request of this future carries its id in this header, including status, value,
        // progress and cancel requests.
        request.addHeader("x-future-id", futureUuid);
        return request;
    }

    /**
     * Handles request processing exceptions.
     * <p>
     * If the handler determines that the failed request should be retried, it will <em>block</em> for {@code
     * pendingRetryMillis} before returning the {@code true} value.
     *
     * @param e
     *            an exception that occurred during request processing
     * @return {@code true} if the request should be retried, {@code false} otherwise
     */
    private boolean handleParsingExceptions(Throwable e) {
        boolean retry;
        if (e instanceof IOException) {
            LOG.error("HTTP response parsing error", e);
            completeExceptionally(e);
            retry = false;
        } else if (e instanceof RemoteUtils.RequestPendingException) {
            LOG.trace("got 202 - will retry again after {} milliseconds", pendingRetryMillis);
            retry = true;
            try {
                // Sleeps on the calling thread, which is the executor thread for fetches started
                // by this class.
                Thread.sleep(pendingRetryMillis);
            } catch (InterruptedException ie) {
                LOG.error("Got interrupted while waiting for retry", ie);
                completeExceptionally(ie);
                retry = false;
            }
        } else if (e instanceof ExecutionException) {
            // exceptions due to invalid queries from users are not logged
            if (!(e.getCause() instanceof MalformedQueryException)) {
                LOG.error("received serialized exception", e.getCause());
            }
            // The server's serialized exception is unwrapped, so the future fails with the
            // original cause rather than the ExecutionException.
            completeExceptionally(e.getCause());
            retry = false;
        } else {
            LOG.error("caught exception", e);
            completeExceptionally(e);
            retry = false;
        }
        return retry;
    }

    /**
     * Handles request execution exceptions.
     * <p>
     * If the handler determines that the failed request should be retried, it will <em>not</em> block and return
     * {@code true}.
     *
     * @param e
     *            an exception that occurred during request execution
     * @return {@code true} if the request should be retried, {@code false} otherwise
     */
    private boolean handleRequestExecutionExceptions(Exception e, Request request) {
        boolean retry = false;
        // Only timeouts are retried, immediately and with no limit on the count.
        if (e instanceof SocketTimeoutException) {
            LOG.debug("Ran into HTTP timeout, retry instantly. Request: {}", request);
            retry = true;
        } else if (e instanceof IOException) { // covers UnknownHostException and others
            LOG.error("IO/network error", e);
            completeExceptionally(e);
            retry = false;
        } else {
            LOG.error("caught exception", e);
            completeExceptionally(e);
        }
        return retry;
    }
}
