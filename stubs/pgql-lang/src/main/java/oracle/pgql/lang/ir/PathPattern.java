// Stand-in for the PGQL parser library (see README "Stand-ins"): written from its callers here.
package oracle.pgql.lang.ir;

import java.util.List;

/**
 * One MATCH chain: vertices v0..vn and edges e0..en-1, edge i written between vertex i and vertex i+1.
 */
public class PathPattern {
    public final List<VertexPattern> vertices;
    public final List<EdgePattern> edges;

    public PathPattern(List<VertexPattern> vertices, List<EdgePattern> edges) {
        this.vertices = vertices;
        this.edges = edges;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MATCH ").append(vertices.get(0));
        for (int i = 0; i < edges.size(); i++) {
            sb.append(edges.get(i)).append(vertices.get(i + 1));
        }
        return sb.toString();
    }
}
