package oracle.pgx.common;

/**
 * Thrown when an enum constant is not handled where it is used.
 */
public class IllegalEnumConstantException extends RuntimeException {

    public IllegalEnumConstantException(Enum<?> constant) {
        super("illegal enum constant " + constant);
    }
}
