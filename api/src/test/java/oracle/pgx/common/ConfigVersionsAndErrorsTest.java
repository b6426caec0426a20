/*
 * Tests three client-side rules: parsing client config properties, api version compatibility, and
 * the round trip of exceptions through the exception marshaler.
 */
package oracle.pgx.common;

import java.util.Properties;

import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.common.auth.AuthorizationException;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.util.Versions;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.InteractionMode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigVersionsAndErrorsTest {

    @Test
    void clientConfigReadsItsKeysAndSkipsForeignOnes() {
        Properties properties = new Properties();
        // parse trims the trailing blank, then getCleanedBaseUrl drops the trailing slash.
        properties.put("base_url", "http://127.0.0.1:7007/ ");
        // An Integer value works because parse turns every value into a string before applying the
        // field's parser.
        properties.put("prefetch_size", 16);
        // The mode parser upper-cases the value, so lower case is accepted.
        properties.put("client_server_interaction_mode", "blocking");
        // These two keys name no field; they are skipped here and make the strict parse at the end
        // throw.
        properties.put("graphviz.driver.pgx-session", "s1");
        properties.put("get_latest_graph_snapshot", true);

        ClientConfig config = ClientConfig.parse(properties, true);
        assertEquals("http://127.0.0.1:7007", config.getCleanedBaseUrl());
        assertEquals(16, config.getPrefetchSize());
        assertSame(InteractionMode.BLOCKING, config.getClientServerInteractionMode());
        // An unset field falls back to its default, 500 here, while getValues holds only the keys
        // actually given.
        assertEquals(500, config.getRemoteFuturePendingRetryInterval());
        assertFalse(config.getValues().containsKey(ClientConfig.Field.ACCESS_TOKEN));

        assertThrows(IllegalArgumentException.class, () -> ClientConfig.parse(properties, false));
    }

    @Test
    void apiVersionsAreCompatibleWithinAMajorVersionUpwards() {
        // Patch numbers are never compared, because the version parser reads only major and minor.
        assertTrue(Versions.isCompatible("1.2.0", "1.2.5", false));
        assertTrue(Versions.isCompatible("1.2.0", "1.3.0", false));
        assertFalse(Versions.isCompatible("1.3.0", "1.2.0", false));
        assertFalse(Versions.isCompatible("1.2.0", "2.2.0", false));
        // With plugin checks on, any difference in the strings fails, even a higher server minor.
        assertFalse(Versions.isCompatible("1.2.0", "1.3.0", true));
        // A version whose parts do not parse as numbers makes the pair incompatible.
        assertFalse(Versions.isCompatible("1.2.0", "abc", false));
    }

    @Test
    void exceptionsComeBackAsTheirOwnClass() throws Exception {
        for (Throwable sent : new Throwable[] {new AuthorizationException("denied"),
                new MalformedQueryException("bad query"), new IllegalArgumentException("bad argument")}) {
            // Each exception is marshaled and read back; both its class and its message must
            // survive.
            Throwable received = Marshalers.EXCEPTION_MARSHALER.unmarshal(Marshalers.EXCEPTION_MARSHALER.marshal(sent));
            assertSame(sent.getClass(), received.getClass());
            assertEquals(sent.getMessage(), received.getMessage());
        }
        // A type name that matches no class still unmarshals, into a throwable whose message joins
        // the type and the message as "type: message".
        Throwable unknown = Marshalers.EXCEPTION_MARSHALER.unmarshal("{\"type\":\"no.such.Error\",\"message\":\"m\"}");
        assertEquals("no.such.Error: m", unknown.getMessage());
    }
}
