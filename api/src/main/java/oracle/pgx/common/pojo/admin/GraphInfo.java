package oracle.pgx.common.pojo.admin;

/**
 * Information about a graph loaded on the server.
 */
public class GraphInfo {

    public String name;
    public long numVertices;
    public long numEdges;
    public boolean published;
}
