package oracle.pgx.api.mllib;

import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.api.frames.PgxFrame;
import oracle.pgx.api.frames.internal.PgxFrameImpl;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.mllib.ModelMetadata;
import oracle.pgx.api.internal.mllib.UnsupervisedGnnExplainerConfig;
import oracle.pgx.api.internal.mllib.UnsupervisedGraphWiseModelMetadata;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.mllib.GraphWiseDgiLayerConfig;
import oracle.pgx.config.mllib.GraphWiseEmbeddingConfig;
import oracle.pgx.config.mllib.ModelKind;
import oracle.pgx.config.mllib.UnsupervisedGraphWiseModelConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An UnsupervisedGraphWiseModel can be used to create graph and node embeddings.
 */
public class UnsupervisedGraphWiseModel
    extends GraphWiseModel<UnsupervisedGraphWiseModelConfig, UnsupervisedGraphWiseModelMetadata, UnsupervisedGraphWiseModel> {

    public static final String ALGORITHM_NAME = "UnsupervisedGraphWise";

    /**
     * The UnsupervisedGraphWiseModel supports the following inference scenarios:
     *
     * <ul>
     *      <li>INFER_EMBEDDINGS: performs vertex embedding inference on a given graph</li>
     * </ul>
     */
    public enum UnsupervisedGraphWiseInferenceType {
        INFER_EMBEDDINGS;
    }

    private static final Logger LOG = LoggerFactory.getLogger(UnsupervisedGraphWiseModel.class);

    // Framework Constructor
    public UnsupervisedGraphWiseModel(
        final PgxSession session,
        final Core core,
        final Supplier<String> keystorePathSupplier,
        final Supplier<char[]> keystorePasswordSupplier,
        final UnsupervisedGraphWiseModelMetadata modelMetadata,
        final BiFunction<PgxSession, Graph, PgxGraph> graphConstructor) {
        super(session, core, keystorePathSupplier, keystorePasswordSupplier, modelMetadata, graphConstructor);
    }

    // Import model constructor
    public UnsupervisedGraphWiseModel(
            final PgxSession session,
            final Core core,
            final Supplier<String> keystorePathSupplier,
            final Supplier<char[]> keystorePasswordSupplier,
            final ModelMetadata modelMetadata,
            final BiFunction<PgxSession, Graph, PgxGraph> graphConstructor) {
        // The metadata is set only after the kind check. getModelKind() returns a constant, so it
        // can be called before the field is set.
        super(session, core, keystorePathSupplier, keystorePasswordSupplier, null /* modelMetadata */, graphConstructor);
        if (modelMetadata.getModelKind() != getModelKind()) {
            // A metadata kind that differs from UNSUPERVISED_GRAPHWISE is rejected with the
            // expected and the actual kind, so the cast below only runs on a matching kind.
            ErrorMessages.throwException(
                    IllegalArgumentException::new,
                    "UNEXPECTED_MODEL_KIND",
                    getModelKind(),
                    modelMetadata.getModelKind()
            );
        } else {
            this.modelMetadata = (UnsupervisedGraphWiseModelMetadata) modelMetadata;
        }
    }

    @Override
    protected UnsupervisedGraphWiseModel getThis() {
        return this;
    }

    @Override
    protected ModelKind getModelKind() {
        return ModelKind.UNSUPERVISED_GRAPHWISE;
    }

    @Override
    public PgxFuture<Double> fitAsync(PgxGraph graph) {
        // Fitting replaces this model's metadata with the one returned by core, and the future
        // yields that config's training loss.
        return core.fitUnsupervisedGraphWiseModel(session.getSessionContext(), modelMetadata.getModelName(), graph.getId())
        .thenApply(metadata -> {
            modelMetadata = metadata;
            return metadata.getConfig().getTrainingLoss();
        });
    }

    @Override
    public PgxFuture<Double> fitAsync(PgxGraph trainGraph, PgxGraph valGraph) {
        // Same as the single-graph fit, with a validation graph added. The metadata is replaced
        // and the training loss is returned.
        return core.fitUnsupervisedGraphWiseModel(session.getSessionContext(), modelMetadata.getModelName(), trainGraph.getId(), valGraph.getId())
        .thenApply(metadata -> {
            modelMetadata  = metadata;
            return metadata.getConfig().getTrainingLoss();
        });
    }

    @Override
    public PgxFuture<PgxFrame> getTrainingLogAsync() {
        return core.getTrainingLogUnsupervisedGraphWiseModel(session.getSessionContext(), modelMetadata.getModelName())
                .thenApply(frameMetaData -> new PgxFrameImpl(session, core, frameMetaData, keystorePathSupplier, keystorePasswordSupplier));
    }

    @Override
    public <ID> PgxFuture<PgxFrame> inferEmbeddingsAsync(PgxGraph graph, Iterable<PgxVertex<ID>> vertices) {
        return core.inferEmbeddingsUnsupervisedGraphWiseModel(
                        session.getSessionContext(),
                        modelMetadata.getModelName(),
                        graph.getId(),
                        serializeVertices(vertices))
                .thenApply(frameMetaData ->
                        new PgxFrameImpl(session, core, frameMetaData, keystorePathSupplier, keystorePasswordSupplier));
    }

    /**
     * Runs inference for the specified node and provides importance scores for this node's features
     * and the importance of induced edges between similar nodes based on their embedding vectors.
     *
     * @param graph the graph with the vertex for which to perform inference and explanation
     * @param vertex the vertex for which to perform inference and explanation
     * @param config the explainer configuration
     * @param <ID> the vertex ID type
     * @return a future explanation object containing the predictions and explanation scores
     */
    /* pp */ <ID> PgxFuture<UnsupervisedGnnExplanation<ID>> inferAndExplainWithConfigAsync(
            PgxGraph graph, PgxVertex<ID> vertex, UnsupervisedGnnExplainerConfig config) {
        // Fits the cluster count to the graph before asking core for an explanation.
        long numVertices = graph.getNumVertices();
        int numClusters = config.getNumClusters();
        if (numClusters > numVertices) {
            // This changes the caller's config object. For example, 10 requested clusters on a
            // 4-vertex graph become 4. The int cast keeps the value because numVertices is below
            // an int here.
            LOG.warn("Setting number of clusters used for explanation to {} instead of {} as graph only has {} vertices.", numVertices, numClusters, numVertices);
            // Cap the number of clusters at the number of vertices
            config.setNumClusters((int) numVertices);
        }
        // Checks the count after any capping, and rejects values below 2 with
        // IllegalStateException.
        if (config.getNumClusters() < 2) {
            throw new IllegalStateException(ErrorMessages.getMessage("NOT_ENOUGH_CLUSTERS_FOR_EXPLANATION"));
        }
        return core.inferAndGetExplanationUnsupervisedGraphWiseModel(session.getSessionContext(),
                modelMetadata.getModelName(),
                graph.getId(), vertex.serialize(), config
        ).thenApply(gnnExplanationResult -> {
            // Core's result is turned into a generic explanation first, and four of its parts are
            // then repackaged as the unsupervised type.
            GnnExplanation<ID> explanation = processExplanationResult(graph, gnnExplanationResult);
            return new UnsupervisedGnnExplanation<>(
                    explanation.getVertexFeatureImportance(),
                    explanation.getImportanceGraph(),
                    explanation.getVertexImportanceProperty(),
                    explanation.getEmbedding()
            );
        });
    }

    /**
     * Creates a new {@link UnsupervisedGnnExplainer}
     *
     * @return explainer
     */
    public UnsupervisedGnnExplainer gnnExplainer() {
        // The explainer holds this model and uses it for its explanations.
        return new UnsupervisedGnnExplainer(this);
    }

    /**
     * Stores this model to the specified path with the specified name.
     *
     * @param path File path
     * @param key  The name of the model
     *
     * @return a Future
     */
    public PgxFuture<Void> storeAsync(String path, String key) throws ExecutionException, InterruptedException {
        // Defaults to overwrite=false, so an existing model at path and key causes an error.
        return storeAsync(path, key, false);
    }

    /**
     * Stores this model to the specified path with the specified name.
     *
     * If the parameter `overwrite` is set to `false` and a model is already present at the specified path with the
     * specified name an error is thrown instead. If the parameter `overwrite` is set to `true` and a model is already
     * present at the specified path with the specified name, then the already present model is overwritten
     *
     * @param path        File path
     * @param key         The name of the model
     * @param overwrite   Overwrite already present resource
     *
     * @return a Future
     */
    public PgxFuture<Void> storeAsync(String path, String key, boolean overwrite) {
        return export().file().path(path).key(key).overwrite(overwrite).storeAsync();
    }

    /**
     * Stores model to the specified path with the specified name
     *
     * @param path File path
     * @param key  The name of the model
     */
    public void store(String path, String key) throws ExecutionException, InterruptedException {
        // Blocks until the store finishes. Failures surface as ExecutionException.
        storeAsync(path, key).get();
    }


    /**
     * Stores model to the specified path with the specified name
     *
     * If the parameter `overwrite` is set to `false` and a model is already present at the specified path with the
     * specified name an error is thrown instead. If the parameter `overwrite` is set to `true` and a model is already
     * present at the specified path with the specified name, then the already present model is overwritten
     *
     * @param path      File path
     * @param key       The name of the model
     * @param overwrite Overwrite already present resource
     */
    public void store(String path, String key, boolean overwrite) throws ExecutionException, InterruptedException {
        storeAsync(path, key, overwrite).get();
    }

    public UnsupervisedGraphWiseModelConfig.LossFunction getLossFunction() {
        return getConfig().getLossFunction();
    }

    /**
     * @return DGI {@link GraphWiseDgiLayerConfig}
     *
     * @deprecated use {@link #getEmbeddingConfig()}
     */
    @Deprecated
    public GraphWiseDgiLayerConfig getDgiLayerConfigs() {
        // Deprecated accessor that reads the DGI layer config from the same model config.
        return getConfig().getDgiLayerConfig();
    }

    public GraphWiseEmbeddingConfig getEmbeddingConfig() {
        return getConfig().getEmbeddingConfig();
    }
}
