package oracle.pgx.client;

import java.net.URI;
import java.util.Iterator;

import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.ClientConfig;

import org.apache.hc.client5.http.fluent.Executor;

/**
 * It is only on execution via {@link #iterator()} that the present proxy interacts with the server.
 */
public class RemoteCollectionProxy implements CollectionProxy {

    private final Executor httpExecutor;
    private final String remoteCollectionProxyPath;
    private final String proxyId;
    private final CollectionType collectionType;
    private final int size;
    private final int prefetchSize;
    private final PropertyType valueType;
    private final Boolean wrappedEntities;
    private final URI baseUri;

    /**
     * Constructs a RemoteCollectionProxy to facilitate fetching {@link Iterator}s of the collection remotely.
     *
     * @param httpExecutor
     *            used for all the HTTP requests
     * @param path
     *            the URI of the collection, as a String.
     * @param proxyId
     *            internally, each collection has a proxyId assigned to it, to trace it on the servers side.
     * @param collectionType
     *            the CollectionType of this collection.
     * @param size
     *            the size of the collection, i.e. its number of items.
     * @param prefetchSize
     *            the elements contained in the collection are fetched in batches. This value defines the size of
     *            these batches.
     * @param valueType
     *            the {@link PropertyType} of the collection's values, i.e. the type of the values stored in the
     *            collection.
     * @param wrappedEntities
     *            The elements in the collection were wrapped in an Entity object?
     */
    public RemoteCollectionProxy(Executor httpExecutor, String path, String proxyId, CollectionType collectionType,
            int size, int prefetchSize, PropertyType valueType, Boolean wrappedEntities) {
        this.httpExecutor = httpExecutor;
        // Stripping the trailing slash keeps iterator() from producing a double slash:
        // .../collection/ becomes .../collection/elements.
        this.remoteCollectionProxyPath = RemoteUtils.stripTrailingSlash(path);
        this.proxyId = proxyId;
        this.collectionType = collectionType;
        // Taken as given and never refreshed from the server; size() only returns it.
        this.size = size;
        this.prefetchSize = prefetchSize;
        this.valueType = valueType;
        this.wrappedEntities = wrappedEntities;
        this.baseUri = URI.create(ClientConfig.Field.BASE_URL.toString());
    }

    private Iterator<Object> getRemoteIterator(String url) {
        // Each call creates an independent iterator that fetches elements in batches of
        // prefetchSize, tagged with proxyId.
        return new RemoteValueIterator<>(httpExecutor, url, proxyId, prefetchSize, valueType, wrappedEntities);
    }

    @Override
    public String getId() {
        // This proxy is identified by the proxyId handed to each iterator, not by an id of its
        // own.
        throw new RuntimeException("getId() should never be called on RemoteCollectionProxy");
    }

    @Override
    public int size() throws ProxyException {
        return size;
    }

    @Override
    public CollectionType getType() throws ProxyException {
        return collectionType;
    }

    @Override
    public PropertyType getElementType() {
        return valueType;
    }

    @Override
    public boolean containsWrappedElement() throws ProxyException {
        // Wrapping is known up front from wrappedEntities, which is handed to the iterator
        // instead.
        throw new RuntimeException("containsWrappedElement() should never be called on RemoteCollectionProxy");
    }

    @Override
    public Iterator<Object> iterator() throws ProxyException {
        // Every call starts a fresh traversal from the server; nothing is cached between
        // iterators.
        String elementsUrl = remoteCollectionProxyPath + "/elements";
        return getRemoteIterator(elementsUrl);
    }

    private URI getBaseUri() {
        return this.baseUri;
    }
}
