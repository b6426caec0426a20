package oracle.pgx.api.internal.mllib;

import oracle.pgx.config.mllib.ModelKind;
import oracle.pgx.config.mllib.UnsupervisedGraphWiseModelConfig;

/**
 * Metadata of an UnsupervisedGraphWise model.
 */
public class UnsupervisedGraphWiseModelMetadata extends ModelMetadata<UnsupervisedGraphWiseModelConfig> {

    protected UnsupervisedGraphWiseModelMetadata() {
    }

    /**
     * @param modelName the model's name, or null for a model the server has yet to name
     */
    public UnsupervisedGraphWiseModelMetadata(String modelName, UnsupervisedGraphWiseModelConfig config) {
        super(modelName, ModelKind.UNSUPERVISED_GRAPHWISE, config);
    }
}
