// Stand-in for the PGX graph server (see README "Stand-ins"): frames by name, and graphs created from them.
package standin.pgx.graph;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import oracle.pgx.api.frames.internal.EdgeFrameDeclaration;
import oracle.pgx.api.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.frames.internal.VertexFrameDeclaration;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.PgqlResult;
import oracle.pgx.common.types.IdStrategy;

/**
 * The frames the server made (training logs, embeddings) or loaded at start from CSV files, each kept under a name
 * with its columns and rows. A graph made from frames has a vertex per row of each vertex frame (labelled with its
 * provider's name, keyed by its key column) and an edge per row of each edge frame (from the vertex whose key is in
 * the source key column to the one whose key is in the destination key column); the other columns become properties.
 * Vertex keys are the ids unless the vertex id strategy is GENERATED_IDS; edges get generated ids unless the edge id
 * strategy is KEYS_AS_IDS (the edge frame's {@code id} column).
 */
public final class Frames {

    private final GraphStore store;
    private final Map<String, PgqlResult> frames = new HashMap<>();
    private int count;

    public Frames(GraphStore store) {
        this.store = store;
    }

    /** Keeps a frame under a new name that starts with the prefix, and returns the name. */
    public synchronized String add(String prefix, List<String> columns, List<List<Object>> rows) {
        String name = prefix + "_" + ++count;
        frames.put(name, new PgqlResult(columns, rows));
        return name;
    }

    /**
     * Keeps the frame of a CSV file under the file's name without its extension. The first line holds the column
     * names; a value is a long, else a double, else text, and an empty value is null.
     */
    public synchronized void load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file);
        List<List<Object>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            List<Object> row = new ArrayList<>();
            for (String value : line.split(",", -1)) {
                row.add(value(value));
            }
            rows.add(row);
        }
        String name = file.getFileName().toString();
        frames.put(name.substring(0, name.lastIndexOf('.')), new PgqlResult(Arrays.asList(lines.get(0).split(",")),
                rows));
    }

    private static Object value(String text) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException notLong) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException notDouble) {
                return text;
            }
        }
    }

    /** @throws NoSuchElementException for an unknown frame */
    public synchronized PgqlResult read(String name) {
        PgqlResult frame = frames.get(name);
        if (frame == null) {
            throw new NoSuchElementException("No frame named " + name);
        }
        return frame;
    }

    /** Creates a private graph of the session from the frames the declaration names. */
    public synchronized Graph createGraph(String sessionId, GraphFrameDeclaration declaration) {
        boolean vertexKeys = declaration.vertexIdStrategy != IdStrategy.GENERATED_IDS;
        boolean edgeKeys = declaration.edgeIdStrategy == IdStrategy.KEYS_AS_IDS;
        return store.createGraph(sessionId, declaration.graphName, data -> {
            Map<String, Long> vertexIds = new HashMap<>();
            for (VertexFrameDeclaration v : declaration.vertexFrames) {
                PgqlResult frame = read(v.frameName);
                int key = column(frame, v.keyColumn, v.frameName);
                for (List<Object> row : frame.rows) {
                    Long id = vertexKeys ? id(row.get(key)) : data.nextVertexId;
                    vertexIds.put(v.name + "/" + row.get(key), id);
                    add(data.vertices, new GraphData.Element(false, id, null, null, List.of(v.name),
                            properties(frame, row, vertexKeys ? key : -1, -1, -1)));
                    data.nextVertexId = Math.max(data.nextVertexId, id + 1);
                }
            }
            for (EdgeFrameDeclaration e : declaration.edgeFrames) {
                PgqlResult frame = read(e.frameName);
                int src = column(frame, e.sourceKeyColumn, e.frameName);
                int dst = column(frame, e.destinationKeyColumn, e.frameName);
                int key = edgeKeys ? column(frame, "id", e.frameName) : -1;
                for (List<Object> row : frame.rows) {
                    Long id = edgeKeys ? id(row.get(key)) : data.nextEdgeId;
                    add(data.edges, new GraphData.Element(true, id, end(vertexIds, e.sourceVertexName, row.get(src)),
                            end(vertexIds, e.destinationVertexName, row.get(dst)), List.of(e.name),
                            properties(frame, row, src, dst, key)));
                    data.nextEdgeId = Math.max(data.nextEdgeId, id + 1);
                }
            }
        });
    }

    private static int column(PgqlResult frame, String name, String frameName) {
        int index = frame.columnNames.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("Frame " + frameName + " has no column " + name);
        }
        return index;
    }

    private static Long id(Object key) {
        if (!(key instanceof Number)) {
            throw new IllegalArgumentException("Key " + key + " cannot be an id: use GENERATED_IDS");
        }
        return ((Number) key).longValue();
    }

    private static void add(Map<Long, GraphData.Element> elements, GraphData.Element element) {
        if (elements.putIfAbsent(element.id, element) != null) {
            throw new IllegalArgumentException("Duplicate id " + element.id);
        }
    }

    private static Long end(Map<String, Long> vertexIds, String provider, Object key) {
        Long id = vertexIds.get(provider + "/" + key);
        if (id == null) {
            throw new IllegalArgumentException("Vertex provider " + provider + " has no vertex with key " + key);
        }
        return id;
    }

    /** The row's non-null values but those of the skipped columns, by column name. */
    private static Map<String, Object> properties(PgqlResult frame, List<Object> row, int... skip) {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (int i = 0; i < row.size(); i++) {
            if (row.get(i) != null && i != skip[0] && i != skip[1] && i != skip[2]) {
                properties.put(frame.columnNames.get(i), row.get(i));
            }
        }
        return properties;
    }
}
