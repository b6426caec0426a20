package oracle.pgx.config;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Configuration of the PGX engine. In json (config files) the fields are named in any case, e.g.
 * {@code {"num_workers_analysis": 4}}.
 */
public class PgxConfig {

    /**
     * The engine settings.
     */
    public enum Field {
        /** Threads an analysis may use. */
        NUM_WORKERS_ANALYSIS,
        /** Seconds after which an idle session is destroyed. */
        SESSION_IDLE_TIMEOUT_SECS,
        /** Graphs loaded when the engine starts. */
        PRELOAD_GRAPHS
    }

    private final Map<Field, Object> values;

    PgxConfig(Map<Field, Object> values) {
        this.values = values.isEmpty() ? new EnumMap<>(Field.class) : new EnumMap<>(values);
    }

    /**
     * Returns the values that were set explicitly.
     */
    public Map<Field, Object> getValuesWithoutDefaults() {
        return Collections.unmodifiableMap(values);
    }
}
