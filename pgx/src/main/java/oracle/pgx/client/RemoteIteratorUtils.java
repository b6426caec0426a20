package oracle.pgx.client;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.internal.ProxyException;

import org.apache.hc.client5.http.fluent.Executor;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.net.URIBuilder;

/**
 * Page requests of the remote iterators.
 */
public final class RemoteIteratorUtils {

    private RemoteIteratorUtils() {
    }

    /**
     * Asks the proxy named in {@code x-proxy-id} for {@code size} elements from {@code start} on and
     * returns the page json. An error answer that is no exception json is thrown as IOException, a
     * checked server exception as a ProxyException with it as cause (unchecked ones as they are).
     */
    public static String prefetch(Executor httpExecutor, String requestUrl, String proxyId, int start, int size)
            throws IOException {
        try {
            Request request = Request.get(new URIBuilder(requestUrl)
                    .addParameter("start", String.valueOf(start))
                    .addParameter("size", String.valueOf(size))
                    .build());
            request.addHeader("x-proxy-id", proxyId);
            return RemoteUtils.getResponseContent(httpExecutor.execute(request));
        } catch (URISyntaxException | RemoteUtils.RequestPendingException e) {
            throw new IOException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new ProxyException(e.getCause());
        }
    }
}
