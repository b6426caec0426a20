package oracle.pgx.graphviz.formatter;

/**
 * The kind of a formatted result: a graph with its table, a table alone, or a message.
 */
public enum ResultType {
    NETWORK,
    TABLE,
    TEXT
}
