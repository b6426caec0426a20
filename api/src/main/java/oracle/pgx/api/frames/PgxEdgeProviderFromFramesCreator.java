package oracle.pgx.api.frames;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.frames.internal.EdgeFrameDeclaration;
import oracle.pgx.api.internal.Core;

/**
 * An edge provider of a graph created from frames.
 */
public class PgxEdgeProviderFromFramesCreator {

    public PgxEdgeProviderFromFramesCreator(SessionContext sessionContext, Core core,
            EdgeFrameDeclaration declaration, PgxGraphFromFramesCreator parent) {
    }
}
