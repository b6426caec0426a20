package oracle.pgx.api.frames;

import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.frames.internal.EdgeFrameDeclaration;
import oracle.pgx.api.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.frames.internal.PgxFrameInternal;
import oracle.pgx.api.frames.internal.VertexFrameDeclaration;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.common.types.IdStrategy;

/**
 * This class allows creating a temporary or in-memory graph from Pgx dataframes.
 */
public class PgxGraphFromFramesCreator {

    /**
     * Session and core are passed unchanged to every vertex and edge sub-creator made here, so all
     * of them target the same session.
     */
    protected SessionContext sessionContext;
    protected Core core;
    /**
     * Collects every vertex and edge declaration added through this creator; createAsync sends
     * this single object to the core.
     */
    private final GraphFrameDeclaration graphFrameDeclaration;
    private final Function<Graph, PgxGraph> graphConstructor;

    public PgxGraphFromFramesCreator(SessionContext sessionContext, Core core, String graphName,
            Function<Graph, PgxGraph> graphConstructor) {
        this.sessionContext = sessionContext;
        this.core = core;
        this.graphConstructor = graphConstructor;
        // One graph declaration per creator; calling createAsync twice submits the same
        // accumulated declarations again.
        this.graphFrameDeclaration = new GraphFrameDeclaration(graphName);
    }

    /**
     * Create a PgxVertexTableFromFramesCreator to specify a vertex table to create the graph from.
     *
     * @param tableName  Name of the vertex table to create.
     * @param frame  A Pgx dataframe.
     * @return A PgxVertexTableFromFramesCreator.
     * @deprecated Use {@link #vertexProvider(String, PgxFrame)} instead.
     */
    @Deprecated
    public PgxVertexTableFromFramesCreator vertexTable(String tableName, PgxFrame frame) {
        // The key column is always named "id". A frame that is not a PgxFrameInternal fails here
        // with ClassCastException.
        VertexFrameDeclaration vertexFrameDeclaration =
                new VertexFrameDeclaration(tableName, "id", ((PgxFrameInternal) frame).getMetaData());
        // Registered before the sub-creator is returned; the same declaration object goes to the
        // sub-creator, together with this creator.
        graphFrameDeclaration.addVertexFrameDeclaration(vertexFrameDeclaration);
        return new PgxVertexTableFromFramesCreator(sessionContext, core, vertexFrameDeclaration, this);
    }

    /**
     * Create a PgxVertexProviderFromFramesCreator to specify a vertex set to create the graph from.
     *
     * @param providerName  Name of the vertex provider to create.
     * @param frame  A Pgx dataframe.
     * @return A PgxVertexProviderFromFramesCreator.
     */
    public PgxVertexProviderFromFramesCreator vertexProvider(String providerName, PgxFrame frame) {
        // The key column is always named "id". A frame that is not a PgxFrameInternal fails here
        // with ClassCastException.
        VertexFrameDeclaration vertexFrameDeclaration =
                new VertexFrameDeclaration(providerName, "id", ((PgxFrameInternal) frame).getMetaData());
        graphFrameDeclaration.addVertexFrameDeclaration(vertexFrameDeclaration);
        return new PgxVertexProviderFromFramesCreator(sessionContext, core, vertexFrameDeclaration, this);
    }

    /**
     * Create a PgxEdgeTableFromFramesCreator to specify an edge table to create the graph from.
     *
     * @param tableName  Name of the edge table to create
     * @param sourceVertexTable  Name of the vertex table this edge table is connected to.
     * @param destinationVertexTable Name of the vertex table this edge table is connected to.
     * @param frame  A Pgx dataframe.
     * @return A PgxEdgeTableFromFramesCreator.
     * @deprecated Use {@link #edgeProvider(String, String, String, PgxFrame)} instead.
     */
    @Deprecated
    public PgxEdgeTableFromFramesCreator edgeTable(String tableName, String sourceVertexTable,
            String destinationVertexTable, PgxFrame frame) {
        // A frame that is not a PgxFrameInternal fails here with ClassCastException.
        PgxFrameInternal frameInternal = (PgxFrameInternal) frame;
        // Source and destination key columns are always named "src" and "dst".
        EdgeFrameDeclaration edgeFrameDeclaration = new EdgeFrameDeclaration(tableName, sourceVertexTable, "src",
                destinationVertexTable, "dst", frameInternal.getMetaData());
        graphFrameDeclaration.addEdgeFrameDeclaration(edgeFrameDeclaration);
        return new PgxEdgeTableFromFramesCreator(sessionContext, core, edgeFrameDeclaration, this);
    }

    /**
     * Create a PgxEdgeProviderFromFramesCreator to specify an edge set to create the graph from.
     *
     * @param providerName  Name of the edge set to create
     * @param sourceVertexProvider  Name of the vertex set this edge provider is connected to.
     * @param destinationVertexProvider Name of the vertex set this edge provider is connected to.
     * @param frame  A Pgx dataframe.
     * @return A PgxEdgeProviderFromFramesCreator.
     */
    public PgxEdgeProviderFromFramesCreator edgeProvider(String providerName, String sourceVertexProvider,
            String destinationVertexProvider, PgxFrame frame) {
        PgxFrameInternal frameInternal = (PgxFrameInternal) frame;
        // Source and destination key columns are always named "src" and "dst".
        EdgeFrameDeclaration edgeFrameDeclaration = new EdgeFrameDeclaration(providerName, sourceVertexProvider, "src",
                destinationVertexProvider, "dst", frameInternal.getMetaData());
        graphFrameDeclaration.addEdgeFrameDeclaration(edgeFrameDeclaration);
        return new PgxEdgeProviderFromFramesCreator(sessionContext, core, edgeFrameDeclaration, this);
    }

    /**
     * Create a partitioned graph from dataframes.
     *
     * @param partitioned True if partitioned.
     * @deprecated Partitioned graphs are deprecated.
     */
    @Deprecated
    public void partitioned(boolean partitioned) {
        graphFrameDeclaration.setPartitioned(partitioned);
    }

    /**
     * Set the id strategy to be used for vertices.
     * 
     * @param strategy  id strategy to be used for vertices.
     */
    public void vertexIdStrategy(IdStrategy strategy) {
        graphFrameDeclaration.setVertexIdStrategy(strategy);
    }

    /**
     * Set the id strategy to be used for edges.
     *
     * @param strategy  id strategy to be used for edges.
     */
    public void edgeIdStrategy(IdStrategy strategy) {
        graphFrameDeclaration.setEdgeIdStrategy(strategy);
    }

    /**
     * Create the graph from the provided dataframes.
     *
     * @return  A future for the created PgxGraph.
     */
    public PgxFuture<PgxGraph> createAsync() {
        // graphConstructor wraps the internal Graph only after the core finishes creating it.
        return core.createGraphFromFrames(sessionContext, graphFrameDeclaration).thenApply(graphConstructor);
    }

    /**
     * Create the graph from the provided dataframes, synchronous variant.
     *
     * @return  The created PgxGraph.
     */
    public PgxGraph create() throws InterruptedException, ExecutionException {
        // Blocks the caller; any failure during creation arrives wrapped in ExecutionException.
        return createAsync().get();
    }
}
