package oracle.pgx.api.internal;

import oracle.pgx.realm.client.RealmClient;

import org.apache.hc.client5.http.cookie.Cookie;

/**
 * Realm client of a plain PGX server: it holds the access token and caches the instance sticky
 * cookie that the client gets from the server.
 */
public class PgxRealmClient implements RealmClient {

    private volatile String token;
    private volatile Cookie instanceStickyCookie;

    public PgxRealmClient(String token) {
        this.token = token;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public Cookie getPgxInstanceStickyCookie() {
        return instanceStickyCookie;
    }

    public void setInstanceStickyCookie(Cookie cookie) {
        this.instanceStickyCookie = cookie;
    }
}
