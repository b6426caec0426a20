/*
 * Serves a connected-components result held on the server. The size, property id and namespace are
 * fixed at construction and returned without any request. Only getComponentIdForNode goes over
 * HTTP: it sends the node as headers and reads the component id from the reply. Iteration makes no
 * requests at all, because each ComponentCollection is built locally from the namespace and a
 * running component index.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import oracle.pgx.api.ComponentCollection;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.api.VertexCollection;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.Self;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.LinkTemplate;

import org.apache.hc.client5.http.fluent.Executor;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteComponentsProxy implements ComponentsProxy {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteComponentsProxy.class);

    private final Executor httpExecutor;
    /**
     * The number of components. The iterator yields component ids from 0 to size - 1.
     */
    private final long size;
    private final URI baseUri;
    private final PgxId propertyId;
    private final PgxId componentNamespace;
    private final String componentsProxyUUID;


    public RemoteComponentsProxy(Executor httpExecutor, long size, URI baseUri, PgxId propertyId,
            PgxId componentNamespace, String componentsProxyUUID) {
        this.httpExecutor = httpExecutor;
        this.size = size;
        this.baseUri = baseUri;
        this.propertyId = propertyId;
        this.componentNamespace = componentNamespace;
        this.componentsProxyUUID = componentsProxyUUID;
    }

    @Override
    public String getId() {
        throw new RuntimeException("getId() should never be called on RemoteComponentsProxy");
    }

    @Override
    public PgxId getComponentNamespace() {
        return componentNamespace;
    }

    @Override
    public <ID> Iterator<VertexCollection<ID>> getVertexCollectionIterator(PgxGraph graph,
            Function<ID, PgxVertex<ID>> vertexConstructor) {
        // The iterator is built purely from the namespace and the size, so creating or stepping it
        // sends no HTTP request.
        return new RemotePartitionIterator<>(graph, componentNamespace, size);
    }

    @Override
    public long size() throws ProxyException {
        return size;
    }

    @Override
    public PgxId getPropertyId() throws ProxyException {
        return propertyId;
    }

    @Override
    public long getComponentIdForNode(Object node) throws ProxyException {
        try {
            // A Vertex is sent as JSON and other node ids as they are. The nodeWrapped flag tells
            // the server which form x-node carries. A null node fails with NullPointerException at
            // getClass.
            Object nodeId = node instanceof Vertex ? JsonUtil.toJson(node) : node;
            URIBuilder builder = new URIBuilder(LinkTemplate.COMPONENTS_FOR_ID.generateUrl(baseUri));
            builder.addParameter("nodeWrapped", Boolean.valueOf(node instanceof Vertex).toString());
            builder.addParameter("nodeType", IdType.getTypeFor(nodeId.getClass()).name());
            Request r = Request.get(builder.build());
            if (LOG.isDebugEnabled()) {
                LOG.debug("Requesting {}", r);
            }
            // The proxy id and the node go in headers, so the query string holds only how the node
            // was encoded.
            r.addHeader("x-proxy-id", componentsProxyUUID);
            r.addHeader("x-node", nodeId.toString());
            // The server replies with a Self whose id is the component id in text form. For
            // example, an id of "3" becomes 3. A non-numeric id throws NumberFormatException,
            // which is not wrapped in ProxyException.
            Self self = RemoteUtils.parse(httpExecutor.execute(r), Marshalers.SELF_MARSHALER);
            return Long.valueOf(self.getId());
        } catch (IOException | URISyntaxException | RemoteUtils.RequestPendingException e) {
            // The message names the node that was asked about. A pending reply is treated as a
            // failure and is not retried.
            throw new ProxyException("could not get the component ID for node " + node, e);
        } catch (ExecutionException e) {
            // The server's serialized exception is unwrapped so the caller sees its real cause.
            throw new ProxyException(e.getCause());
        }
    }

    /**
     * Walks the components in id order, building a collection view for each one without contacting
     * the server.
     */
    public final class RemotePartitionIterator<ID> implements Iterator<VertexCollection<ID>> {
        private final PgxGraph graph;
        private final PgxId componentNamespace;
        private final long size;

        /**
         * The next component id to hand out. It starts at 0 and goes up by one on each call to
         * next.
         */
        private int curId = 0;

        RemotePartitionIterator(PgxGraph graph, PgxId componentNamespace, long size) {
            this.graph = graph;
            this.componentNamespace = componentNamespace;
            this.size = size;
        }

        @Override
        public boolean hasNext() {
            // For example, with size 3 this returns true while curId is 0, 1 or 2, and false once
            // it reaches 3.
            return curId < size;
        }

        /**
         * ComponentCollection is created without a type argument, so the unchecked warning is
         * suppressed for the conversion to VertexCollection<ID>.
         */
        @SuppressWarnings("unchecked")
        @Override
        public VertexCollection<ID> next() {
            // The post-increment returns the current id and then advances it. For size 3,
            // successive calls yield components 0, 1 and 2.
            return new ComponentCollection(graph, componentNamespace, curId++);
        }
    }
}
