package oracle.pgx.api.frames;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.frames.internal.EdgeFrameDeclaration;
import oracle.pgx.api.internal.Core;

/**
 * An edge table of a graph created from frames.
 *
 * @deprecated use {@link PgxEdgeProviderFromFramesCreator}
 */
@Deprecated
public class PgxEdgeTableFromFramesCreator extends PgxEdgeProviderFromFramesCreator {

    public PgxEdgeTableFromFramesCreator(SessionContext sessionContext, Core core,
            EdgeFrameDeclaration declaration, PgxGraphFromFramesCreator parent) {
        super(sessionContext, core, declaration, parent);
    }
}
