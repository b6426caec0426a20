// Stand-in for the PGX graph server (see README "Stand-ins"): proxy pages and look-ups computed from the graphs held.
package standin.pgx;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.common.Entry;
import oracle.pgx.common.Self;
import oracle.pgx.common.util.JsonUtil;

import standin.pgx.graph.GraphData;
import standin.pgx.graph.GraphStore;

/**
 * The proxies of each graph the server holds, named by ids derived from the graph's name (the graph is looked up
 * among the private graphs of the {@code SID} session first, then among the public ones); each request names its
 * proxy in the {@code x-proxy-id} header and is answered at once with 200:
 * <ul>
 * <li>{@code vertices:<graph>}: collection proxy of the vertex ids (longs) in insertion order. Pages:
 * {@code GET core/v1/collectionProxy/elements?start=<n>&size=<n>} → {@code {"items":[..]}}.</li>
 * <li>{@code properties:<graph>:<property>}: entries vertex id → property value of the vertices that have the
 * property, same endpoint → {@code {"items":[{"key":..,"value":..}],"keyWrapped":false,"valueWrapped":false}}.</li>
 * <li>{@code components:<graph>}: weakly connected components (union-find), numbered from 0 in the order of their
 * first vertex. {@code GET core/v1/componentsProxy/componentId} with the vertex id in {@code x-node} →
 * {@code {"id":"<component>"}}.</li>
 * <li>{@code paths:<graph>:<source vertex id>}: shortest paths along the edge direction (breadth-first).
 * {@code GET core/v1/allPathsProxy/path} with the destination id in {@code x-destination} → a PathProxy: the
 * vertex and edge ids, cost = number of hops; without a path {@code exists} is false and the cost infinite.</li>
 * </ul>
 * A vertex sent wrapped ({@code nodeWrapped} / {@code destValueWrapped} true) is its json {@code {"id":..}}.
 */
final class Proxies {

    private final Engine engine;
    private final GraphStore store;

    Proxies(PgxServerStandIn server) {
        this.engine = server.engine;
        this.store = server.store;
        server.direct("GET core/v1/collectionProxy/elements", this::page);
        server.direct("GET core/v1/componentsProxy/componentId", this::componentId);
        server.direct("GET core/v1/allPathsProxy/path", this::path);
    }

    private Object page(Call c) throws Exception {
        String[] id = proxyId(c, "vertices", "properties");
        GraphData data = data(c, id[1]);
        List<Object> items = new ArrayList<>();
        for (GraphData.Element vertex : data.getVertices()) {
            if (id[0].equals("vertices")) {
                items.add(vertex.id);
            } else if (vertex.properties.containsKey(id[2])) {
                items.add(new Entry<>(vertex.id, vertex.properties.get(id[2])));
            }
        }
        int start = Math.min(Integer.parseInt(c.params.getOrDefault("start", "0")), items.size());
        int size = Integer.parseInt(c.params.getOrDefault("size", String.valueOf(items.size())));
        ObjectNode page = JsonNodeFactory.instance.objectNode();
        page.putPOJO("items", items.subList(start, Math.min(items.size(), start + size)));
        if (id[0].equals("properties")) {
            page.put("keyWrapped", false).put("valueWrapped", false);
        }
        return page;
    }

    private Object componentId(Call c) throws Exception {
        String[] id = proxyId(c, "components");
        GraphData data = data(c, id[1]);
        Long vertex = vertex(data, c.requireHeader("x-node"), "true".equals(c.params.get("nodeWrapped")));
        Map<Long, Long> parent = new HashMap<>();
        data.getVertices().forEach(v -> parent.put(v.id, v.id));
        for (GraphData.Element edge : data.getEdges()) {
            parent.put(root(parent, edge.source), root(parent, edge.destination));
        }
        Map<Long, Integer> numbers = new LinkedHashMap<>();
        data.getVertices().forEach(v -> numbers.putIfAbsent(root(parent, v.id), numbers.size()));
        return new Self(String.valueOf(numbers.get(root(parent, vertex))));
    }

    private static Long root(Map<Long, Long> parent, Long vertex) {
        Long root = vertex;
        while (!parent.get(root).equals(root)) {
            root = parent.get(root);
        }
        parent.put(vertex, root);
        return root;
    }

    private Object path(Call c) throws Exception {
        String[] id = proxyId(c, "paths");
        GraphData data = data(c, id[1]);
        Long source = vertex(data, id[2], false);
        boolean wrapped = "true".equals(c.params.get("destValueWrapped"));
        Long destination = vertex(data, c.requireHeader("x-destination"), wrapped);
        Map<Long, GraphData.Element> via = new HashMap<>();
        Deque<Long> queue = new ArrayDeque<>(List.of(source));
        via.put(source, null);
        while (!queue.isEmpty() && !via.containsKey(destination)) {
            for (GraphData.Element edge : data.getOutEdges(queue.poll())) {
                if (!via.containsKey(edge.destination)) {
                    via.put(edge.destination, edge);
                    queue.add(edge.destination);
                }
            }
        }
        if (!via.containsKey(destination)) {
            return new PathProxy(false, Double.POSITIVE_INFINITY, List.of(), List.of());
        }
        List<Object> vertices = new ArrayList<>(List.of(destination));
        List<Object> edges = new ArrayList<>();
        for (GraphData.Element edge = via.get(destination); edge != null; edge = via.get(edge.source)) {
            edges.add(edge.id);
            vertices.add(edge.source);
        }
        Collections.reverse(vertices);
        Collections.reverse(edges);
        return new PathProxy(true, edges.size(), vertices, edges);
    }

    /** The proxy id split into its kind, graph name and (for paths and properties) the rest. */
    private static String[] proxyId(Call c, String... kinds) {
        String proxyId = c.requireHeader("x-proxy-id");
        String[] id = proxyId.split(":", 3);
        boolean twoParts = id[0].equals("vertices") || id[0].equals("components");
        if (!List.of(kinds).contains(id[0]) || id.length != (twoParts ? 2 : 3)) {
            throw new NoSuchElementException("No proxy " + proxyId + " here");
        }
        return id;
    }

    private GraphData data(Call c, String graphName) throws Exception {
        String sessionId = c.cookies.get("SID");
        if (sessionId != null) {
            engine.session(sessionId);
        }
        return store.getData(sessionId, store.findGraph(sessionId, graphName).id);
    }

    private static Long vertex(GraphData data, String text, boolean wrapped) throws Exception {
        Long id = Long.valueOf(wrapped ? JsonUtil.readTopLevelJsonToTree(text).path("id").asText() : text);
        if (data.getVertex(id) == null) {
            throw new NoSuchElementException("No vertex " + id);
        }
        return id;
    }
}
