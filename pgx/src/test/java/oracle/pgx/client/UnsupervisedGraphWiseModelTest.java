/*
 * Exercises the UnsupervisedGraphWise model API and the graph-from-frames creator on the graph net
 * that StandIn loads. One Core, session and graph handle are opened by connect and shared by all
 * tests. Models are built with a default DGI layer and fitted on net, then used to infer
 * embeddings, explain a vertex, store to a file and refit with a second graph. The frame tests
 * build graphs from an embeddings frame and from the CSV frames cities and roads. The rest pin the
 * error rules: a model needs a DGI layer, the import constructor checks the metadata kind, an
 * explanation needs two clusters, and store overwrites only when asked.
 */
package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.Namespace;
import oracle.pgx.api.PgqlResultSet;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.api.frames.PgxFrame;
import oracle.pgx.api.frames.PgxGraphFromFramesCreator;
import oracle.pgx.api.frames.internal.PgxFrameImpl;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.mllib.ModelMetadata;
import oracle.pgx.api.internal.mllib.UnsupervisedGraphWiseModelMetadata;
import oracle.pgx.api.mllib.UnsupervisedGnnExplanation;
import oracle.pgx.api.mllib.UnsupervisedGraphWiseModel;
import oracle.pgx.api.mllib.UnsupervisedGraphWiseModelBuilder;
import oracle.pgx.common.types.IdStrategy;
import oracle.pgx.config.mllib.GraphWiseDgiLayerConfig;
import oracle.pgx.config.mllib.UnsupervisedGraphWiseModelConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An UnsupervisedGraphWise model and a graph from frames, through the API, on the stand-in's graph net (vertices
 * 0..4, ages 30, 40, -, 20, -, edges 0->1, 1->2, 3->4).
 */
class UnsupervisedGraphWiseModelTest {

    /**
     * Set once by connect before any test runs, then read by all of them.
     */
    private static Core core;
    private static PgxSession session;
    private static PgxGraph net;

    @BeforeAll
    static void connect() throws Exception {
        core = StandIn.core();
        // newSession creates a server session and wraps its id; PgxSession binds it to core so
        // graph and model calls run in that session.
        session = new PgxSession(core, StandIn.newSession(core));
        net = session.getGraph(Namespace.PUBLIC, "net");
    }

    private static UnsupervisedGraphWiseModelBuilder builder() {
        // A new builder on each call, so settings made in one test never reach another.
        return new UnsupervisedGraphWiseModelBuilder(session, core, null, null, PgxGraph::new);
    }

    /**
     * Waits for fitting to finish, so callers can infer and explain right away.
     */
    private static UnsupervisedGraphWiseModel fitted() throws Exception {
        UnsupervisedGraphWiseModel model = builder().setEmbeddingConfig(new GraphWiseDgiLayerConfig()).build();
        model.fitAsync(net).get();
        return model;
    }

