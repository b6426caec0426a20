package oracle.pgx.api.internal;

import java.util.List;

/**
 * Counts, labels and property names of a graph as the session currently sees it.
 */
public class GraphMetaData {

    public long numVertices;
    public long numEdges;
    public boolean publishedWithSnapshots;
    public List<String> vertexLabels;
    public List<String> edgeLabels;
    public List<String> vertexProperties;
    public List<String> edgeProperties;
}
