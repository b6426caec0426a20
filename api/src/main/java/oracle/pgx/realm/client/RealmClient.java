package oracle.pgx.realm.client;

import org.apache.hc.client5.http.cookie.Cookie;

/**
 * Gives the client its access token and, optionally, the cookie that pins it to one server
 * instance.
 */
public interface RealmClient {

    String getToken();

    void setToken(String token);

    /**
     * Returns the instance sticky cookie, or null when the client has none.
     */
    Cookie getPgxInstanceStickyCookie();
}
