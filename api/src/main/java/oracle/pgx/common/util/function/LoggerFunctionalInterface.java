package oracle.pgx.common.util.function;

import org.slf4j.Logger;

/**
 * A logging method of a {@link Logger}, e.g. {@code Logger::debug}.
 */
@FunctionalInterface
public interface LoggerFunctionalInterface {

    void log(Logger logger, String format, Object... args);
}
