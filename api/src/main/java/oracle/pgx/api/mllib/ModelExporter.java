package oracle.pgx.api.mllib;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.Core;

/**
 * Chooses where a model is stored.
 */
public class ModelExporter {

    private final SessionContext sessionContext;
    private final Core core;
    private final String modelName;

    ModelExporter(SessionContext sessionContext, Core core, String modelName) {
        this.sessionContext = sessionContext;
        this.core = core;
        this.modelName = modelName;
    }

    /**
     * @return a storer that writes the model to a file on the server
     */
    public FileModelStorer file() {
        return new FileModelStorer(sessionContext, core, modelName);
    }
}
