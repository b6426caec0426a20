package oracle.pgx.api.mllib;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Collects the config of a GraphWise model and builds the model on the server.
 *
 * @param <M> the model type
 * @param <C> the config type
 * @param <B> the builder's own type
 */
public abstract class GraphWiseModelBuilder<M, C, B> {

    protected C modelConfig;

    /**
     * Checks the settings that all GraphWise builders share: the config itself.
     */
    protected void validateAll() {
        Objects.requireNonNull(modelConfig, "modelConfig");
    }

    public abstract M build() throws InterruptedException, ExecutionException;

    protected abstract B getThis();
}
