// Stand-in for the PGX graph server (see README "Stand-ins"): UnsupervisedGraphWise models with a plain training.
package standin.pgx.graph;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgx.api.internal.mllib.GnnExplanationResult;
import oracle.pgx.api.internal.mllib.UnsupervisedGnnExplainerConfig;
import oracle.pgx.api.internal.mllib.UnsupervisedGraphWiseModelMetadata;
import oracle.pgx.api.mllib.UnsupervisedGraphWiseModel;
import oracle.pgx.common.auth.AuthorizationException;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.mllib.ModelKind;

/**
 * The sessions' UnsupervisedGraphWise models by name. Fitting learns the numeric vertex properties of the graph (the
 * features) and the largest absolute value of each; a vertex's embedding starts as its scaled features and is, in
 * each of {@link #EPOCHS} epochs, averaged over the vertex and its neighbours. An epoch's loss is the sigmoid cross
 * entropy of each new embedding against the vertex's previous one (a positive pair) and against the previous one of
 * the next vertex (a corrupted pair). An explanation groups the embeddings in clusters (k-means): the importance of a
 * vertex of the neighbourhood is its closeness to the explained vertex when both share a cluster, else 0.
 */
public final class GraphWiseModels {

    static final int EPOCHS = 5;

    private static final class Model {
        final String owner;
        final UnsupervisedGraphWiseModelMetadata metadata;
        List<String> features;
        double[] scales;
        List<String> logColumns;
        List<List<Object>> log;

        Model(String owner, UnsupervisedGraphWiseModelMetadata metadata) {
            this.owner = owner;
            this.metadata = metadata;
        }
    }

    private final GraphStore store;
    private final Frames frames;
    private final Map<String, Model> models = new HashMap<>();
    private int count;

    public GraphWiseModels(GraphStore store, Frames frames) {
        this.store = store;
        this.frames = frames;
    }

    /** Names a new model of the config. */
    public synchronized UnsupervisedGraphWiseModelMetadata create(String sessionId,
            UnsupervisedGraphWiseModelMetadata metadata) {
        if (metadata == null || metadata.getModelKind() != ModelKind.UNSUPERVISED_GRAPHWISE
                || metadata.getConfig() == null) {
            throw new IllegalArgumentException("Not the metadata of an UnsupervisedGraphWise model with its config");
        }
        String name = UnsupervisedGraphWiseModel.ALGORITHM_NAME + "_" + ++count;
        Model model = new Model(sessionId, new UnsupervisedGraphWiseModelMetadata(name, metadata.getConfig()));
        models.put(name, model);
        return model.metadata;
    }

    /**
     * Trains the model on the graph, and reports each epoch's loss on the validation graph too when there is one.
     *
     * @return the metadata, its config holding the last epoch's loss
     */
    public synchronized UnsupervisedGraphWiseModelMetadata fit(String sessionId, String modelName, String graphId,
            String valGraphIdOrNull) throws AuthorizationException {
        Model m = model(sessionId, modelName, false);
        GraphData train = store.getData(sessionId, graphId);
        GraphData val = valGraphIdOrNull == null ? null : store.getData(sessionId, valGraphIdOrNull);
        m.features = train.getPropertyNames(false).stream().filter(p -> train.getVertices().stream()
                .anyMatch(v -> v.properties.get(p) instanceof Number)).collect(Collectors.toList());
        if (m.features.isEmpty()) {
            throw new IllegalArgumentException("The graph has no numeric vertex property to learn from");
        }
        m.scales = m.features.stream().mapToDouble(p -> train.getVertices().stream().map(v -> v.properties.get(p))
                .filter(x -> x instanceof Number).mapToDouble(x -> Math.abs(((Number) x).doubleValue()))
                .filter(x -> x > 0).max().orElse(1)).toArray();
        List<Double> losses = losses(m, train);
        List<Double> valLosses = val == null ? null : losses(m, val);
        m.logColumns = val == null ? List.of("epoch", "loss") : List.of("epoch", "loss", "val_loss");
        m.log = new ArrayList<>();
        for (int e = 0; e < EPOCHS; e++) {
            m.log.add(val == null ? List.of(e + 1, losses.get(e)) : List.of(e + 1, losses.get(e), valLosses.get(e)));
        }
        m.metadata.getConfig().setTrainingLoss(losses.get(EPOCHS - 1));
        return m.metadata;
    }

