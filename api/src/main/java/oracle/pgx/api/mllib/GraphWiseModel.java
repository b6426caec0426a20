package oracle.pgx.api.mllib;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.api.frames.PgxFrame;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.mllib.GnnExplanationResult;
import oracle.pgx.api.internal.mllib.ModelMetadata;
import oracle.pgx.config.mllib.ModelKind;

/**
 * A GraphWise model held by the server, named by its metadata.
 *
 * @param <C> the config type
 * @param <M> the metadata type
 * @param <S> the model's own type
 */
public abstract class GraphWiseModel<C, M extends ModelMetadata<C>, S> {

    protected PgxSession session;
    protected Core core;
    protected Supplier<String> keystorePathSupplier;
    protected Supplier<char[]> keystorePasswordSupplier;
    protected M modelMetadata;
    private final BiFunction<PgxSession, Graph, PgxGraph> graphConstructor;

    public GraphWiseModel(PgxSession session, Core core, Supplier<String> keystorePathSupplier,
            Supplier<char[]> keystorePasswordSupplier, M modelMetadata,
            BiFunction<PgxSession, Graph, PgxGraph> graphConstructor) {
        this.session = session;
        this.core = core;
        this.keystorePathSupplier = keystorePathSupplier;
        this.keystorePasswordSupplier = keystorePasswordSupplier;
        this.modelMetadata = modelMetadata;
        this.graphConstructor = graphConstructor;
    }

    protected abstract S getThis();

    protected abstract ModelKind getModelKind();

    /**
     * Trains the model on a graph.
     *
     * @return a future of the training loss
     */
    public abstract PgxFuture<Double> fitAsync(PgxGraph graph);

    /**
     * Trains the model on a graph, validating on another one.
     *
     * @return a future of the training loss
     */
    public abstract PgxFuture<Double> fitAsync(PgxGraph trainGraph, PgxGraph valGraph);

    /**
     * @return a future of a frame with the loss of each training epoch
     */
    public abstract PgxFuture<PgxFrame> getTrainingLogAsync();

    /**
     * @return a future of a frame with the embedding of each vertex
     */
    public abstract <ID> PgxFuture<PgxFrame> inferEmbeddingsAsync(PgxGraph graph, Iterable<PgxVertex<ID>> vertices);

    protected <ID> List<Object> serializeVertices(Iterable<PgxVertex<ID>> vertices) {
        List<Object> serialized = new ArrayList<>();
        for (PgxVertex<ID> vertex : vertices) {
            serialized.add(vertex.serialize());
        }
        return serialized;
    }

    /**
     * Turns Core's explanation into the API's, with the importance graph as a graph of this session.
     */
    protected <ID> GnnExplanation<ID> processExplanationResult(PgxGraph graph, GnnExplanationResult explanationResult) {
        return new GnnExplanation<>(explanationResult.vertexFeatureImportance,
                graphConstructor.apply(session, explanationResult.importanceGraph),
                explanationResult.vertexImportanceProperty, explanationResult.embedding);
    }

    public C getConfig() {
        return modelMetadata.getConfig();
    }

    /**
     * @return an exporter that stores this model
     */
    public ModelExporter export() {
        return new ModelExporter(session.getSessionContext(), core, modelMetadata.getModelName());
    }
}
