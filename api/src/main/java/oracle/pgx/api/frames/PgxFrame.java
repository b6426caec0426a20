package oracle.pgx.api.frames;

import java.util.concurrent.ExecutionException;

import oracle.pgx.api.PgqlResultSet;

/**
 * A table of named columns held by the server.
 */
public interface PgxFrame {

    /**
     * @return the frame's rows
     */
    PgqlResultSet toPgqlResultSet() throws ExecutionException, InterruptedException;
}
