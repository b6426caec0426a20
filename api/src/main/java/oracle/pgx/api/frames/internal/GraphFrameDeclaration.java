/*
 * Builds the request for creating a graph from frames. The constructor names the graph, and the
 * add methods append vertex and edge provider declarations in call order. The setters fix
 * partitioning and the id strategies.
 */
package oracle.pgx.api.frames.internal;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.types.IdStrategy;

/**
 * Everything Core needs to create a graph from frames.
 */
public class GraphFrameDeclaration {

    public String graphName;
    /**
     * Both lists start empty, so the add methods can append without a null check.
     */
    public List<VertexFrameDeclaration> vertexFrames = new ArrayList<>();
    public List<EdgeFrameDeclaration> edgeFrames = new ArrayList<>();
    public boolean partitioned;
    public IdStrategy vertexIdStrategy;
    public IdStrategy edgeIdStrategy;

    /**
     * Lets the object be filled field by field through its public fields.
     */
    GraphFrameDeclaration() {
    }

    public GraphFrameDeclaration(String graphName) {
        this.graphName = graphName;
    }

    public void addVertexFrameDeclaration(VertexFrameDeclaration declaration) {
        vertexFrames.add(declaration);
    }

    public void addEdgeFrameDeclaration(EdgeFrameDeclaration declaration) {
        edgeFrames.add(declaration);
    }

    public void setPartitioned(boolean partitioned) {
        this.partitioned = partitioned;
    }

    public void setVertexIdStrategy(IdStrategy strategy) {
        this.vertexIdStrategy = strategy;
    }

    public void setEdgeIdStrategy(IdStrategy strategy) {
        this.edgeIdStrategy = strategy;
    }
}
