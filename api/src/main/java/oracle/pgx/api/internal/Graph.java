package oracle.pgx.api.internal;

/**
 * A graph as Core names it: the id that later Core calls take, and the graph's name.
 */
public class Graph {

    public String id;
    public String name;

    public Graph() {
    }

    public Graph(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
