package oracle.pgx.api.internal;

/**
 * Serves proxies of server-side objects to remote clients; only a server provides one.
 */
public interface ProxyServer {
}
