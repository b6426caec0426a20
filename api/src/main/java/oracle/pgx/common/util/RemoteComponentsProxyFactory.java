package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.common.PgxId;

/**
 * Creates client proxies of component partitions held by the server.
 */
public interface RemoteComponentsProxyFactory {

    ComponentsProxy createRemoteComponentsProxy(SessionContext sessionContext, String componentsProxyUUID, long size,
            PgxId propertyId, PgxId componentNamespace);
}
