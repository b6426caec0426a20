package oracle.pgx.graphviz.library.enhancer;

import java.util.List;
import java.util.Map;

import oracle.pgql.lang.ir.GraphQuery;

/**
 * An enhanced query and the columns in which its rows hold the selected vertices and edges.
 */
public class Enhancement {
    private final GraphQuery query;
    private final List<Columns> vertices;
    private final List<Columns> edges;

    public Enhancement(GraphQuery query, List<Columns> vertices, List<Columns> edges) {
        this.query = query;
        this.vertices = vertices;
        this.edges = edges;
    }

    public GraphQuery getQuery() {
        return query;
    }

    /**
     * @return the graph of the enhanced query's ON clause
     */
    public String getGraphName() {
        return query.graphName;
    }

    public List<Columns> getVertices() {
        return vertices;
    }

    public List<Columns> getEdges() {
        return edges;
    }

    /**
     * The 1-based columns holding one vertex or edge: its id, label, property values by name and,
     * for an edge, the ids of its source and destination (0 for a vertex). An edge matched in
     * either direction also has the column that tells whether the pattern's source end is really
     * its source (else 0).
     */
    public static class Columns {
        public final int id;
        public final int label;
        public final int source;
        public final int destination;
        public final int sourceIsSource;
        public final Map<String, Integer> properties;

        public Columns(int id, int label, int source, int destination, int sourceIsSource,
                Map<String, Integer> properties) {
            this.id = id;
            this.label = label;
            this.source = source;
            this.destination = destination;
            this.sourceIsSource = sourceIsSource;
            this.properties = properties;
        }
    }
}
