package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.AllPathsProxy;

/**
 * Creates client proxies of all-paths results held by the server.
 */
public interface RemoteAllPathsProxyFactory {

    AllPathsProxy createRemoteAllPathsProxy(SessionContext sessionContext, String allPathsProxyUUID);
}
