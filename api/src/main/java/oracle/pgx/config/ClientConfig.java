package oracle.pgx.config;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

/**
 * Configuration of the PGX client. Each field is read from the key that is its lower-case name
 * in any case (e.g. {@code base_url}); fields that are not set take their defaults.
 */
public class ClientConfig {

    /**
     * The client settings, with their value parser and default.
     */
    public enum Field {
        BASE_URL(String::valueOf, null),
        ACCESS_TOKEN(String::valueOf, null),
        PREFETCH_SIZE(Integer::valueOf, 2048),
        REMOTE_FUTURE_TIMEOUT(Integer::valueOf, 0),
        REMOTE_FUTURE_PENDING_RETRY_INTERVAL(Integer::valueOf, 500),
        MAX_CLIENT_HTTP_CONNECTIONS(Integer::valueOf, 10),
        TLS_VERSION(String::valueOf, "TLSv1.2"),
        CLIENT_SERVER_INTERACTION_MODE(s -> InteractionMode.valueOf(s.toUpperCase(Locale.ROOT)),
                InteractionMode.ASYNC_POLLING),
        ENABLE_CCTRACE(Boolean::valueOf, false);

        private final Function<String, Object> parser;
        private final Object defaultValue;

        Field(Function<String, Object> parser, Object defaultValue) {
            this.parser = parser;
            this.defaultValue = defaultValue;
        }
    }

    private final Map<Field, Object> values;

    private ClientConfig(Map<Field, Object> values) {
        this.values = values;
    }

    /**
     * Reads the fields from the given properties.
     *
     * @param ignoreUnknownKeys whether keys that name no field are skipped; else they are rejected
     * @throws IllegalArgumentException for an unknown key (unless ignored) or a value that does not
     *             parse
     */
    public static ClientConfig parse(Properties properties, boolean ignoreUnknownKeys) {
        Map<Field, Object> values = new EnumMap<>(Field.class);
        for (Map.Entry<Object, Object> e : properties.entrySet()) {
            Field field = find(String.valueOf(e.getKey()));
            if (field != null) {
                values.put(field, field.parser.apply(String.valueOf(e.getValue()).trim()));
            } else if (!ignoreUnknownKeys) {
                throw new IllegalArgumentException("unknown client config key " + e.getKey());
            }
        }
        return new ClientConfig(values);
    }

    private static Field find(String key) {
        for (Field field : Field.values()) {
            if (field.name().equalsIgnoreCase(key)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the values that were set (a live map).
     */
    public Map<Field, Object> getValues() {
        return values;
    }

    private Object get(Field field) {
        return values.getOrDefault(field, field.defaultValue);
    }

    /**
     * Returns the base URL without surrounding blanks and trailing slash.
     */
    public String getCleanedBaseUrl() {
        String url = (String) get(Field.BASE_URL);
        if (url == null) {
            return null;
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String getAccessToken() {
        return (String) get(Field.ACCESS_TOKEN);
    }

    public int getPrefetchSize() {
        return (Integer) get(Field.PREFETCH_SIZE);
    }

    /**
     * Socket timeout in milliseconds, 0 for none.
     */
    public int getRemoteFutureTimeout() {
        return (Integer) get(Field.REMOTE_FUTURE_TIMEOUT);
    }

    /**
     * Milliseconds to wait before asking again for a pending value.
     */
    public int getRemoteFuturePendingRetryInterval() {
        return (Integer) get(Field.REMOTE_FUTURE_PENDING_RETRY_INTERVAL);
    }

    public int getMaxClientHttpConnections() {
        return (Integer) get(Field.MAX_CLIENT_HTTP_CONNECTIONS);
    }

    public String getTlsVersion() {
        return (String) get(Field.TLS_VERSION);
    }

    public InteractionMode getClientServerInteractionMode() {
        return (InteractionMode) get(Field.CLIENT_SERVER_INTERACTION_MODE);
    }

    public boolean isEnableCctrace() {
        return (Boolean) get(Field.ENABLE_CCTRACE);
    }
}
