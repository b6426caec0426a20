/*
 * Looks up message patterns by key in a properties bundle loaded once when the class initializes,
 * and formats them with arguments. requireNonNull and throwException both build their text through
 * getMessage.
 */
package oracle.pgx.common.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.function.Function;

/**
 * Messages of the bundle {@code ErrorMessages.properties}, formatted with {@link MessageFormat}.
 */
public final class ErrorMessages {

    /**
     * The control limits the lookup to properties files; if the bundle is missing, class
     * initialization fails.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.pgx.common.util.ErrorMessages",
            ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

    private ErrorMessages() {
    }

    public static String getMessage(String key, Object... args) {
        // getString throws MissingResourceException for an unknown key; MessageFormat treats
        // single quotes as escapes, so a pattern needs two for a literal one.
        return MessageFormat.format(BUNDLE.getString(key), args);
    }

    /**
     * Like {@link java.util.Objects#requireNonNull}, with the message naming the parameter.
     */
    public static <T> T requireNonNull(T obj, String name) {
        if (obj == null) {
            throw new NullPointerException(getMessage("PARAMETER_IS_REQUIRED", name));
        }
        return obj;
    }

    public static void throwException(Function<String, ? extends RuntimeException> exceptionConstructor, String key,
            Object... args) {
        throw exceptionConstructor.apply(getMessage(key, args));
    }
}
