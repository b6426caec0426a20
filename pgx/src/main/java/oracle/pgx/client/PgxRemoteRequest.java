package oracle.pgx.client;

/**
 * A blocking request to the PGX server; {@link RemoteUtils#asyncRequest} runs it on an executor.
 *
 * @param <T> the type of the request's result
 */
@FunctionalInterface
public interface PgxRemoteRequest<T> {

    /**
     * Sends the request and returns its result.
     *
     * @throws Exception any failure: IOException, ExecutionException (with the server's exception
     *             as cause), InterruptedException or {@link RemoteUtils.RequestPendingException}
     */
    T request() throws Exception;
}
