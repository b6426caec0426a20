package oracle.pgx.config.mllib;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Configuration of an UnsupervisedGraphWise model; the server sets the training loss when it fits
 * the model.
 */
public class UnsupervisedGraphWiseModelConfig {

    /**
     * Loss functions for unsupervised training.
     */
    public enum LossFunction {
        SIGMOID_CROSS_ENTROPY
    }

    private LossFunction lossFunction = LossFunction.SIGMOID_CROSS_ENTROPY;
    private GraphWiseEmbeddingConfig embeddingConfig;
    private double trainingLoss;

    public LossFunction getLossFunction() {
        return lossFunction;
    }

    public void setLossFunction(LossFunction lossFunction) {
        this.lossFunction = lossFunction;
    }

    public GraphWiseEmbeddingConfig getEmbeddingConfig() {
        return embeddingConfig;
    }

    public void setEmbeddingConfig(GraphWiseEmbeddingConfig embeddingConfig) {
        this.embeddingConfig = embeddingConfig;
    }

    /**
     * @return the embedding config if it is a DGI layer config, else null
     */
    @JsonIgnore
    public GraphWiseDgiLayerConfig getDgiLayerConfig() {
        return embeddingConfig instanceof GraphWiseDgiLayerConfig ? (GraphWiseDgiLayerConfig) embeddingConfig : null;
    }

    public double getTrainingLoss() {
        return trainingLoss;
    }

    public void setTrainingLoss(double trainingLoss) {
        this.trainingLoss = trainingLoss;
    }
}
