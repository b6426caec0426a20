package oracle.pgx.graphviz.driver;

/**
 * A cursor kept open over a query's results, to be read by the caller later.
 */
public interface CursorWrapper {
}
