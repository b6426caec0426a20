package oracle.pgx.config;

import java.util.Map;

/**
 * Builds a {@link PgxConfig} from field values.
 */
public class PgxConfigBuilder {

    private final Map<PgxConfig.Field, Object> values;

    public PgxConfigBuilder(Map<PgxConfig.Field, Object> values) {
        this.values = values;
    }

    public PgxConfig build() {
        return new PgxConfig(values);
    }
}
