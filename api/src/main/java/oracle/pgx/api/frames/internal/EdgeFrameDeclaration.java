package oracle.pgx.api.frames.internal;

/**
 * An edge provider of a graph to be created from frames: its name, the frame it reads, and for
 * each end the vertex provider and the frame column holding that provider's key.
 */
public class EdgeFrameDeclaration {

    public String name;
    public String sourceVertexName;
    public String sourceKeyColumn;
    public String destinationVertexName;
    public String destinationKeyColumn;
    public String frameName;

    EdgeFrameDeclaration() {
    }

    public EdgeFrameDeclaration(String name, String sourceVertexName, String sourceKeyColumn,
            String destinationVertexName, String destinationKeyColumn, String frameName) {
        this.name = name;
        this.sourceVertexName = sourceVertexName;
        this.sourceKeyColumn = sourceKeyColumn;
        this.destinationVertexName = destinationVertexName;
        this.destinationKeyColumn = destinationKeyColumn;
        this.frameName = frameName;
    }
}
