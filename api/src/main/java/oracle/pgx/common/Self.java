package oracle.pgx.common;

/**
 * Reference to a server-side object by its id, json {@code {"id": ..}}.
 */
public class Self {

    private String id;

    public Self() {
    }

    public Self(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
