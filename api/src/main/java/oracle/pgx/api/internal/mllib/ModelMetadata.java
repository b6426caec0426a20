package oracle.pgx.api.internal.mllib;

import oracle.pgx.config.mllib.ModelKind;

/**
 * What the server keeps of a model: its name (given by the server), kind and config.
 *
 * @param <C> the config type
 */
public class ModelMetadata<C> {

    private String modelName;
    private ModelKind modelKind;
    private C config;

    protected ModelMetadata() {
    }

    protected ModelMetadata(String modelName, ModelKind modelKind, C config) {
        this.modelName = modelName;
        this.modelKind = modelKind;
        this.config = config;
    }

    public String getModelName() {
        return modelName;
    }

    public ModelKind getModelKind() {
        return modelKind;
    }

    public C getConfig() {
        return config;
    }
}
