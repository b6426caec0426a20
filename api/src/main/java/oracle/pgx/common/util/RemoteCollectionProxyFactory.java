/*
 * Factory for client-side handles of server-held collections, each named by a UUID string and
 * described by its kind, element count and element type.
 */
package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.PropertyType;

/**
 * Creates client proxies of collections held by the server.
 */
public interface RemoteCollectionProxyFactory {

    CollectionProxy createRemoteCollectionProxy(SessionContext sessionContext, String collectionProxyUUID,
            CollectionType collectionType, int size, PropertyType valueType, Boolean wrappedEntities);
}