    /**
     * Reads every remaining row into lists of values; columns are 1-based, so the inner loop runs
     * from 1 to the column count inclusive.
     */
    private static List<List<Object>> rows(PgqlResultSet result) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        while (result.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= result.getColumnNames().size(); i++) {
                row.add(result.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    @Test
    void buildsFitsInfersExplainsAndStoresAModel(@TempDir Path dir) throws Exception {
        UnsupervisedGraphWiseModel model = builder().setEmbeddingConfig(new GraphWiseDgiLayerConfig()).build();
        double loss = model.fitAsync(net).get();
        assertTrue(loss > 0);
        assertEquals(loss, model.getConfig().getTrainingLoss());
        PgxFrame log = model.getTrainingLogAsync().get();
        assertEquals(List.of("epoch", "loss"), log.toPgqlResultSet().getColumnNames());
        // The fifth log row (index 4) is epoch 5, and its loss equals the value fitAsync returned,
        // so that value is the last epoch's loss.
        assertEquals(List.of(5, loss), rows(log.toPgqlResultSet()).get(4));

        List<List<Object>> embeddings = rows(model.inferEmbeddingsAsync(net,
                List.of(new PgxVertex<>(1L), new PgxVertex<>(3L))).get().toPgqlResultSet());
        // Rows come in the order the vertices were given, 1 then 3, with the vertex id in the
        // first column and the embedding, a list of one value, in the second.
        assertEquals(List.of(1, 3), List.of(embeddings.get(0).get(0), embeddings.get(1).get(0)));
        assertEquals(1, ((List<?>) embeddings.get(0).get(1)).size());

        UnsupervisedGnnExplanation<Long> explanation = model.gnnExplainer().numClusters(2)
                .inferAndExplainAsync(net, new PgxVertex<>(1L)).get();
        // Explaining vertex 1 yields the same embedding as plain inference, and age, the only
        // property of net's vertices, is the only feature ranked.
        assertEquals(embeddings.get(0).get(1), explanation.getEmbedding());
        assertEquals(List.of("age"), new ArrayList<>(explanation.getVertexFeatureImportance().keySet()));
        // Three vertices, as many as lie in the part of net joined to vertex 1 by edges 0->1 and
        // 1->2; vertices 3 and 4 are joined only to each other.
        assertEquals(3, explanation.getImportanceGraph().getNumVertices());
        assertTrue(explanation.getImportanceGraph().getVertexPropertyNames()
                .contains(explanation.getVertexImportanceProperty()));

        Path file = dir.resolve("model.json");
        // The second argument is a description written into the file; the check looks for it as a
        // quoted JSON string.
        model.store(file.toString(), "ages");
        assertTrue(Files.readString(file).contains("\"ages\""));

        // Fitting with a second graph adds a val_loss column to the training log.
        model.fitAsync(net, explanation.getImportanceGraph()).get();
        assertEquals(List.of("epoch", "loss", "val_loss"),
                model.getTrainingLogAsync().get().toPgqlResultSet().getColumnNames());

        // A builder given no embedding config fails when build is called, before any fitting.
        IllegalArgumentException noLayer = assertThrows(IllegalArgumentException.class, () -> builder().build());
        assertEquals("The model configuration defines no DGI layer", noLayer.getMessage());
    }

    @Test
    void createsAGraphFromFrames() throws Exception {
        // Embeddings of vertices 0, 1 and 4 form a three-row frame, which becomes the vertices of
        // graph EMBEDDED with the embedding column as its only property.
        PgxFrame embeddings = fitted().inferEmbeddingsAsync(net,
                List.of(new PgxVertex<>(0L), new PgxVertex<>(1L), new PgxVertex<>(4L))).get();
        PgxGraphFromFramesCreator creator = new PgxGraphFromFramesCreator(session.getSessionContext(), core,
                "EMBEDDED", graph -> new PgxGraph(session, graph));
        creator.vertexProvider("Embedded", embeddings);
        PgxGraph graph = creator.create();
        assertEquals(3, graph.getNumVertices());
        assertEquals(List.of("embedding"), graph.getVertexPropertyNames());

        // the same keys twice: as ids they clash, generated ids keep both
        PgxGraphFromFramesCreator twice = new PgxGraphFromFramesCreator(session.getSessionContext(), core,
                "TWICE", g -> new PgxGraph(session, g));
        twice.vertexProvider("A", embeddings);
        twice.vertexTable("B", embeddings);
        // Both providers read the same frame, so keys 0, 1 and 4 appear twice; with the default id
        // strategy create fails with an IllegalArgumentException cause.
        ExecutionException clash = assertThrows(ExecutionException.class, twice::create);
        assertInstanceOf(IllegalArgumentException.class, clash.getCause());
        // The creator is still usable after the failed create: with GENERATED_IDS the same two
        // providers give 3 + 3 = 6 vertices.
        twice.vertexIdStrategy(IdStrategy.GENERATED_IDS);
        assertEquals(6, twice.createAsync().get().getNumVertices());
    }

    @Test
    void createsAGraphWithEdgesFromCsvFrames() throws Exception {
        // City keys 1, 2 and 3 are the vertex ids, and the src and dst columns of roads point at
        // them; KEYS_AS_IDS makes road ids 100 and 200 the edge ids.
        PgxGraphFromFramesCreator creator = new PgxGraphFromFramesCreator(session.getSessionContext(), core,
                "ROADS", g -> new PgxGraph(session, g));
        creator.vertexProvider("City", new PgxFrameImpl(session, core, "cities", null, null));
        creator.edgeProvider("Road", "City", "City", new PgxFrameImpl(session, core, "roads", null, null));
        creator.edgeIdStrategy(IdStrategy.KEYS_AS_IDS);
        PgxGraph graph = creator.create();
        // Road 100 runs 1->2, Rome to Milan, 570 km; road 200 runs 3->1, Pisa to Rome, 350 km;
        // ORDER BY ID(e) fixes the row order.
        assertEquals(List.of(List.of(100, "Rome", "Milan", 570), List.of(200, "Pisa", "Rome", 350)),
                rows(graph.preparePgql("SELECT ID(e), s.name, d.name, e.km FROM MATCH (s:City)-[e:Road]->(d:City) "
                        + "ORDER BY ID(e)").executeQuery()));
    }

    @Test
    void importConstructorTakesOnlyItsKind() {
        // Metadata of the matching kind: the model takes its config from it unchanged.
        UnsupervisedGraphWiseModelMetadata own = new UnsupervisedGraphWiseModelMetadata("m",
                new UnsupervisedGraphWiseModelConfig());
        UnsupervisedGraphWiseModel model = new UnsupervisedGraphWiseModel(session, core, null, null,
                (ModelMetadata<?>) own, PgxGraph::new);
        assertEquals(own.getConfig(), model.getConfig());
        // An anonymous metadata with no kind; the constructor's message names the expected kind
        // and the kind it got, here null.
        ModelMetadata<?> other = new ModelMetadata<Object>() { };
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new UnsupervisedGraphWiseModel(session, core, null, null, other, PgxGraph::new));
        assertEquals("Expected a model of kind UNSUPERVISED_GRAPHWISE, got null", e.getMessage());
    }

    @Test
    void explainerCapsClustersAtTheVerticesAndNeedsTwo() throws Exception {
        UnsupervisedGraphWiseModel model = fitted();
        // net has 5 vertices: 50 clusters become 5, which the server accepts
        assertEquals(1, model.gnnExplainer().numClusters(50).inferAndExplainAsync(net, new PgxVertex<>(0L))
                .get().getEmbedding().size());
        // One cluster is rejected by inferAndExplainAsync itself, as an IllegalStateException
        // thrown at the call rather than carried in a future.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> model.gnnExplainer().numClusters(1).inferAndExplainAsync(net, new PgxVertex<>(0L)));
        assertEquals("An explanation needs at least two clusters", e.getMessage());
    }

    @Test
    void storeOverwritesOnlyWhenAsked(@TempDir Path dir) throws Exception {
        UnsupervisedGraphWiseModel model = fitted();
        String file = dir.resolve("model.json").toString();
        model.storeAsync(file, "first").get();
        // The file exists after the first store, so a store without the overwrite flag fails with
        // an IllegalArgumentException cause and leaves the first description in place; passing
        // true replaces it.
        ExecutionException refused = assertThrows(ExecutionException.class, () -> model.store(file, "second"));
        assertInstanceOf(IllegalArgumentException.class, refused.getCause());
        assertTrue(Files.readString(Path.of(file)).contains("\"first\""));
        model.store(file, "second", true);
        assertTrue(Files.readString(Path.of(file)).contains("\"second\""));
    }
}
