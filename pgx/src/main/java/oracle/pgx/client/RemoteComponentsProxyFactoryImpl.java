/*
 * Creates a ComponentsProxy for a session. It builds an HTTP executor on the proxy's own URL with
 * the session, the CSRF token and the sticky cookie. The proxy is given the base URI for its
 * per-node lookups and the UUID it sends as x-proxy-id.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.util.RemoteComponentsProxyFactory;
import oracle.pgx.config.LinkTemplate;

import org.apache.hc.client5.http.fluent.Executor;

/**
 * Implementation for the {@link RemoteComponentsProxy} factory.
 *
 * @see RemoteComponentsProxy
 */
public class RemoteComponentsProxyFactoryImpl implements RemoteComponentsProxyFactory {

    private final ClientContext context;
    private final URI baseUri;


    public RemoteComponentsProxyFactoryImpl(ClientContext context, URI baseUri) {
        this.context = context;
        this.baseUri = baseUri;
    }

    @Override
    public ComponentsProxy createRemoteComponentsProxy(SessionContext sessionContext, String componentsProxyUUID,
            long size, PgxId propertyId, PgxId componentNamespace) {
        // The executor's URL includes the UUID. The proxy's lookup requests, however, go to a
        // separate URL built from baseUri, and there the UUID travels as a header.
        String componentsUrl = LinkTemplate.COMPONENTS_PROXY_SELF.generateUrl(baseUri, componentsProxyUUID);
        Executor executor = RemoteUtils.newHttpExecutor(context.getHttpClient(), componentsUrl, sessionContext,
                context.getCsrfToken(), context.getClientStickyCookie());
        // The size, the property id and the namespace are stored in the proxy as given, and later
        // calls return them without asking the server.
        return new RemoteComponentsProxy(executor, size, baseUri, propertyId, componentNamespace, componentsProxyUUID);
    }
}
