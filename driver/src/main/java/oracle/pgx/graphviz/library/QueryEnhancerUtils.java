package oracle.pgx.graphviz.library;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.PgqlParser;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GraphStatement;
import oracle.pgx.graphviz.library.misc.MalformedQueryException;

/**
 * Helpers for reading queries.
 */
public class QueryEnhancerUtils {

    /**
     * Parses a SELECT query and gives it {@code ON graphName} when it names no graph.
     *
     * @param schema the owner of the graph; graphs are named without it here
     * @throws MalformedQueryException when the statement is not a SELECT query
     * @throws PgqlException when the query cannot be parsed
     */
    public static GraphQuery parseQuery(String query, String schema, String graphName)
            throws MalformedQueryException, PgqlException {
        GraphStatement statement = PgqlParser.parse(query);
        if (statement.kind != GraphStatement.Kind.QUERY) {
            throw new MalformedQueryException("Not a SELECT query: " + query);
        }
        if (statement.graphName == null) {
            statement.graphName = graphName;
        }
        return (GraphQuery) statement;
    }
}
