package oracle.pgx.api.mllib;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.Core;

/**
 * Stores a model to a file on the server.
 */
public class FileModelStorer {

    private final SessionContext sessionContext;
    private final Core core;
    private final String modelName;
    private String path;
    private String key;
    private boolean overwrite;

    FileModelStorer(SessionContext sessionContext, Core core, String modelName) {
        this.sessionContext = sessionContext;
        this.core = core;
        this.modelName = modelName;
    }

    public FileModelStorer path(String path) {
        this.path = path;
        return this;
    }

    /**
     * @param key the name the model is stored under
     */
    public FileModelStorer key(String key) {
        this.key = key;
        return this;
    }

    /**
     * @param overwrite whether an existing file is replaced
     */
    public FileModelStorer overwrite(boolean overwrite) {
        this.overwrite = overwrite;
        return this;
    }

    public PgxFuture<Void> storeAsync() {
        return core.storeModel(sessionContext, modelName, path, key, overwrite);
    }
}
