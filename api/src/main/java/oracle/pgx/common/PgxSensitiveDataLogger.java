package oracle.pgx.common;

import org.slf4j.Logger;

/**
 * Logs messages that carry sensitive data (tokens, passwords). They are written only when the
 * system property {@code pgx.log_sensitive_data} is {@code true}.
 */
public final class PgxSensitiveDataLogger {

    private PgxSensitiveDataLogger() {
    }

    public static void trace(Logger logger, String format, Object... args) {
        if (Boolean.getBoolean("pgx.log_sensitive_data")) {
            logger.trace(format, args);
        }
    }
}
