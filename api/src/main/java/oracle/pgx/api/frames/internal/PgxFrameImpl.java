/*
 * Reads a named frame on the server through Core, in the frame's session. The frame's name is all
 * this class keeps to identify it.
 */
package oracle.pgx.api.frames.internal;

import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import oracle.pgx.api.PgqlResultSet;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.internal.Core;

/**
 * A frame held by the server under a name.
 */
public class PgxFrameImpl implements PgxFrameInternal {

    private final PgxSession session;
    private final Core core;
    private final String frameName;

    public PgxFrameImpl(PgxSession session, Core core, String frameName, Supplier<String> keystorePathSupplier,
            Supplier<char[]> keystorePasswordSupplier) {
        this.session = session;
        this.core = core;
        this.frameName = frameName;
    }

    @Override
    public String getMetaData() {
        // Returns the frame name, the key Core uses to find the frame.
        return frameName;
    }

    @Override
    public PgqlResultSet toPgqlResultSet() throws ExecutionException, InterruptedException {
        // Blocks until Core returns the frame's columns and rows, then wraps them in a cursor
        // placed before the first row. A server failure surfaces as an ExecutionException.
        return new PgqlResultSet(core.readFrame(session.getSessionContext(), frameName).get());
    }
}
