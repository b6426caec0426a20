// Stand-in for the PGX graph server (see README "Stand-ins"): one state (snapshot) of an in-memory property graph.
package standin.pgx.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The vertices and edges of one snapshot of a graph. A snapshot that a {@link GraphStore} hands out is never
 * changed again: a modification works on a {@link #copy}.
 */
public final class GraphData {

    /** A vertex or an edge; vertex ids and edge ids are counted separately from 0. */
    public static final class Element {
        public final boolean edge;
        public final Long id;
        /** For an edge its source and destination vertex ids, else null. */
        public final Long source;
        public final Long destination;
        public final List<String> labels;
        public final Map<String, Object> properties;

        Element(boolean edge, Long id, Long source, Long destination, List<String> labels,
                Map<String, Object> properties) {
            this.edge = edge;
            this.id = id;
            this.source = source;
            this.destination = destination;
            this.labels = new ArrayList<>(labels);
            this.properties = new LinkedHashMap<>(properties);
        }
    }

    /** Creation timestamp (milliseconds). */
    public final long createdAt;
    final Map<Long, Element> vertices = new LinkedHashMap<>();
    final Map<Long, Element> edges = new LinkedHashMap<>();
    long nextVertexId;
    long nextEdgeId;
    private Map<Long, List<Element>> out;
    private Map<Long, List<Element>> in;

    GraphData(long createdAt) {
        this.createdAt = createdAt;
    }

    /** A deep copy with another timestamp. */
    GraphData copy(long timestamp) {
        GraphData c = new GraphData(timestamp);
        vertices.values().forEach(v -> c.vertices.put(v.id, new Element(false, v.id, null, null, v.labels, v.properties)));
        edges.values().forEach(e -> c.edges.put(e.id, new Element(true, e.id, e.source, e.destination, e.labels,
                e.properties)));
        c.nextVertexId = nextVertexId;
        c.nextEdgeId = nextEdgeId;
        return c;
    }

    public Collection<Element> getVertices() {
        return vertices.values();
    }

    public Collection<Element> getEdges() {
        return edges.values();
    }

    /** @return the vertex, or null */
    public Element getVertex(Long id) {
        return vertices.get(id);
    }

    /** The edges whose source is the vertex. */
    public List<Element> getOutEdges(Long vertexId) {
        index();
        return out.getOrDefault(vertexId, List.of());
    }

    /** The edges whose destination is the vertex. */
    public List<Element> getInEdges(Long vertexId) {
        index();
        return in.getOrDefault(vertexId, List.of());
    }

    private synchronized void index() {
        if (out == null) {
            Map<Long, List<Element>> o = new HashMap<>();
            Map<Long, List<Element>> i = new HashMap<>();
            for (Element e : edges.values()) {
                o.computeIfAbsent(e.source, k -> new ArrayList<>()).add(e);
                i.computeIfAbsent(e.destination, k -> new ArrayList<>()).add(e);
            }
            in = i;
            out = o;
        }
    }

    /** The labels of the vertices or of the edges, in order of appearance. */
    public Set<String> getLabels(boolean ofEdges) {
        Set<String> labels = new LinkedHashSet<>();
        (ofEdges ? edges : vertices).values().forEach(e -> labels.addAll(e.labels));
        return labels;
    }

    /** The property names of the vertices or of the edges, in order of appearance. */
    public Set<String> getPropertyNames(boolean ofEdges) {
        Set<String> names = new LinkedHashSet<>();
        (ofEdges ? edges : vertices).values().forEach(e -> names.addAll(e.properties.keySet()));
        return names;
    }

    /**
     * Resolves a name as written (the parser keeps case) against the known ones: the exact name, else the first
     * that differs only by case, else the name itself.
     */
    static String resolve(String name, Collection<String> known) {
        if (known.contains(name)) {
            return name;
        }
        String upper = name.toUpperCase(Locale.ROOT);
        return known.stream().filter(k -> k.toUpperCase(Locale.ROOT).equals(upper)).findFirst().orElse(name);
    }
}
