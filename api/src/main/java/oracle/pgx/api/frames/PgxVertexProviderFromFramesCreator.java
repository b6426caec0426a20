package oracle.pgx.api.frames;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.frames.internal.VertexFrameDeclaration;
import oracle.pgx.api.internal.Core;

/**
 * A vertex provider of a graph created from frames.
 */
public class PgxVertexProviderFromFramesCreator {

    public PgxVertexProviderFromFramesCreator(SessionContext sessionContext, Core core,
            VertexFrameDeclaration declaration, PgxGraphFromFramesCreator parent) {
    }
}
