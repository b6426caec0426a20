package oracle.pgx.config;

/**
 * Settings fixed for the life of the JVM, from the system properties {@code pgx.release} (default
 * true) and {@code pgx.enable_plugin_version_checks} (default false).
 */
public final class StaticConfig {

    private static final StaticConfig INSTANCE = new StaticConfig();

    private final boolean release = Boolean.parseBoolean(System.getProperty("pgx.release", "true"));
    private final boolean enablePluginVersionChecks = Boolean.getBoolean("pgx.enable_plugin_version_checks");

    private StaticConfig() {
    }

    public static StaticConfig get() {
        return INSTANCE;
    }

    public boolean isRelease() {
        return release;
    }

    public boolean isEnablePluginVersionChecks() {
        return enablePluginVersionChecks;
    }
}
