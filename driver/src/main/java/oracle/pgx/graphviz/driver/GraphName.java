package oracle.pgx.graphviz.driver;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The name of a graph, with the schema that owns it if there is one.
 */
public class GraphName {
    @Nullable
    private final String schema;
    private final String name;

    public GraphName(String graphName) {
        this(null, graphName);
    }

    public GraphName(@Nullable String schema, String graphName) {
        this.schema = schema;
        this.name = graphName;
    }

    @Nullable
    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GraphName && Objects.equals(schema, ((GraphName) o).schema)
                && Objects.equals(name, ((GraphName) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, name);
    }

    /**
     * @return "schema.name", or the name alone when there is no schema
     */
    @Override
    public String toString() {
        return schema == null ? name : schema + "." + name;
    }
}
