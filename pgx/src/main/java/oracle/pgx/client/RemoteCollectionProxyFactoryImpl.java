/*
 * Creates a CollectionProxy for a session. It wraps the client's HTTP client in an executor that
 * carries the session, the CSRF token and the sticky cookie. It then hands the proxy the
 * collection's URL, its id, its type, its size, its element type and the configured prefetch size.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.RemoteCollectionProxyFactory;
import oracle.pgx.config.LinkTemplate;

import org.apache.hc.client5.http.fluent.Executor;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/**
 * Implementation for the {@link RemoteCollectionProxy} factory.
 *
 * @see RemoteCollectionProxy
 */
public class RemoteCollectionProxyFactoryImpl implements RemoteCollectionProxyFactory {

    private final ClientContext context;
    private final URI baseUri;


    public RemoteCollectionProxyFactoryImpl(ClientContext context, URI baseUri) {
        this.context = context;
        this.baseUri = baseUri;
    }

    @Override
    public CollectionProxy createRemoteCollectionProxy(SessionContext sessionContext, String collectionProxyUUID,
            CollectionType collectionType, int size, PropertyType valueType, Boolean wrappedEntities) {
        // Unlike the other proxy factories here, this URL takes no proxy UUID. Collections are
        // told apart by the collectionProxyUUID, which the proxy receives as proxyId.
        String url = LinkTemplate.COLLECTION_PROXY_SELF.generateUrl(baseUri);
        CloseableHttpClient httpClient = context.getHttpClient();
        Executor executor = RemoteUtils.newHttpExecutor(httpClient, url, sessionContext, context.getCsrfToken(),
                context.getClientStickyCookie());
        // The batch size for fetching elements is read from the client config each time a proxy is
        // created, so a config change affects only proxies created afterwards.
        return new RemoteCollectionProxy(executor, url, collectionProxyUUID, collectionType, size,
                context.getConfig().getPrefetchSize(), valueType, wrappedEntities);
    }
}
