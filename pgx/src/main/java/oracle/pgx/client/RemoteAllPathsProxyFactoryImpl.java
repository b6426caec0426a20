/*
 * Builds an AllPathsProxy for a session. It gives each proxy its own HTTP executor, which carries
 * the session, the CSRF token and the sticky cookie from the client context. It also passes the
 * base URI and the UUID on to the proxy.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.common.util.RemoteAllPathsProxyFactory;
import oracle.pgx.config.LinkTemplate;

import org.apache.hc.client5.http.fluent.Executor;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

/**
 * Implementation for the {@link RemoteAllPathsProxy} factory.
 *
 * @see RemoteAllPathsProxy
 */
public class RemoteAllPathsProxyFactoryImpl implements RemoteAllPathsProxyFactory {

    private final ClientContext context;
    private final URI baseUri;


    public RemoteAllPathsProxyFactoryImpl(ClientContext context, URI baseUri) {
        this.context = context;
        this.baseUri = baseUri;
    }

    @Override
    public AllPathsProxy createRemoteAllPathsProxy(SessionContext sessionContext, String allPathsProxyUUID) {
        // The executor is set up on the proxy's own URL, which is built from the UUID, while the
        // proxy itself builds its request URLs from baseUri.
        String url = LinkTemplate.ALLPATH_PROXY_SELF.generateUrl(baseUri, allPathsProxyUUID);
        CloseableHttpClient httpClient = context.getHttpClient();
        // A fresh executor is created on each call, but they all share the client's single HTTP
        // client.
        Executor executor = RemoteUtils.newHttpExecutor(httpClient, url, sessionContext, context.getCsrfToken(),
                context.getClientStickyCookie());
        return new RemoteAllPathsProxy(executor, baseUri, allPathsProxyUUID);
    }

}
