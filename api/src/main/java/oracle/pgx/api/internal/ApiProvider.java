package oracle.pgx.api.internal;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.admin.Control;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.realm.client.RealmClient;

/**
 * Creates the {@link Control} and {@link Core} of a PGX server.
 */
public interface ApiProvider {

    PgxFuture<Control> createControl(ClientConfig config, RealmClient realmClient);

    PgxFuture<Core> createCore(ClientConfig config, RealmClient realmClient);

    ProxyServer createProxyServer();
}
