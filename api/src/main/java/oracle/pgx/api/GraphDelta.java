package oracle.pgx.api;

/**
 * Counts of the changes between two versions of a graph.
 */
public interface GraphDelta {

    long getTotalNumberOfChanges();

    long getNumberOfAddedVertices();

    long getNumberOfRemovedVertices();

    long getNumberOfUpdatedVertices();

    long getNumberOfAddedEdges();

    long getNumberOfRemovedEdges();

    long getNumberOfUpdatedEdges();
}
