/*
 * Collects settings for an unsupervised GraphWise model into a config object through chained
 * setters that return this builder. build then validates the config, asks the core to create the
 * model and wraps the returned metadata in an UnsupervisedGraphWiseModel. The session, core,
 * keystore suppliers and graph constructor given at construction are handed unchanged to that
 * model.
 */
package oracle.pgx.api.mllib;

import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.mllib.UnsupervisedGraphWiseModelMetadata;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.mllib.GraphWiseDgiLayerConfig;
import oracle.pgx.config.mllib.GraphWiseEmbeddingConfig;
import oracle.pgx.config.mllib.UnsupervisedGraphWiseModelConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UnsupervisedGraphWiseModelBuilder can be used to build an UnsupervisedGraphWise model
 *
 * @see UnsupervisedGraphWiseModel
 */
public class UnsupervisedGraphWiseModelBuilder extends GraphWiseModelBuilder<UnsupervisedGraphWiseModel, UnsupervisedGraphWiseModelConfig, UnsupervisedGraphWiseModelBuilder> {

    private static final Logger LOG = LoggerFactory.getLogger(UnsupervisedGraphWiseModelBuilder.class);
    private final PgxSession session;
    private final Core core;
    private final Supplier<String> keystorePathSupplier;
    private final Supplier<char[]> keystorePasswordSupplier;
    /**
     * Kept only so it can be handed to each model that build creates.
     */
    private final BiFunction<PgxSession, Graph, PgxGraph> graphConstructor;

    //Framework Constructor
    public UnsupervisedGraphWiseModelBuilder(
            PgxSession session,
            Core core,
            Supplier<String> keystorePathSupplier,
            Supplier<char[]> keystorePasswordSupplier,
            final BiFunction<PgxSession, Graph, PgxGraph> graphConstructor) {
        super();
        this.session = session;
        this.core = core;
        this.keystorePathSupplier = keystorePathSupplier;
        this.keystorePasswordSupplier = keystorePasswordSupplier;
        // Each builder starts from a fresh default config, and the setters below mutate this one
        // instance, so build sees every setting made before it is called.
        this.modelConfig = new UnsupervisedGraphWiseModelConfig();
        this.graphConstructor = graphConstructor;
    }

    /**
     * Sets the DGI/Node embedding layer configurations
     *
     * @param layerConfig the {@link GraphWiseDgiLayerConfig}
     * @return model builder
     *
     * @deprecated use {@link #setEmbeddingConfig(GraphWiseEmbeddingConfig)}
     */
    @Deprecated
    public UnsupervisedGraphWiseModelBuilder setDgiLayerConfig(GraphWiseDgiLayerConfig layerConfig) {
        // Writes into the same embedding slot as setEmbeddingConfig, so whichever of the two
        // setters is called last wins.
        modelConfig.setEmbeddingConfig(layerConfig);
        return this;
    }

    public UnsupervisedGraphWiseModelBuilder setEmbeddingConfig(GraphWiseEmbeddingConfig embeddingConfig) {
        modelConfig.setEmbeddingConfig(embeddingConfig);
        return this;
    }

    /**
     * Configure the loss function used for graph attention network training.
     *
     * @param lossFunction the loss function
     * @return the model builder
     */
    public UnsupervisedGraphWiseModelBuilder setLossFunction(UnsupervisedGraphWiseModelConfig.LossFunction lossFunction) {
        modelConfig.setLossFunction(lossFunction);
        return this;
    }

    /**
     * Rejects the build with IllegalArgumentException when the config reports no DGI layer config,
     * which stops it before any request reaches the core.
     */
    private void validateDgiLayerConfig() {
        // Validate if DGI or Node embeddings layer configurations are defined
        if (modelConfig.getDgiLayerConfig() == null) {
           throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_PREDICTION_LAYERS"));
        }
    }

    @Override
    public UnsupervisedGraphWiseModel build() throws InterruptedException, ExecutionException {
        // Base validation runs first, so its errors surface before the layer check, and both
        // checks finish before the core request is sent.
        super.validateAll();
        validateDgiLayerConfig();
        LOG.debug("Building Model...");
        UnsupervisedGraphWiseModelMetadata metadata = new UnsupervisedGraphWiseModelMetadata(null, modelConfig);
        // Blocks until the core returns the created model's metadata; a failure surfaces from get
        // as ExecutionException and an interruption as InterruptedException.
        return core.createUnsupervisedGraphWiseModel(session.getSessionContext(), metadata)
                .thenApply(metaData -> new UnsupervisedGraphWiseModel(
                        session,
                        core,
                        keystorePathSupplier,
                        keystorePasswordSupplier,
                        metaData,
                        graphConstructor)
                ).get();
    }

    @Override
    protected UnsupervisedGraphWiseModelBuilder getThis() {
        return this;
    }

}
