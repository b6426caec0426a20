package oracle.pgx.graphviz.driver;

import java.util.Objects;

/**
 * A vertex or edge property of a graph, known by its name.
 */
public class Property {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Property && Objects.equals(name, ((Property) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
