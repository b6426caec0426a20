/*
 * Lazily pages through a server-side result set. When the local queue is empty, hasNext requests
 * the next batch of prefetchSize elements starting at offset currentTailPosition, and next takes
 * elements from that queue. Subclasses turn each JSON response into elements through parseResults.
 * A batch shorter than prefetchSize marks the end, after which no more requests are sent. The
 * prefetch, hasNext and next methods are synchronized, so the queue, offset and end flag change
 * together.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.common.util.ErrorMessages;

import org.apache.hc.client5.http.fluent.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterates over a collection of PGX results.
 *
 * @param <T> The element type. Subclasses need to specify this type.
 */
public abstract class AbstractRemoteIterator<T> implements Iterator<T> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractRemoteIterator.class);

    private final Queue<T> elementCache;
    private final Executor httpExecutor;
    private final String requestUrl;
    private final String proxyId;
    /**
     * Once true, hasNext answers from the cached elements alone.
     */
    private boolean hasReachedEnd = false;
    /**
     * Offset of the next element to request; it grows by the size of each batch received.
     */
    private int currentTailPosition = 0;
    protected final int prefetchSize;

    public AbstractRemoteIterator(Executor httpExecutor, String requestUrl, String proxyId, int prefetchSize) {
        this.httpExecutor = httpExecutor;
        this.requestUrl = requestUrl;
        this.proxyId = proxyId;
        this.prefetchSize = prefetchSize;
        this.elementCache = new LinkedList<>();
    }

    private synchronized void prefetch() {
        if (hasReachedEnd) {
            // Fetching past the end is an error, not an empty batch.
            throw new ProxyException(ErrorMessages.getMessage("FETCH_NO_MORE_RESULTS"));
        }
        try {
            String response = RemoteIteratorUtils.prefetch(httpExecutor, requestUrl, proxyId, currentTailPosition, prefetchSize);
            Collection<T> fetchedValues = parseResults(response);
            elementCache.addAll(fetchedValues);
            currentTailPosition += fetchedValues.size();
            // Example with prefetchSize 100 and 200 results: batches of 100 and 100 leave the end
            // open, and a third request returns 0 elements, which is below 100, so the end is set
            // at offset 200.
            if (fetchedValues.size() < prefetchSize) {
                hasReachedEnd = true;
            }
        } catch (IOException e) {
            // Jackson's parse exceptions are IOExceptions too, so malformed JSON is also reported
            // as a communication error.
            throw new ProxyException(ErrorMessages.getMessage("FETCH_RESULTS_COMMUNICATION_ERROR"));
        }
    }

    /**
     * Parses a PGX JSON response to a {@link Collection} of <code>T</code> elements.
     *
     * @param jsonString The PGX JSON response to
     *                   parse.
     * @return a {@link Collection} of the parsed PGX JSON response.
     */
    protected abstract Collection<T> parseResults(String jsonString)
            throws JsonParseException, JsonMappingException, IOException;

    @Override
    public synchronized boolean hasNext() {
        if (elementCache.isEmpty() && hasReachedEnd) {
            return false;
        }
        if (elementCache.isEmpty() && !hasReachedEnd) {
            prefetch();
        }
        // A prefetch can return an empty batch, so the queue is checked again instead of returning
        // true.
        return (!elementCache.isEmpty());
    }

    @Override
    public synchronized T next() {
        if (hasNext()) {
            return elementCache.poll();
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        // The iterator is read-only, so removal is always rejected.
        throw new UnsupportedOperationException(ErrorMessages.getMessage("CANNOT_REMOVE_COLLECTION_ELEMENT"));
    }

}
