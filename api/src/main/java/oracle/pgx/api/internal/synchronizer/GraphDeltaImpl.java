/*
 * Holds the number of vertices and edges that a graph change added, updated and removed, and
 * exposes each count through the GraphDelta getters. All six counts are fixed at construction, and
 * the total number of changes is their plain sum.
 */
package oracle.pgx.api.internal.synchronizer;

import oracle.pgx.api.GraphDelta;

public final class GraphDeltaImpl implements GraphDelta {

    private final long addedVertices;
    private final long addedEdges;
    private final long updatedVertices;
    private final long updatedEdges;
    private final long removedVertices;
    private final long removedEdges;

    /**
     * The parameter order differs from the field order, since removed edges come fifth and removed
     * vertices sixth; for example, (1,2,3,4,5,6) yields removedEdges=5 and removedVertices=6.
     */
    public GraphDeltaImpl(long addedVertices, long addedEdges, long updatedVertices, long updatedEdges, long removedEdges, long removedVertices) {
        this.addedVertices = addedVertices;
        this.addedEdges = addedEdges;
        this.updatedVertices = updatedVertices;
        this.updatedEdges = updatedEdges;
        this.removedEdges = removedEdges;
        this.removedVertices = removedVertices;
    }

    @Override
    public long getTotalNumberOfChanges() {
        // For example, counts of 1, 2, 3, 4, 5 and 6 give a total of 21.
        return addedVertices + addedEdges + removedEdges + removedVertices + updatedEdges + updatedVertices;
    }

    @Override
    public long getNumberOfAddedVertices() {
        return addedVertices;
    }

    @Override
    public long getNumberOfRemovedVertices() {
        return removedVertices;
    }

    @Override
    public long getNumberOfUpdatedVertices() {
        return updatedVertices;
    }

    @Override
    public long getNumberOfAddedEdges() {
        return addedEdges;
    }

    @Override
    public long getNumberOfRemovedEdges() {
        return removedEdges;
    }

    @Override
    public long getNumberOfUpdatedEdges() {
        return updatedEdges;
    }

    @Override
    public String toString() {
        return "GraphDeltaImpl{" +
            "addedVertices=" + addedVertices +
            ", addedEdges=" + addedEdges +
            ", updatedVertices=" + updatedVertices +
            ", updatedEdges=" + updatedEdges +
            ", removedVertices=" + removedVertices +
            ", removedEdges=" + removedEdges +
            '}';
    }
}
