package oracle.pgx.api;

import java.util.List;

import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.GraphMetaData;

/**
 * A graph as a session sees it; each question about it goes to the server.
 */
public class PgxGraph {

    private final PgxSession session;
    private final Graph graph;

    public PgxGraph(PgxSession session, Graph graph) {
        this.session = session;
        this.graph = graph;
    }

    public String getName() {
        return graph.name;
    }

    /**
     * @return the id by which Core knows the graph
     */
    public String getId() {
        return graph.id;
    }

    public long getNumVertices() {
        return getMetaData().numVertices;
    }

    public long getNumEdges() {
        return getMetaData().numEdges;
    }

    public boolean isPublishedWithSnapshots() {
        return getMetaData().publishedWithSnapshots;
    }

    public List<String> getVertexLabels() {
        return getMetaData().vertexLabels;
    }

    public List<String> getEdgeLabels() {
        return getMetaData().edgeLabels;
    }

    public List<String> getVertexPropertyNames() {
        return getMetaData().vertexProperties;
    }

    public List<String> getEdgePropertyNames() {
        return getMetaData().edgeProperties;
    }

    /**
     * Prepares a PGQL query on this graph.
     */
    public PgxPreparedStatement preparePgql(String query) {
        return new PgxPreparedStatement(session, graph.id, query);
    }

    private GraphMetaData getMetaData() {
        return session.core.getGraphMetaData(session.getSessionContext(), graph.id).join();
    }
}
