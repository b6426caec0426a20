package oracle.gvt.models;

/**
 * Information on a graph held in memory by a graph server, with its size.
 */
public class PgxGraphInformation extends GraphInformation {
    private long numVertices;
    private long numEdges;

    public long getNumVertices() {
        return numVertices;
    }

    public void setNumVertices(long numVertices) {
        this.numVertices = numVertices;
    }

    public long getNumEdges() {
        return numEdges;
    }

    public void setNumEdges(long numEdges) {
        this.numEdges = numEdges;
    }
}
