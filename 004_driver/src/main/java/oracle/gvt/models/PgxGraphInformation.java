package oracle.gvt.models;

/**
 * Information on a graph held in memory by a graph server, with its size.
 */
public class PgxGraphInformation extends GraphInformation {
    private int numVertices;
    private int numEdges;

    public int getNumVertices() {
        return numVertices;
    }

    public void setNumVertices(int numVertices) {
        this.numVertices = numVertices;
    }

    public int getNumEdges() {
        return numEdges;
    }

    public void setNumEdges(int numEdges) {
        this.numEdges = numEdges;
    }
}