    /** @return the name of a frame of epoch and loss (and val_loss after a fit with validation) */
    public synchronized String trainingLog(String sessionId, String modelName) {
        Model m = model(sessionId, modelName, true);
        return frames.add("training_log", m.logColumns, m.log);
    }

    /**
     * @param vertexIds the vertices to embed, null for all
     * @return the name of a frame of {@code id} and {@code embedding}, a row per vertex
     */
    public synchronized String inferEmbeddings(String sessionId, String modelName, String graphId,
            List<Object> vertexIds) throws AuthorizationException {
        Model m = model(sessionId, modelName, true);
        GraphData d = store.getData(sessionId, graphId);
        List<Long> ids = new ArrayList<>(d.vertices.keySet());
        double[][] h = layers(m, d, ids, -1)[EPOCHS];
        List<List<Object>> rows = new ArrayList<>();
        for (Object v : vertexIds == null ? ids : vertexIds) {
            int i = index(ids, v);
            rows.add(List.of(ids.get(i), list(h[i])));
        }
        return frames.add("embeddings", List.of("id", "embedding"), rows);
    }

    /**
     * Explains the vertex's embedding: each feature's importance is how far the embedding moves when that feature is
     * left out; the importance graph is the vertex's neighbourhood as a private graph of the session.
     */
    public synchronized GnnExplanationResult explain(String sessionId, String modelName, String graphId, Object vertex,
            UnsupervisedGnnExplainerConfig config) throws AuthorizationException {
        Model m = model(sessionId, modelName, true);
        GraphData d = store.getData(sessionId, graphId);
        List<Long> ids = new ArrayList<>(d.vertices.keySet());
        int k = config.getNumClusters();
        if (k < 2 || k > ids.size()) {
            throw new IllegalArgumentException("Cannot group " + ids.size() + " vertices in " + k + " clusters");
        }
        int t = index(ids, vertex);
        double[][] h = layers(m, d, ids, -1)[EPOCHS];
        GnnExplanationResult result = new GnnExplanationResult();
        result.embedding = list(h[t]);
        result.vertexFeatureImportance = new LinkedHashMap<>();
        for (int f = 0; f < m.features.size(); f++) {
            result.vertexFeatureImportance.put(m.features.get(f), distance(h[t], layers(m, d, ids, f)[EPOCHS][t]));
        }
        int[] cluster = kMeans(h, k);
        result.vertexImportanceProperty = "importance";
        Set<Long> near = new LinkedHashSet<>(List.of(ids.get(t)));
        near.addAll(neighbours(d, ids.get(t)));
        result.importanceGraph = store.createGraph(sessionId, modelName + "_explanation_" + ++count, g -> {
            for (Long id : near) {
                GraphData.Element v = d.getVertex(id);
                int i = ids.indexOf(id);
                Map<String, Object> properties = new LinkedHashMap<>(v.properties);
                properties.put(result.vertexImportanceProperty,
                        cluster[i] == cluster[t] ? 1 / (1 + distance(h[i], h[t])) : 0.0);
                g.vertices.put(id, new GraphData.Element(false, id, null, null, v.labels, properties));
            }
            d.getEdges().stream().filter(e -> near.contains(e.source) && near.contains(e.destination))
                    .forEach(e -> g.edges.put(e.id, e));
            g.nextVertexId = d.nextVertexId;
            g.nextEdgeId = d.nextEdgeId;
        });
        return result;
    }

