package oracle.pgx.common;

/**
 * Identifier of an object held by the server.
 */
public final class PgxId {

    private final String id;

    public PgxId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
