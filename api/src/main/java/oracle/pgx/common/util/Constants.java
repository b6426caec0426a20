package oracle.pgx.common.util;

import java.util.regex.Pattern;

/**
 * Shared constants.
 */
public final class Constants {

    /**
     * A sticky cookie value must consist of these characters only.
     */
    public static final Pattern STICKY_COOKIE_SANITIZATION_REGEX_PATTERN = Pattern.compile("[A-Za-z0-9._~+/=-]+");

    private Constants() {
    }
}
