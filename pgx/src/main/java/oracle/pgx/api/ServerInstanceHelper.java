package oracle.pgx.api;

import com.google.common.base.Throwables;

import java.util.concurrent.ExecutionException;

import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.realm.client.RealmClient;

/**
 * Connects to the PGX server of a client config and hands out its {@link ServerInstance}.
 */
public final class ServerInstanceHelper {

    private ServerInstanceHelper() {
    }

    /**
     * Connects with a {@link PgxRealmClient} that hands out the config's access token.
     */
    public static ServerInstance getInstance(ClientConfig config) {
        return getInstance(config, new PgxRealmClient(config.getAccessToken()));
    }

    /**
     * Connects (sticky cookie, version check, CSRF token) and waits for the connection. A failure
     * to connect is thrown as is when unchecked, else wrapped in an IllegalStateException.
     */
    public static ServerInstance getInstance(ClientConfig config, RealmClient realmClient) {
        try {
            return new ServerInstance(new ClientApiProvider().createCore(config, realmClient).get());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            Throwables.throwIfUnchecked(e.getCause());
            throw new IllegalStateException(e.getCause());
        }
    }
}