    /** Writes the model as json to the file; an existing file is replaced only when overwrite is true. */
    public synchronized void store(String sessionId, String modelName, String path, String key, boolean overwrite)
            throws IOException {
        Model m = model(sessionId, modelName, false);
        Path file = Paths.get(path);
        if (!overwrite && Files.exists(file)) {
            throw new IllegalArgumentException("A model is already stored at " + path + " (overwrite is false)");
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("key", key);
        content.put("metadata", m.metadata);
        content.put("features", m.features);
        content.put("scales", m.scales);
        content.put("trainingLog", m.log);
        Files.writeString(file, JsonUtil.toJson(content));
    }

    private Model model(String sessionId, String name, boolean fitted) {
        Model m = models.get(name);
        if (m == null || !m.owner.equals(sessionId)) {
            throw new NoSuchElementException("No model named " + name + " in this session");
        }
        if (fitted && m.features == null) {
            throw new IllegalStateException("Model " + name + " is not fitted");
        }
        return m;
    }

    private static int index(List<Long> ids, Object vertex) {
        int i = vertex instanceof Number ? ids.indexOf(((Number) vertex).longValue()) : -1;
        if (i < 0) {
            throw new NoSuchElementException("No vertex " + vertex);
        }
        return i;
    }

    /** The embeddings of each epoch: [0] the scaled features (feature {@code drop} left out), [e] of epoch e. */
    private static double[][][] layers(Model m, GraphData d, List<Long> ids, int drop) {
        int n = ids.size();
        double[][][] h = new double[EPOCHS + 1][n][m.features.size()];
        for (int i = 0; i < n; i++) {
            for (int f = 0; f < m.features.size(); f++) {
                Object x = f == drop ? null : d.getVertex(ids.get(i)).properties.get(m.features.get(f));
                h[0][i][f] = x instanceof Number ? ((Number) x).doubleValue() / m.scales[f] : 0;
            }
        }
        List<List<Integer>> groups = new ArrayList<>();
        for (Long id : ids) {
            List<Integer> group = new ArrayList<>(List.of(ids.indexOf(id)));
            neighbours(d, id).forEach(u -> group.add(ids.indexOf(u)));
            groups.add(group);
        }
        for (int e = 1; e <= EPOCHS; e++) {
            for (int i = 0; i < n; i++) {
                for (int j : groups.get(i)) {
                    for (int f = 0; f < h[e][i].length; f++) {
                        h[e][i][f] += h[e - 1][j][f] / groups.get(i).size();
                    }
                }
            }
        }
        return h;
    }

    private static List<Double> losses(Model m, GraphData d) {
        List<Long> ids = new ArrayList<>(d.vertices.keySet());
        double[][][] h = layers(m, d, ids, -1);
        List<Double> losses = new ArrayList<>();
        for (int e = 1; e <= EPOCHS; e++) {
            double loss = 0;
            for (int i = 0; i < ids.size(); i++) {
                loss += softplus(-dot(h[e][i], h[e - 1][i])) + softplus(dot(h[e][i], h[e - 1][(i + 1) % ids.size()]));
            }
            losses.add(loss / ids.size());
        }
        return losses;
    }

    /** The cluster of each row: k-means from k evenly spread rows, ten rounds. */
    private static int[] kMeans(double[][] rows, int k) {
        double[][] centers = new double[k][];
        for (int c = 0; c < k; c++) {
            centers[c] = rows[c * rows.length / k].clone();
        }
        int[] cluster = new int[rows.length];
        for (int round = 0; round < 10; round++) {
            for (int i = 0; i < rows.length; i++) {
                for (int c = 0; c < k; c++) {
                    cluster[i] = distance(rows[i], centers[c]) < distance(rows[i], centers[cluster[i]]) ? c : cluster[i];
                }
            }
            for (int c = 0; c < k; c++) {
                double[] sum = new double[rows[0].length];
                int size = 0;
                for (int i = 0; i < rows.length; i++) {
                    for (int f = 0; f < sum.length && cluster[i] == c; f++) {
                        sum[f] += rows[i][f];
                    }
                    size += cluster[i] == c ? 1 : 0;
                }
                for (int f = 0; f < sum.length && size > 0; f++) {
                    centers[c][f] = sum[f] / size;
                }
            }
        }
        return cluster;
    }

    /** The vertices an edge joins to this one, either way. */
    private static List<Long> neighbours(GraphData d, Long id) {
        List<Long> near = new ArrayList<>();
        d.getOutEdges(id).forEach(e -> near.add(e.destination));
        d.getInEdges(id).forEach(e -> near.add(e.source));
        return near;
    }

    private static double dot(double[] a, double[] b) {
        double sum = 0;
        for (int f = 0; f < a.length; f++) {
            sum += a[f] * b[f];
        }
        return sum;
    }

    private static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int f = 0; f < a.length; f++) {
            sum += (a[f] - b[f]) * (a[f] - b[f]);
        }
        return Math.sqrt(sum);
    }

    /** log(1 + e^x) without overflow. */
    private static double softplus(double x) {
        return Math.max(x, 0) + Math.log1p(Math.exp(-Math.abs(x)));
    }

    private static List<Double> list(double[] values) {
        return Arrays.stream(values).boxed().collect(Collectors.toList());
    }
}
