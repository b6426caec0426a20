package oracle.pgx.api.frames;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.frames.internal.VertexFrameDeclaration;
import oracle.pgx.api.internal.Core;

/**
 * A vertex table of a graph created from frames.
 *
 * @deprecated use {@link PgxVertexProviderFromFramesCreator}
 */
@Deprecated
public class PgxVertexTableFromFramesCreator extends PgxVertexProviderFromFramesCreator {

    public PgxVertexTableFromFramesCreator(SessionContext sessionContext, Core core,
            VertexFrameDeclaration declaration, PgxGraphFromFramesCreator parent) {
        super(sessionContext, core, declaration, parent);
    }
}
