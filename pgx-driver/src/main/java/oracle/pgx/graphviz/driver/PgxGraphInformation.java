/*
 * Copies a PGX graph's name, labels and property names into LinkedHashSets once, in the
 * constructor, in the order the graph returns them. Every getter answers from these copies, so it
 * reflects the graph as it was at construction. The label-taking property getters ignore their
 * argument and return the whole-graph set.
 */
package oracle.pgx.graphviz.driver;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import oracle.pgx.api.PgxGraph;

/**
 * The labels and property names of a graph held by a PGX server, read once from the graph. PGX
 * names the properties of the whole graph, so every label has all of them.
 */
public class PgxGraphInformation implements GraphInformation {
    private final String graphName;
    private final Set<String> vertexLabels;
    private final Set<String> edgeLabels;
    private final Set<String> vertexProperties;
    private final Set<String> edgeProperties;

    public PgxGraphInformation(PgxGraph graph) {
        graphName = graph.getName();
        // The copies keep the graph's order, and later changes to the graph do not reach them.
        vertexLabels = new LinkedHashSet<>(graph.getVertexLabels());
        edgeLabels = new LinkedHashSet<>(graph.getEdgeLabels());
        vertexProperties = new LinkedHashSet<>(graph.getVertexPropertyNames());
        edgeProperties = new LinkedHashSet<>(graph.getEdgePropertyNames());
    }

    /**
     * @return null: PGX graphs have no schema
     */
    @Nullable
    @Override
    public String getSchema() {
        return null;
    }

    @Override
    public String getGraphName() {
        return graphName;
    }

    @Override
    public boolean hasVertexLabels() {
        // True when the graph had at least one vertex label at construction.
        return !vertexLabels.isEmpty();
    }

    @Override
    public boolean hasEdgeLabels() {
        return !edgeLabels.isEmpty();
    }

    @Nonnull
    @Override
    public Set<Property> getVertexProperties() {
        // A new set of Property objects is built on each call, so changing it leaves the stored
        // names untouched.
        return vertexProperties.stream().map(Property::new).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Nonnull
    @Override
    public Set<Property> getEdgeProperties() {
        return edgeProperties.stream().map(Property::new).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Nonnull
    @Override
    public Set<String> getEdgeLabels() {
        // The stored set itself is returned, so a caller that changes it changes what later calls
        // see.
        return edgeLabels;
    }

    @Nonnull
    @Override
    public Set<String> getVertexLabels() {
        return vertexLabels;
    }

    @Nonnull
    @Override
    public Set<String> getVertexProperties(Set<String> labels) {
        // labels is not read: any set, empty or not, gets every vertex property of the graph.
        return vertexProperties;
    }

    @Nonnull
    @Override
    public Set<String> getEdgeProperties(Set<String> labels) {
        return edgeProperties;
    }
}
