/*
 * Looks up paths in an all-paths result held on the server by making one HTTP GET per call.
 * getPath encodes the destination, sends the proxy id and the destination as headers, and
 * unmarshals the reply into a PathProxy. Transport, URI-building, pending-reply and server-side
 * failures all come out as ProxyException. getId is not supported on this side.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.LinkTemplate;

import org.apache.hc.client5.http.fluent.Executor;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteAllPathsProxy implements AllPathsProxy {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteAllPathsProxy.class);

    private final Executor httpExecutor;
    private final String allPathsProxyUUID;
    private final URI baseUri;


    public RemoteAllPathsProxy(Executor httpExecutor, URI baseUri, String allPathsProxyUUID) {
        this.httpExecutor = httpExecutor;
        this.baseUri = baseUri;
        this.allPathsProxyUUID = allPathsProxyUUID;
    }

    @Override
    public String getId() {
        throw new UnsupportedOperationException("getId() should never be called on RemoteAllPathsProxy");
    }

    @Override
    public PathProxy getPath(Object dst) {
        try {
            // A Vertex is sent as JSON and any other destination is sent as it is. The
            // destValueWrapped flag tells the server which form it gets. A null dst fails with
            // NullPointerException at getClass below.
            Object dstId = dst instanceof Vertex ? JsonUtil.toJson(dst) : dst;
            URIBuilder builder = new URIBuilder(LinkTemplate.ALLPATH_PROXY_PATH_SELF.generateUrl(baseUri));
            builder.addParameter("destValueWrapped", Boolean.valueOf(dst instanceof Vertex).toString());
            // The type comes from the class of the encoded value, so for a Vertex it names the
            // type of its JSON form rather than the type of the vertex id.
            builder.addParameter("destValueType", IdType.getTypeFor(dstId.getClass()).name());
            Request r = Request.get(builder.build());
            if (LOG.isDebugEnabled()) {
                LOG.debug("Requesting {}", r);
            }
            // Both the proxy id and the destination travel as headers, so the URL stays the same
            // for every lookup on this proxy.
            r.addHeader("x-proxy-id", allPathsProxyUUID);
            r.addHeader("x-destination", dstId.toString());
            return RemoteUtils.parse(httpExecutor.execute(r), Marshalers.PATH_PROXY_MARSHALER);
        } catch (IOException | URISyntaxException | RemoteUtils.RequestPendingException e) {
            throw new ProxyException(e);
        } catch (ExecutionException e) {
            throw new ProxyException(e.getCause());
        }
    }
}
