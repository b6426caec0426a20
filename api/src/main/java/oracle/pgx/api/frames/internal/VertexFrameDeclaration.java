package oracle.pgx.api.frames.internal;

/**
 * A vertex provider of a graph to be created from frames: its name, the frame it reads and the
 * frame's key column.
 */
public class VertexFrameDeclaration {

    public String name;
    public String keyColumn;
    public String frameName;

    VertexFrameDeclaration() {
    }

    public VertexFrameDeclaration(String name, String keyColumn, String frameName) {
        this.name = name;
        this.keyColumn = keyColumn;
        this.frameName = frameName;
    }
}
