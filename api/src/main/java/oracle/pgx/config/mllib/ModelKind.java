package oracle.pgx.config.mllib;

/**
 * The kinds of models the server trains.
 */
public enum ModelKind {
    UNSUPERVISED_GRAPHWISE
}
