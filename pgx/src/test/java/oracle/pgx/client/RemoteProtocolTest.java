/*
 * Checks how the remote client handles HTTP answers from the server that StandIn starts. Error
 * statuses become exceptions, a malformed sticky cookie value is refused, and a CSRF token the
 * server never issued fails on both POST and DELETE. A remote iterator stops after a page shorter
 * than its prefetch size. Client calls return a PgxFuture, so failure unwraps the
 * ExecutionException from get to reach the cause the client set. The page test builds an iterator
 * straight over the collection-proxy endpoint and counts each page it parses.
 */
package oracle.pgx.client;

import static oracle.pgx.client.StandIn.TOKEN;
import static oracle.pgx.client.StandIn.config;
import static oracle.pgx.client.StandIn.context;
import static oracle.pgx.client.StandIn.control;
import static oracle.pgx.client.StandIn.core;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.admin.Control;
import oracle.pgx.api.internal.ClientSessionContext;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.JsonUtil;

import org.apache.hc.client5.http.fluent.Executor;
import org.apache.hc.client5.http.fluent.Request;
import org.junit.jupiter.api.Test;

/**
 * How the client reads error answers, sticky cookies, CSRF tokens and short pages.
 */
class RemoteProtocolTest {

    /**
     * Expects get to throw ExecutionException and returns its cause, the exception the client
     * completed the future with; the assertion fails if get returns normally or throws anything
     * else.
     */
    private static Throwable failure(PgxFuture<?> future) {
        return assertThrows(ExecutionException.class, future::get).getCause();
    }

    @Test
    void errorAnswersBecomeExceptions() throws Exception {
        // 401, whatever the body says
        Control stranger = control(config("access_token", "not-a-token"));
        // The extra pair overrides the access_token that StandIn.config sets, so the server
        // rejects the call and the future fails with the UNAUTHORIZED_RESPONSE message.
        Throwable unauthorized = failure(stranger.isRunning());
        assertInstanceOf(IllegalArgumentException.class, unauthorized);
        assertEquals(ErrorMessages.getMessage("UNAUTHORIZED_RESPONSE"), unauthorized.getMessage());

        // an error status with a text/plain body
        Request unknown = Request.get(StandIn.SERVER.getBaseUrl() + "/control/v1/nothing")
                .addHeader("Authorization", "Bearer " + TOKEN);
        // The raw request targets a path the server does not serve; getResponseContent must turn
        // the error status into an ExecutionException with an IOException cause instead of
        // returning the body.
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> RemoteUtils.getResponseContent(Executor.newInstance().execute(unknown)));
        assertInstanceOf(IOException.class, e.getCause());
    }

    @Test
    void stickyCookieValuesAreValidated() throws Exception {
        // The cookie value holds a space and a semicolon; the Control and Core clients are both
        // expected to reject it with the same INVALID_STICKY_COOKIE_VALUE message.
        ClientSessionContext bad = new ClientSessionContext("some-session", "node 1;");
        String message = ErrorMessages.getMessage("INVALID_STICKY_COOKIE_VALUE", "node 1;");
        assertEquals(message, failure(control(config()).getSessionInfo(bad)).getMessage());
        assertEquals(message, failure(core().sessionExists(bad)).getMessage());
    }

    @Test
    void csrfTokenTravelsInTheBodyAndInTheDeleteQuery() {
        // a token the server never issued, sent as the client sends its own: body of a POST, query of a DELETE
        Control forged = new RemoteControlImpl(context("forged"));
        assertInstanceOf(SecurityException.class, failure(forged.unpinGraph("net")));
        assertInstanceOf(SecurityException.class, failure(forged.killSession("some-session")));
    }

    @Test
    void aPageShorterThanThePrefetchSizeEndsTheIteration() {
        // 5 vertices: pages of 2, 2 and 1; with pages of 5 a second, empty page is needed to see the end
        assertEquals(3, pagesToIterate(2));
        assertEquals(2, pagesToIterate(5));
    }

    /**
     * Counts the requests a full pass over the collection vertices:net makes, fetching
     * prefetchSize elements per request; parseResults runs once per page, so its counter is the
     * page count.
     */
    private static int pagesToIterate(int prefetchSize) {
        // A one-slot array because the anonymous subclass can only capture effectively final
        // locals.
        int[] pages = {0};
        String url = StandIn.SERVER.getBaseUrl() + "/core/v1/collectionProxy/elements";
        AbstractRemoteIterator<Object> vertices = new AbstractRemoteIterator<Object>(
                RemoteUtils.newHttpExecutor(context(null).getHttpClient(), url, null, null, null), url,
                "vertices:net", prefetchSize) {
            @Override
            protected Collection<Object> parseResults(String json) throws IOException {
                pages[0]++;
                // Each page is a JSON object whose items array is read as a list of plain objects;
                // only the number of pages is checked, not the values.
                return JsonUtil.fromJson(JsonUtil.readTopLevelJsonToTree(json).get("items").toString(),
                        JsonUtil.getTypeFactory().constructCollectionType(List.class, Object.class));
            }
        };
        // Draining the iterator drives every page request; the empty consumer discards the
        // vertices.
        vertices.forEachRemaining(v -> { });
        return pages[0];
    }
}
