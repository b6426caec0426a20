package oracle.pgx.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

import oracle.pgx.api.ClientApiProvider;
import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.admin.Control;
import oracle.pgx.api.internal.ClientSessionContext;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.common.util.DaemonThreadFactory;
import oracle.pgx.config.ClientConfig;

import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.message.BasicHeader;

import standin.pgx.PgxServerStandIn;

/**
 * The fixture: the PGX server stand-in on 127.0.0.1, port 0, started once. It knows one user (token
 * {@link #TOKEN}), lets every call take 50 ms so that futures are seen pending, and loads the public
 * graph NET: vertices 0..4 (ages 30, 40, -, 20, -) and edges 0->1, 1->2, 3->4, and two frames from CSV files:
 * {@code cities} (id, name: 1 Rome, 2 Milan, 3 Pisa) and {@code roads} (id, src, dst, km: 100 1->2 570, 200 3->1 350).
 */
final class StandIn {

    static final String TOKEN = "token-of-ann";
    static final PgxServerStandIn.Settings SETTINGS = new PgxServerStandIn.Settings()
            .user(TOKEN, "ann", Set.of("admin"), Set.of("PGX_SESSION_CREATE"))
            .callLatency(50);
    static final PgxServerStandIn SERVER = start();

    private StandIn() {
    }

    private static PgxServerStandIn start() {
        try {
            Path script = Files.createTempFile("net", ".pgql");
            script.toFile().deleteOnExit();
            Files.writeString(script, "CREATE PROPERTY GRAPH net;\n"
                    + "INSERT INTO net VERTEX v PROPERTIES (v.age = 30);\n"
                    + "INSERT INTO net VERTEX v PROPERTIES (v.age = 40);\n"
                    + "INSERT INTO net VERTEX v;\n"
                    + "INSERT INTO net VERTEX v PROPERTIES (v.age = 20);\n"
                    + "INSERT INTO net VERTEX v;\n"
                    + edge(0, 1) + edge(1, 2) + edge(3, 4));
            Path frames = Files.createTempDirectory("frames");
            frames.toFile().deleteOnExit();
            Path cities = Files.writeString(frames.resolve("cities.csv"), "id,name\n1,Rome\n2,Milan\n3,Pisa\n");
            Path roads = Files.writeString(frames.resolve("roads.csv"), "id,src,dst,km\n100,1,2,570\n200,3,1,350\n");
            cities.toFile().deleteOnExit();
            roads.toFile().deleteOnExit();
            return PgxServerStandIn.start(0, SETTINGS.scripts(script.toString()).frames(cities.toString(),
                    roads.toString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String edge(int from, int to) {
        return "INSERT EDGE e BETWEEN s AND d FROM MATCH (s), MATCH (d) ON net WHERE ID(s) = " + from
                + " AND ID(d) = " + to + ";\n";
    }

    /**
     * The client config of the stand-in with the user's token and prefetch size 2, plus the given
     * key, value pairs.
     */
    static ClientConfig config(String... keysAndValues) {
        Properties properties = new Properties();
        properties.setProperty("base_url", SERVER.getBaseUrl());
        properties.setProperty("access_token", TOKEN);
        properties.setProperty("prefetch_size", "2");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return ClientConfig.parse(properties, false);
    }

    static Control control(ClientConfig config) throws Exception {
        return new ClientApiProvider().createControl(config, new PgxRealmClient(config.getAccessToken())).get();
    }

    static Core core() throws Exception {
        return new ClientApiProvider().createCore(config(), new PgxRealmClient(TOKEN)).get();
    }

    static SessionContext newSession(Core core) throws Exception {
        return new ClientSessionContext(core.createSession("test").get(), null);
    }

    /**
     * A client context as a caller of the proxy factories builds it: the user's bearer token on every
     * request and the given CSRF token.
     */
    static ClientContext context(String csrfToken) {
        return new ClientContext(config(), HttpClientBuilder.create()
                .setDefaultHeaders(List.of(new BasicHeader("Authorization", "Bearer " + TOKEN))).build(),
                Executors.newCachedThreadPool(new DaemonThreadFactory("test")), csrfToken, null);
    }
}
